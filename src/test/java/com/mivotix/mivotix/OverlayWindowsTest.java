/*
 * Starts the overlay on a 411 by 891 dp xxhdpi screen and checks the two windows it builds, the
 * overlay engine's channel and how touches on the hitbox become drag messages. overlayCall acts as
 * the overlay's Dart side and idles, so replies and posted layout updates land before the
 * assertions. touch dispatches synthetic events straight to the hitbox view. Expected pixels are
 * derived from the density these qualifiers fix.
 */
package com.mivotix.mivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import app.overlay2.OverlayController;

import engine.DartMessenger;
import engine.FlutterEngineHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The overlay that the service builds, its channel and the hitbox's touches. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OverlayWindowsTest extends OverlayTestBase {

    private static DartMessenger.Reply overlayCall(String method, Object arguments) {
        DartMessenger.Reply reply = overlay().call(OVERLAY_UI, method, arguments);
        idle();
        return reply;
    }

    private static void touch(int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain sets the event's coordinates with no offset applied, so the raw
        // coordinates the hitbox reads are exactly those passed.
        OverlayController.hitboxView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
    }

    @Test
    public void theOverlayRunsOverlayMainWithAPassThroughWindowAndAHitboxOverTheCharm() {
        startOverlay(Map.of("size", 100.0, "ropeLength", 150.0, "anchorX", 0.25));
        FlutterEngineHost engine = OverlayController.engine;
        assertEquals("overlayMain", engine.executor.entrypoint.function);
        // The first message on flutter/navigation sets the initial route /overlay.
        assertEquals("/overlay", overlay().sentOn("flutter/navigation").get(0).call.arguments);
        assertEquals("resumed", engine.lifecycle.state);
        assertSame(engine, OverlayController.overlayView.attachedEngine);
        // statusBarHeight and ropeLength are gathered in pendingSettings for the later
        // overlayReady reply.
        assertEquals(24.0, OverlayController.pendingSettings.get("statusBarHeight"));
        assertEquals(150.0, OverlayController.pendingSettings.get("ropeLength"));

        // The full-screen window takes neither focus nor touches, so touches fall through to
        // whatever lies behind it.
        int passThrough = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        LayoutParams full = (LayoutParams) OverlayController.overlayView.getLayoutParams();
        assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, full.type);
        assertEquals(passThrough, full.flags & passThrough);
        assertEquals(LayoutParams.MATCH_PARENT, full.width);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, full.layoutInDisplayCutoutMode);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The hitbox is 128 dp square; at xxhdpi density 3.0 that is 384 px.
        int size = (int) (128 * metrics.density);
        LayoutParams hitbox = (LayoutParams) OverlayController.hitboxView.getLayoutParams();
        // The hitbox takes touches, with FLAG_NOT_TOUCHABLE clear, but passes touches outside it
        // on, with FLAG_NOT_TOUCH_MODAL set.
        assertEquals(LayoutParams.FLAG_NOT_TOUCH_MODAL, hitbox.flags & (LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_TOUCHABLE));
        assertEquals(size, hitbox.width);
        assertEquals(size, hitbox.height);
        // The hitbox is centred on the charm. x is anchorX times screen width minus half the size.
        // y is 50 dp plus the status bar's 24 plus ropeLength 150, times density, minus half the
        // size: (224 * 3) - 192 = 480.
        assertEquals((int) (metrics.widthPixels * 0.25) - size / 2, hitbox.x);
        assertEquals((int) ((50 + 24 + 150) * metrics.density) - size / 2, hitbox.y);
    }

    @Test
    public void overlayReadySendsTheSettingsGatheredSoFar() {
        startOverlay(Map.of("charmId", "bell"));
        assertEquals(true, overlayCall("overlayReady", null).value);
        DartMessenger.Sent sent = lastSent(overlay());
        assertEquals("updateCharm", sent.call.method);
        assertEquals(OverlayController.pendingSettings, sent.call.arguments);
        assertEquals("bell", ((Map<?, ?>) sent.call.arguments).get("charmId"));
    }

    @Test
    public void updateHitboxMovesTheHitboxUnlessDraggingOrAnEdgeIsMissing() {
        startOverlay(Map.of());
        // left 10.7 becomes 10 before the width is taken, so the width is 110 - 10 = 100 and the
        // height is 220 - 20 = 200.
        assertEquals(true, overlayCall("updateHitbox", Map.of("left", 10.7, "top", 20, "right", 110, "bottom", 220)).value);
        LayoutParams lp = (LayoutParams) OverlayController.hitboxView.getLayoutParams();
        assertEquals(10, lp.x);
        assertEquals(20, lp.y);
        assertEquals(100, lp.width);
        assertEquals(200, lp.height);

        // A map without bottom leaves the hitbox where it was, yet still replies true.
        assertEquals(true, overlayCall("updateHitbox", Map.of("left", 0, "top", 0, "right", 5)).value);
        assertEquals(10, OverlayController.layoutParams.x);

        // A negative width (40 - 50) and a zero height (60 - 60) are both raised to a 1 px
        // minimum.
        overlayCall("updateHitbox", Map.of("left", 50, "top", 60, "right", 40, "bottom", 60));
        assertEquals(1, OverlayController.layoutParams.width);
        assertEquals(1, OverlayController.layoutParams.height);

        // A touch down starts a drag, during which updateHitbox is ignored, so x stays at the 50
        // from the previous call.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        overlayCall("updateHitbox", Map.of("left", 300, "top", 300, "right", 400, "bottom", 400));
        assertEquals(50, OverlayController.layoutParams.x);
    }

    @Test
    public void setDragActiveIsAcknowledgedAndUnknownMethodsAreNotImplemented() {
        startOverlay(Map.of());
        assertEquals(true, overlayCall("setDragActive", Map.of("active", true)).value);
        assertTrue(overlayCall("shake", null).notImplemented);
    }

    @Test
    public void aDragSendsItsPositionsInDpAndLogsTheReplies() {
        startOverlay(Map.of());
        float density = activity.getResources().getDisplayMetrics().density;
        // Raw pixels divided by density give dp, so this event is sent as x 100.0, y 200.0.
        touch(MotionEvent.ACTION_DOWN, 100 * density, 200 * density);
        assertTrue(OverlayController.isDragging);
        DartMessenger.Sent start = lastSent(overlay());
        assertEquals("startDrag", start.call.method);
        assertEquals(Map.of("x", 100.0, "y", 200.0), start.call.arguments);
        // Replying to startDrag makes the controller log the acknowledgement checked at the end.
        start.success("ok");

        touch(MotionEvent.ACTION_MOVE, 110 * density, 230 * density);
        assertEquals("updateDrag", lastSent(overlay()).call.method);
        assertEquals(Map.of("x", 110.0, "y", 230.0), lastSent(overlay()).call.arguments);

        touch(MotionEvent.ACTION_UP, 110 * density, 230 * density);
        assertFalse(OverlayController.isDragging);
        DartMessenger.Sent end = lastSent(overlay());
        assertEquals("endDrag", end.call.method);
        assertTrue(((Map<?, ?>) end.call.arguments).containsKey("vx"));
        // An error reply is logged with its code and message.
        end.error("BUSY", "still swinging", null);

        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Cancel also ends the drag; with no movement between down and cancel, the last args carry
        // zero velocity.
        touch(MotionEvent.ACTION_CANCEL, 0, 0);
        assertFalse(OverlayController.isDragging);
        assertEquals(Map.of("vx", 0.0, "vy", 0.0), lastSent(overlay()).call.arguments);

        String log = ShadowLog.getLogsForTag("OverlayController").toString();
        assertTrue(log.contains("startDrag ACK: ok"));
        assertTrue(log.contains("endDrag ERROR: BUSY still swinging"));
    }
}
