package com.mivotix.mivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import app.overlay2.OverlayController;

import engine.DartMessenger;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartOverlayTest {
    @Test
    public void startOverlayAddsBothWindows() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartMessenger.Reply reply = activity.flutterEngine.executor.messenger.call(activity.channelName, "startOverlay", Map.of("size", 100.0));
        assertEquals(true, reply.value);
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        assertTrue(windows.contains(OverlayController.overlayView));
        assertTrue(windows.contains(OverlayController.hitboxView));
        assertTrue(OverlayController.isActive);
    }
}
