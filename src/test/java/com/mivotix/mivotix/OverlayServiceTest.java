/*
 * Starts OverlayService through Robolectric's ServiceController with real action intents and
 * checks what Android would see: the notification channel, the foreground notification, start
 * return codes, stopSelf and the overlay state in OverlayController. Most tests begin with the
 * base class's startOverlay, which grants the permission and starts the service with
 * MainActivity's intent. Later actions reuse the same controller through withIntent with a rising
 * start id. Each command is followed by idle, so any posted main-thread work has run before its
 * effects are checked.
 */
package com.mivotix.mivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.WindowManagerGlobal;

import app.overlay2.OverlayController;

import engine.DartMessenger;
import engine.FlutterEngineHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** OverlayService as Android starts it, with real intents. */
public class OverlayServiceTest extends OverlayTestBase {

    /**
     * An explicit intent to OverlayService carrying only an action; callers add extras.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), OverlayService.class).setAction(action);
    }

    @Test
    public void onCreateMakesTheNotificationChannel() {
        // create alone makes the channel; no start command is needed.
        Robolectric.buildService(OverlayService.class).create();
        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("mivotix_overlay_channel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // The channel is low importance and shows no badge.
        assertFalse(channel.canShowBadge());
    }

    @Test
    public void startPostsTheForegroundNotificationAndBuildsTheOverlay() {
        ServiceController<OverlayService> service = startOverlay(Map.of("charmId", "bell"));
        ShadowService shadow = shadowOf(service.get());
        // The same id 1001 is used in ForegroundStarter.startSpecialUse.
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("mivotix_overlay_channel", notification.getChannelId());
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        assertTrue(OverlayService.isRunning);
        assertTrue(OverlayController.isActive);
        assertEquals("bell", OverlayController.charmId);
    }

    @Test
    public void startIsRefusedWithoutThePermission() {
        // Without the permission the start command still returns START_NOT_STICKY, and the service
        // stops itself instead of building the overlay.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, action("ACTION_START")).create();
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(service.getIntent(), 0, 1));
        // Idle runs any posted work before the stop and the absent overlay view are checked.
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(OverlayService.isRunning);
        assertNull(OverlayController.overlayView);
    }

    @Test
    public void aSecondStartOnlyUpdatesTheCharm() {
        ServiceController<OverlayService> service = startOverlay(Map.of());
        FlutterEngineHost engine = OverlayController.engine;
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        // A second ACTION_START_OVERLAY with start id 2 keeps the same engine and window count,
        // and sends updateCharm with the new charmId instead.
        service.withIntent(action("ACTION_START_OVERLAY").putExtra("charmId", "star")).startCommand(0, 2);
        idle();
        assertSame(engine, OverlayController.engine);
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
        DartMessenger.Sent sent = lastSent(overlay());
        assertEquals("updateCharm", sent.call.method);
        assertEquals("star", ((Map<?, ?>) sent.call.arguments).get("charmId"));
    }

    @Test
    public void stopTearsTheOverlayDownAndStopsTheService() {
        ServiceController<OverlayService> service = startOverlay(Map.of());
        FlutterEngineHost engine = OverlayController.engine;
        // The stop action destroys the engine, removes both views, clears isActive, leaves the
        // foreground and stops the service; the activity's isRunning then also replies false.
        service.withIntent(action("ACTION_STOP_OVERLAY")).startCommand(0, 2);
        idle();
        assertTrue(engine.destroyed);
        assertNull(OverlayController.overlayView);
        assertNull(OverlayController.hitboxView);
        assertFalse(OverlayController.isActive);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(OverlayService.isRunning);
        assertEquals(false, call("isRunning", null).value);
    }

    @Test
    public void updateCharmAndUpdateSettingsActionsReachTheOverlay() {
        ServiceController<OverlayService> service = startOverlay(Map.of());
        // Each update action turns its extras into the matching overlay method, checked as the
        // latest message sent.
        service.withIntent(action("ACTION_UPDATE_CHARM").putExtra("charmId", "moon")).startCommand(0, 2);
        idle();
        DartMessenger.Sent charm = lastSent(overlay());
        assertEquals("updateCharm", charm.call.method);
        assertEquals("moon", ((Map<?, ?>) charm.call.arguments).get("charmId"));

        service.withIntent(action("ACTION_UPDATE_SETTINGS").putExtra("mass", 2.0)).startCommand(0, 3);
        idle();
        DartMessenger.Sent settings = lastSent(overlay());
        assertEquals("updateSettings", settings.call.method);
        assertEquals(2.0, ((Map<?, ?>) settings.call.arguments).get("mass"));
    }

    @Test
    public void anUnknownActionIsNotRestarted() {
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create();
        // An unknown action returns START_NOT_STICKY without stopping the service.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(action("ACTION_JUGGLE"), 0, 1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void onDestroyTearsTheOverlayDown() {
        ServiceController<OverlayService> service = startOverlay(Map.of());
        // isRunning is false as soon as destroy returns; the engine and flags are checked after
        // idle, once any posted teardown has run, and isDestroying must be false again.
        service.destroy();
        assertFalse(OverlayService.isRunning);
        idle();
        assertNull(OverlayController.engine);
        assertFalse(OverlayController.isActive);
        assertFalse(OverlayController.isDestroying);
    }
}
