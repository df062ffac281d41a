// Stand-in for Flutter's Android activity: it creates the engine through which the Dart UI reaches the app.
package d0;

import android.app.Activity;
import android.os.Bundle;

import engine.FlutterEngineHost;

import io.flutter.plugin.platform.j_2;

public class e_2 extends Activity {
    /** The engine that the Dart side talks through; null once the activity is destroyed. */
    public FlutterEngineHost flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngineHost(this, null, new j_2(), true, false);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngineHost engine) {
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.a();
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
