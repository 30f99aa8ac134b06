// Stand-in for the Flutter engine's FlutterShellArgs: the list of args the engine starts with.
package io.flutter.embedding.engine;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> args = new ArrayList<>();

    /** The engine's debug flags, which come as intent extras, are not read: a launch starts with none. */
    public static FlutterShellArgs fromIntent(Intent intent) {
        return new FlutterShellArgs();
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
