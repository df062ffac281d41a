// Stand-in for Flutter's loader: finds the app's Dart bundle once per process.
package loader;

import android.content.Context;

public final class EngineLoader {
    public boolean initialized;
    public AppInfo appInfo;

    public void startInitialization(Context context) {
        if (appInfo == null) {
            appInfo = new AppInfo("flutter_assets");
        }
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        // Unlike Flutter's loader, no main-thread check is made here.
        if (appInfo == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public static final class AppInfo {
        public final String bundlePath;

        AppInfo(String bundlePath) {
            this.bundlePath = bundlePath;
        }
    }
}
