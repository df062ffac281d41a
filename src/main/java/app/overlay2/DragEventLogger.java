/*
 * Turns the three possible replies to a drag call into log lines under the OverlayController tag.
 * Errors and not-implemented replies go to the error log, and acknowledgements go to the debug
 * log. The phase chosen at construction picks one of two message prefixes for every reply, so one
 * instance serves one kind of call.
 */
package app.overlay2;

import android.util.Log;

import callbacks.ResultCallback;

// Logs the reply to a drag call: phase 0 is startDrag, any other value is endDrag.
public final class DragEventLogger implements ResultCallback {
    /**
     * Fixed at construction. Only 0 is told apart, so 1, -1 or any other number all log as
     * endDrag.
     */
    public final int phase;

    public DragEventLogger(int phase) {
        this.phase = phase;
    }

    @Override
    public final void onError(String errorCode, String errorMessage, Object errorDetails) {
        // errorDetails is never written out; only the code and the message appear in the log line.
        switch (this.phase) {
            case 0:
                Log.e("OverlayController", "[PAPDANGLE_TOUCH] startDrag ERROR: " + errorCode + " " + errorMessage);
                return;
            default:
                Log.e("OverlayController", "[PAPDANGLE_TOUCH] endDrag ERROR: " + errorCode + " " + errorMessage);
                return;
        }
    }

    @Override
    public final void onNotImplemented() {
        switch (this.phase) {
            case 0:
                Log.e("OverlayController", "[PAPDANGLE_TOUCH] startDrag NOT_IMPLEMENTED");
                return;
            default:
                Log.e("OverlayController", "[PAPDANGLE_TOUCH] endDrag NOT_IMPLEMENTED");
                return;
        }
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.phase) {
            case 0:
                Log.d("OverlayController", "[PAPDANGLE_TOUCH] startDrag ACK: " + result);
                return;
            default:
                Log.d("OverlayController", "[PAPDANGLE_TOUCH] endDrag ACK: " + result);
                return;
        }
    }
}
