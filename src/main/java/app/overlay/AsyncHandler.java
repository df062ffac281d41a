/*
 * Wraps Handler.createAsync, so callers get an asynchronous handler bound to whatever looper they
 * pass in.
 */
package app.overlay;

import android.os.Handler;
import android.os.Looper;

/** A Handler whose messages are asynchronous, so sync barriers do not hold them back (API 28+). */
public final class AsyncHandler {
    private AsyncHandler() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
