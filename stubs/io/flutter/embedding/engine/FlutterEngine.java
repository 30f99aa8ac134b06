// Stand-in for the Flutter engine (a host program that no registry serves): it keeps the shell
// args it was started with and the executor that carries the method channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final String[] shellArgs;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(FlutterShellArgs args) {
        shellArgs = args.toArray();
    }

    public String[] getShellArgs() {
        return shellArgs;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
