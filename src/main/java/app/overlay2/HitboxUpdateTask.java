/*
 * Runnable posted to the main handler that moves and resizes the hitbox window to a target
 * rectangle in pixels. It writes into the shared OverlayController.layoutParams and applies them
 * through the WindowManager. It does nothing when the layout params or hitbox view are missing, or
 * when a drag is under way.
 */
package app.overlay2;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public final class HitboxUpdateTask implements Runnable {
    public final Integer left;
    public final Integer top;
    public final Integer right;
    public final Integer bottom;
    public final WindowManager windowManager;

    public HitboxUpdateTask(Integer targetLeft, Integer targetTop, Integer targetRight, Integer targetBottom, WindowManager manager) {
        this.left = targetLeft;
        this.top = targetTop;
        this.right = targetRight;
        this.bottom = targetBottom;
        this.windowManager = manager;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams lp = OverlayController.layoutParams;
        View hv = OverlayController.hitboxView;
        // isDragging is checked again here because a drag may start between posting and
        // running.
        if (lp != null && hv != null && !OverlayController.isDragging) {
            // The Integer fields unbox here; the only shown caller posts the task only after
            // checking that all four are non-null.
            lp.x = left;
            lp.y = top;
            // Width and height are clamped to at least 1 px; for example, left=100 and right=100
            // give w=0, stored as 1, and right below left also gives 1.
            int w = right - left;
            lp.width = w < 1 ? 1 : w;
            int h = bottom - top;
            lp.height = h < 1 ? 1 : h;
            Log.d("OverlayController", "[PAPDANGLE_TOUCH] UPDATE_HITBOX left=" + left + " top=" + top + " w=" + lp.width + " h=" + lp.height);
            try {
                // The shared params are changed either way, but the window is updated only while
                // the view is attached, and an exception from updateViewLayout leaves the new
                // values in lp.
                if (hv.isAttachedToWindow()) {
                    windowManager.updateViewLayout(hv, lp);
                }
            } catch (Exception e) {
                // A failed layout update is ignored
            }
        }
    }
}
