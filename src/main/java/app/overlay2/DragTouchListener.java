/*
 * Turns touch events on the overlay into drag messages for the charm channel, with positions and
 * velocities in dp. ACTION_DOWN sets OverlayController.isDragging, starts a new shared
 * VelocityTracker, stores the raw down point and the window's layout origin in the Ref holders,
 * and sends startDrag. ACTION_MOVE feeds the tracker and sends updateDrag. ACTION_UP reads the
 * fling velocity, releases the tracker, clears isDragging and sends endDrag. ACTION_CANCEL does
 * the same but sends zero velocity, and any other action is left unhandled.
 */
package app.overlay2;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import channel.MethodChannelSender;

/**
 * Drives a drag of the overlay. Positions go out in dp over the charm channel, and isDragging
 * stays true from down until up or cancel, so hitbox updates wait for the drag to end.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * Used only to read the display density for the px-to-dp conversion.
     */
    public final Context ctx;
    /**
     * The four Ref holders are written only on ACTION_DOWN and never read back in this class, so
     * whoever built the listener sees the values from the latest down.
     */
    public final Ref.FloatRef rawDownX;
    public final Ref.FloatRef rawDownY;
    public final Ref.IntRef startLayoutX;
    /**
     * Read on ACTION_DOWN to record the window's x and y before the drag moves it.
     */
    public final WindowManager.LayoutParams layoutParams;
    public final Ref.IntRef startLayoutY;

    public DragTouchListener(Context ctx, Ref.FloatRef downX, Ref.FloatRef downY, Ref.IntRef sx, WindowManager.LayoutParams lp, Ref.IntRef sy) {
        this.ctx = ctx;
        this.rawDownX = downX;
        this.rawDownY = downY;
        this.startLayoutX = sx;
        this.layoutParams = lp;
        this.startLayoutY = sy;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates are in screen pixels, so dividing by density gives dp; for example, raw
        // 300 px at density 2.0 becomes 150 dp.
        float density = this.ctx.getResources().getDisplayMetrics().density;
        float dpX = event.getRawX() / density;
        float dpY = event.getRawY() / density;

        // getActionMasked strips the pointer index, so extra-finger actions such as
        // ACTION_POINTER_DOWN match no branch and return false.
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // The UP event is added before the velocity is computed, so the last movement
                // counts toward the fling.
                if (OverlayController.velocityTracker != null) {
                    OverlayController.velocityTracker.addMovement(event);
                }
                if (OverlayController.velocityTracker != null) {
                    // Units of 1000 give pixels per second; dividing by density below gives dp per
                    // second, for example 1200 px/s at density 3.0 becomes 400 dp/s.
                    OverlayController.velocityTracker.computeCurrentVelocity(1000);
                }
                // Velocity stays zero if no tracker exists, such as an UP with no matching DOWN.
                float vxRaw = 0.0f;
                float vyRaw = 0.0f;
                if (OverlayController.velocityTracker != null) vxRaw = OverlayController.velocityTracker.getXVelocity();
                if (OverlayController.velocityTracker != null) vyRaw = OverlayController.velocityTracker.getYVelocity();
                float vx = vxRaw / density;
                float vy = vyRaw / density;

                Log.d("OverlayController", "[PAPDANGLE_TOUCH] Android ACTION_UP raw=(" + event.getRawX() + ", " + event.getRawY() + ") vx=" + vxRaw + " vy=" + vyRaw);
                // The tracker goes back to the platform pool, and the shared field is cleared so
                // later events never touch a recycled tracker.
                if (OverlayController.velocityTracker != null) {
                    OverlayController.velocityTracker.recycle();
                }
                OverlayController.velocityTracker = null;
                // Clearing the flag lets hitbox updates in OverlayMethodHandler and
                // HitboxUpdateTask go through again.
                OverlayController.isDragging = false;

                MethodChannelSender ch = OverlayController.charmChannel;
                if (ch != null) {
                    ch.invokeMethod("endDrag", MapsKt.mapOf(new Pair("vx", (double) vx), new Pair("vy", (double) vy)), new DragEventLogger(1));
                }
                return true;
            }
            // Only MOVE and CANCEL remain handled here; any other action returns false and is not
            // consumed.
            if (action != MotionEvent.ACTION_MOVE) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    Log.d("OverlayController", "[PAPDANGLE_TOUCH] Android ACTION_CANCEL raw=(" + event.getRawX() + ", " + event.getRawY() + ")");
                    if (OverlayController.velocityTracker != null) {
                        OverlayController.velocityTracker.recycle();
                    }
                    OverlayController.velocityTracker = null;
                    OverlayController.isDragging = false;

                    MethodChannelSender ch = OverlayController.charmChannel;
                    if (ch != null) {
                        // A cancelled gesture reports zero velocity, so the receiver gets an end
                        // of drag with no fling.
                        ch.invokeMethod("endDrag", MapsKt.mapOf(new Pair("vx", 0.0), new Pair("vy", 0.0)), null);
                    }
                    return true;
                }
                return false;
            } else {
                if (OverlayController.velocityTracker != null) {
                    OverlayController.velocityTracker.addMovement(event);
                }
                MethodChannelSender ch = OverlayController.charmChannel;
                if (ch != null) {
                    // updateDrag carries the absolute screen position in dp, not a change from the
                    // down point.
                    ch.invokeMethod("updateDrag", MapsKt.mapOf(new Pair("x", (double) dpX), new Pair("y", (double) dpY)), null);
                }
                return true;
            }
        }
        Log.d("OverlayController", "[PAPDANGLE_TOUCH] Android ACTION_DOWN raw=(" + event.getRawX() + ", " + event.getRawY() + ") dp=(" + dpX + ", " + dpY + ")");
        // Set first so hitbox updates posted from this point on skip their layout change.
        OverlayController.isDragging = true;
        // Releases any tracker left by an earlier gesture that never got UP or CANCEL, before a
        // new one replaces it.
        if (OverlayController.velocityTracker != null) {
            OverlayController.velocityTracker.recycle();
        }
        VelocityTracker tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        OverlayController.velocityTracker = tracker;

        this.rawDownX.element = event.getRawX();
        this.rawDownY.element = event.getRawY();
        this.startLayoutX.element = this.layoutParams.x;
        this.startLayoutY.element = this.layoutParams.y;

        MethodChannelSender ch = OverlayController.charmChannel;
        if (ch != null) {
            ch.invokeMethod("startDrag", MapsKt.mapOf(new Pair("x", (double) dpX), new Pair("y", (double) dpY)), new DragEventLogger(0));
        }
        return true;
    }
}
