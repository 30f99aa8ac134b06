// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is a host program that
// no registry serves): it starts a stand-in engine with the shell args and shows one focusable view
// in place of the Flutter view.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getFlutterShellArgs());
        configureFlutterEngine(flutterEngine);
        View flutterView = new View(this);
        flutterView.setFocusable(true);
        flutterView.setFocusableInTouchMode(true);
        setContentView(flutterView);
        flutterView.requestFocus();
    }

    public FlutterShellArgs getFlutterShellArgs() {
        return FlutterShellArgs.fromIntent(getIntent());
    }

    /**
     * An empty body in this stub; Flutter's FlutterActivity registers the generated plugins here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public Context getContext() {
        return this;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
