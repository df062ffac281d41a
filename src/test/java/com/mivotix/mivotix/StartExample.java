/*
 * Walks the whole flow once and prints each step. It grants the permission, calls startOverlay
 * from the main UI and starts OverlayService with the intent MainActivity sent. It then acts as
 * the overlay's Dart side, sending overlayReady and dragging across the hitbox, and finally stops
 * the overlay and reports what is left. The main looper is idled after each service command, since
 * the windows, engine messages and teardown appear only once posted work has run. Nothing is
 * asserted, so a broken step shows up only as an exception, such as a null window when the overlay
 * did not start.
 */
package com.mivotix.mivotix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import app.overlay2.OverlayController;

import engine.DartMessenger;
import engine.FlutterEngineHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start example, not a test: under Robolectric it launches the app and plays its Dart UI,
 * printing each step. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartMessenger ui = activity.flutterEngine.executor.messenger;
        ShadowSettings.setCanDrawOverlays(true); // the user grants "display over other apps"
        System.out.println("checkPermission -> " + ui.call(activity.channelName, "checkPermission", null));

        Map<String, Object> charm = Map.of("charmId", "bell", "name", "Silver Bell", "size", 96.0, "ropeLength", 140.0, "anchorX", 0.3);
        System.out.println("startOverlay " + charm + " -> " + ui.call(activity.channelName, "startOverlay", charm));

        // Android's part: start the service with the intent MainActivity sent, then run the main looper.
        Intent start = shadowOf(activity).getNextStartedService();
        // Start id 1 for the first command; the stop later reuses this controller with id 2.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        printWindow("overlay window", OverlayController.overlayView);
        printWindow("hitbox window ", OverlayController.hitboxView);
        FlutterEngineHost engine = OverlayController.engine;
        DartMessenger overlay = engine.executor.messenger;
        // Shows the overlay engine's entrypoint, the initial route from its first navigation
        // message and its lifecycle state.
        System.out.println("overlay engine ran " + engine.executor.entrypoint + ", initial route "
                + overlay.sentOn("flutter/navigation").get(0).call.arguments + ", lifecycle " + engine.lifecycle.state);

        // The overlay's Dart UI.
        System.out.println("overlayReady -> " + overlay.call("com.mivotix/overlay_ui", "overlayReady", null));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  native sent: " + last(overlay));
        View hitbox = OverlayController.hitboxView;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) hitbox.getLayoutParams();
        // Touches start at the hitbox's centre, taken from its window position and size.
        float x = lp.x + lp.width / 2f;
        float y = lp.y + lp.height / 2f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each step comes 40 ms later and 60 px right and 90 px down from the last, so the up
            // event ends a moving drag.
            hitbox.dispatchTouchEvent(MotionEvent.obtain(down, down + 40L * i, actions[i], x + 60 * i, y + 90 * i, 0));
            DartMessenger.Sent sent = last(overlay);
            System.out.println("touch " + MotionEvent.actionToString(actions[i]) + " -> native sent: " + sent);
            // Answers each drag message as the Dart side would, which the controller logs.
            sent.success(true);
        }

        System.out.println("stopOverlay -> " + ui.call(activity.channelName, "stopOverlay", null));
        // Delivers the stop intent MainActivity sent to the same service instance, as Android
        // would.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's own decor view is left out of the count, so only overlay windows still
        // attached are counted.
        System.out.println("windows left: overlay " + (OverlayController.overlayView != null) + ", hitbox "
                + (OverlayController.hitboxView != null) + ", attached overlay windows "
                + WindowManagerGlobal.getInstance().getWindowViews().stream().filter(v -> v != activity.getWindow().getDecorView()).count()
                + "; service stopped " + shadowOf(service.get()).isStoppedBySelf() + ", engine destroyed " + engine.destroyed);
    }

    private static DartMessenger.Sent last(DartMessenger messenger) {
        return messenger.sent.get(messenger.sent.size() - 1);
    }

    private static void printWindow(String name, View view) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        System.out.println(name + ": type " + lp.type + ", flags 0x" + Integer.toHexString(lp.flags) + ", size "
                + lp.width + "x" + lp.height + ", position " + lp.x + "," + lp.y + ", attached " + view.isAttachedToWindow());
    }
}
