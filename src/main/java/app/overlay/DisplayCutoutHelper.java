/*
 * Sets the short-edges cutout mode on the params; it takes effect only once the params reach the
 * window manager through addView or updateViewLayout.
 */
package app.overlay;

import android.view.WindowManager;

/** Lets an overlay window extend into the display cutout on the short edges (API 28+). */
public final class DisplayCutoutHelper {
    private DisplayCutoutHelper() {
    }

    public static void applyTo(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
