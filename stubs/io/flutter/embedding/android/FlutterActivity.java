// Stand-in for Flutter's Android activity: it creates the engine through which the Dart UI reaches the app.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import engine.FlutterEngineHost;

import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterActivity extends Activity {
    /** The engine that the Dart side talks through; null once the activity is destroyed. */
    public FlutterEngineHost flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the engine is made; Flutter's activity also builds a FlutterView on it as its
        // content.
        flutterEngine = new FlutterEngineHost(this, null, new PlatformViewsController(), true, false);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngineHost engine) {
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
