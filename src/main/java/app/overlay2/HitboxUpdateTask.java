package app.overlay2;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Moves and resizes the hitbox window to the given bounds; it is posted to the main handler.
 */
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
        Integer l = this.left;
        Integer t = this.top;
        Integer r = this.right;
        Integer b = this.bottom;
        WindowManager wm = this.windowManager;
        WindowManager.LayoutParams lp = OverlayController.layoutParams;
        View hv = OverlayController.hitboxView;
        // isDragging is checked again here because a drag may start between posting and
        // running.
        if (lp != null && hv != null && !OverlayController.isDragging) {
            // lp is the shared OverlayController.layoutParams, so these values persist even if the
            // window update below is skipped or fails.
            lp.x = l;
            lp.y = t;
            int w = r - l;
            // Width and height never drop below 1; left 100 and right 100 give width 1, and so
            // does right below left.
            lp.width = w < 1 ? 1 : w;
            int h = b - t;
            lp.height = h < 1 ? 1 : h;
            Log.d("OverlayController", "[PAPDANGLE_TOUCH] UPDATE_HITBOX left=" + l + " top=" + t + " w=" + lp.width + " h=" + lp.height);
            try {
                // Only an attached view gets its layout updated.
                if (hv.isAttachedToWindow()) {
                    wm.updateViewLayout(hv, lp);
                }
            } catch (Exception e) {
                // A failed layout update is ignored
            }
        }
    }
}
