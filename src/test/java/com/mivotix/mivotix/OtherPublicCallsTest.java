/*
 * Exercises entry points that the service flow does not reach: key-event replies routed through
 * nested OverlayMethodHandler instances, ActionRunnable's scheduling and typeface kinds, and
 * OverlayUtils' TextView and ColorSpace wrappers. Each result is checked against platform getters
 * or callbacks collected into lists.
 */
package com.mivotix.mivotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorSpace;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.overlay.ActionRunnable;
import app.overlay2.OverlayMethodHandler;
import app.overlay2.OverlayUtils;

import font.TypefaceCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ui.KeyEventCallback;

/** Key-event replies, ActionRunnable's other kinds and OverlayUtils' wrappers that the service does not run. */
public class OtherPublicCallsTest extends OverlayTestBase {

    @Test
    public void aKeyEventReplyReachesItsCallbackOnceAndCountsAsUnhandledWithoutHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // A kind-2 handler wraps another kind-2 handler that wraps the callback, so each reply
        // passes through two layers before reaching handled::add.
        OverlayMethodHandler reply = new OverlayMethodHandler(2, new OverlayMethodHandler(2, (KeyEventCallback) handled::add));
        reply.onKeyEventReply(new JSONObject("{\"handled\": true}"));
        reply.onKeyEventReply(null);
        reply.onKeyEventReply(new JSONObject("{}"));
        // A null reply and one without handled both count as false, and each reply yields exactly
        // one callback.
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void kindZeroSchedulesTheDelayedTaskFiveToSixSecondsOnAndOtherKindsHandOnATypeface() {
        // Idle first, so tasks posted during launch are not taken for the next scheduled task.
        idle();
        new ActionRunnable(0, activity, activity).run();
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // Next scheduled time minus now is the delay; any delay from 5000 to 5999 ms passes.
        assertTrue(String.valueOf(delay), delay >= 5000 && delay <= 5999);

        List<Typeface> ready = new ArrayList<>();
        // Kind 2 hands its third argument, a Typeface, to the TypefaceCallback in its second, once
        // and within run.
        new ActionRunnable(2, (TypefaceCallback) ready::add, Typeface.DEFAULT_BOLD).run();
        assertEquals(List.of(Typeface.DEFAULT_BOLD), ready);
    }

    @Test
    public void overlayUtilsWrappersReachThePlatform() {
        TextView text = new TextView(activity);
        OverlayUtils.setAutoSizeUniform(text, 12, 48, 4);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, text.getAutoSizeTextType());
        assertEquals(12, text.getAutoSizeMinTextSize());
        assertEquals(48, text.getAutoSizeMaxTextSize());
        assertEquals(4, text.getAutoSizeStepGranularity());
        OverlayUtils.setAutoSizePresets(text, new int[] {10, 20});
        assertArrayEquals(new int[] {10, 20}, text.getAutoSizeTextAvailableSizes());
        OverlayUtils.setFontVariation(text, "'wght' 700");
        assertEquals("'wght' 700", text.getFontVariationSettings());
        // getSrgbColorSpace must equal the platform's named sRGB space.
        assertEquals(ColorSpace.get(ColorSpace.Named.SRGB), OverlayUtils.getSrgbColorSpace());
    }
}
