/*
 * Runs a posted overlay teardown for a context while holding OverlayController.lock, and keeps
 * isDestroying set for the whole teardown.
 */
package androidx.lifecycle;

import android.content.Context;

import app.overlay2.OverlayController;

/**
 * A task posted to the main handler; kind 1 tears the overlay down for the context in target.
 * OverlayController.isDestroying is set while it runs, so a create request meanwhile is dropped.
 */
public final class OverlayTeardownTask implements Runnable {
    public final int kind;
    public final Object target;

    public OverlayTeardownTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Any kind other than 1 does nothing when run.
        if (kind == 1) {
            synchronized (OverlayController.lock) {
                OverlayController.isDestroying = true;
                try {
                    OverlayController.teardown((Context) target);
                } finally {
                    // Cleared in finally, so a teardown that throws still leaves isDestroying
                    // false and later create requests are not dropped.
                    OverlayController.isDestroying = false;
                }
            }
        }
    }
}
