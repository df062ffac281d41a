/*
 * Shared Robolectric setup: each test gets a fresh MainActivity, and its helpers send channel
 * calls as the Dart UI, start the overlay service the way Android would and run the main looper.
 * OverlayController and OverlayService keep static state, so resetOverlay tears the overlay down
 * and restores charmId, pendingSettings, velocityTracker and isRunning after every test, keeping
 * one test's overlay out of the next.
 */
package com.mivotix.mivotix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.overlay2.OverlayController;

import engine.DartMessenger;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Launches MainActivity, whose engine's messenger plays the app's Dart UI; resets the overlay after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTestBase {
    /**
     * The overlay engine's channel, on which overlay messages are sent and received.
     */
    static final String OVERLAY_UI = "com.mivotix/overlay_ui";

    MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void resetOverlay() {
        // Called for every test, including those that never started the overlay.
        OverlayController.teardown(RuntimeEnvironment.getApplication());
        OverlayController.pendingSettings.clear();
        // lucky_cat is also the default charmId that buildCharmArgs fills in.
        OverlayController.charmId = "lucky_cat";
        OverlayController.velocityTracker = null;
        OverlayService.isRunning = false;
    }

    /** A call from the app's Dart UI on MainActivity's channel. */
    DartMessenger.Reply call(String method, Object arguments) {
        return activity.flutterEngine.executor.messenger.call(activity.channelName, method, arguments);
    }

    /** startOverlay from the UI, then the service started with the intent MainActivity sent, as Android does. */
    ServiceController<OverlayService> startOverlay(Map<String, Object> charm) {
        // Grants the permission first; without it MainActivity refuses startOverlay and there is
        // no intent to start the service with.
        ShadowSettings.setCanDrawOverlays(true);
        call("startOverlay", charm);
        // getNextStartedService consumes the intent, so a test reading started services afterwards
        // sees only later ones.
        ServiceController<OverlayService> service =
                Robolectric.buildService(OverlayService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        idle();
        return service;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, which is how posted overlay work completes
        // before checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay engine's messenger: the overlay's Dart UI. */
    static DartMessenger overlay() {
        return OverlayController.engine.executor.messenger;
    }

    static DartMessenger.Sent lastSent(DartMessenger messenger) {
        // Throws when nothing has been sent yet.
        return messenger.sent.get(messenger.sent.size() - 1);
    }
}
