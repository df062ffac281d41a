// Stand-in for the support library's background write of the app's start-up profile into the
// device's runtime profile store, which needs a device; it does nothing else.
package app.overlay;

import android.content.Context;

public final class DelayedTask implements Runnable {
    public DelayedTask(Context context, int kind) {
    }

    @Override
    public void run() {
    }
}
