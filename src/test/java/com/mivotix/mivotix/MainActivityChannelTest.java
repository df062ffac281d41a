/*
 * Drives MainActivity's method channel the way its Dart UI would, through call from
 * OverlayTestBase, and checks each reply along with the intents, windows and overlay messages it
 * leaves behind. ShadowSettings.setCanDrawOverlays toggles the permission, and service and
 * activity starts are read back from the activity's shadow. Updates reach the overlay engine
 * through posted work, so idle runs the main looper before the overlay's sent messages are read.
 * pickImage takes two steps: the call leaves its reply open, and the chooser result delivered
 * afterwards answers it.
 */
package com.mivotix.mivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.WindowManagerGlobal;

import app.overlay2.OverlayController;

import channel.MethodCall;

import engine.DartMessenger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;

/** The Dart UI calling MainActivity's channel. */
public class MainActivityChannelTest extends OverlayTestBase {

    @Test
    public void checkPermissionFollowsTheOverlayPermission() {
        // Robolectric starts without the overlay permission, so the first reply is false.
        assertEquals(false, call("checkPermission", null).value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("checkPermission", null).value);
    }

    @Test
    public void requestPermissionOpensTheSettingsScreenOnlyWithoutThePermission() {
        // Without the permission the call still replies true, and it launches the overlay settings
        // screen for this package.
        assertEquals(true, call("requestPermission", null).value);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:com.mivotix.mivotix", settings.getDataString());

        // Once the permission is granted, the call replies true but starts no activity.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("requestPermission", null).value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startOverlayBuildsBothWindows() {
        // The base class's startOverlay also starts the service with MainActivity's intent and
        // idles, so both windows are already attached here.
        startOverlay(Map.of("charmId", "bell", "size", 100.0));
        List<?> windows = WindowManagerGlobal.getInstance().getWindowViews();
        assertTrue(windows.contains(OverlayController.overlayView));
        assertTrue(windows.contains(OverlayController.hitboxView));
    }

    @Test
    public void startOverlayIsRefusedWithoutThePermission() {
        // Without the permission the call replies false and sends no intent to OverlayService.
        assertEquals(false, call("startOverlay", Map.of()).value);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void charmDefaultsFillMissingKeysAndRopeColorKeepsItsLow32Bits() {
        // 4278190080 is 0xFF000000, which does not fit an int; keeping its low 32 bits gives
        // -16777216, the same bits read as a signed int.
        MethodCall startCall = new MethodCall("startOverlay", Map.of("ropeColor", 4278190080L));
        Map<?, ?> args = MainActivity.buildCharmArgs(startCall);
        assertEquals(-16777216, args.get("ropeColor"));
        // Keys missing from the call take defaults: charmId lucky_cat and size 88.0.
        assertEquals("lucky_cat", args.get("charmId"));
        assertEquals(88.0, args.get("size"));
        // With no arguments at all, buildCharmArgs and readCharmArgs on a null intent give the
        // same default map, so both sides agree on defaults.
        assertEquals(MainActivity.buildCharmArgs(new MethodCall("startOverlay", null)), OverlayService.readCharmArgs(null));

        ShadowSettings.setCanDrawOverlays(true);
        // The real call puts the args into the service intent, and readCharmArgs must read back
        // exactly what buildCharmArgs built.
        call("startOverlay", startCall.arguments);
        assertEquals(args, OverlayService.readCharmArgs(shadowOf(activity).getNextStartedService()));
    }

    @Test
    public void stopOverlaySendsTheStopIntent() {
        // Replies true without the permission being set, and sends ACTION_STOP_OVERLAY explicitly
        // to OverlayService.
        assertEquals(true, call("stopOverlay", null).value);
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_STOP_OVERLAY", stop.getAction());
        assertEquals(OverlayService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void isRunningAndPingFollowTheOverlay() {
        // Before any start, both isRunning and ping reply false; after startOverlay, both reply
        // true.
        assertEquals(false, call("isRunning", null).value);
        assertEquals(false, call("ping", null).value);
        startOverlay(Map.of());
        assertEquals(true, call("isRunning", null).value);
        assertEquals(true, call("ping", null).value);
        // Clearing only the static flag turns isRunning false while the windows still exist, so
        // the reply follows OverlayService.isRunning.
        OverlayService.isRunning = false;
        assertEquals(false, call("isRunning", null).value);
    }

    @Test
    public void updateCharmReachesTheOverlayAndTheService() {
        startOverlay(Map.of());
        assertEquals(true, call("updateCharm", Map.of("charmId", "moon", "size", 64.0)).value);
        idle();
        DartMessenger.Sent sent = lastSent(overlay());
        assertEquals("updateCharm", sent.call.method);
        assertEquals("moon", ((Map<?, ?>) sent.call.arguments).get("charmId"));
        // statusBarHeight appears in the sent args although the call did not pass it.
        assertEquals(24.0, ((Map<?, ?>) sent.call.arguments).get("statusBarHeight"));
        assertEquals("moon", OverlayController.charmId);
        // Besides messaging the overlay, the call also sends an ACTION_UPDATE_CHARM intent
        // carrying the size as a double extra.
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_UPDATE_CHARM", update.getAction());
        assertEquals(64.0, update.getDoubleExtra("size", 0), 0);
    }

    @Test
    public void updateSettingsAndUpdatePhysicsReachTheOverlay() {
        startOverlay(Map.of());
        assertEquals(true, call("updateSettings", Map.of("mass", 3.0)).value);
        assertEquals(true, call("updatePhysics", Map.of("ropeLength", 90.0)).value);
        idle();
        List<DartMessenger.Sent> sent = overlay().sentOn(OVERLAY_UI);
        // Both calls arrive in order on the overlay channel, so settings is second to last and
        // physics last.
        DartMessenger.Sent settings = sent.get(sent.size() - 2);
        DartMessenger.Sent physics = sent.get(sent.size() - 1);
        assertEquals("updateSettings", settings.call.method);
        assertEquals(3.0, ((Map<?, ?>) settings.call.arguments).get("mass"));
        assertEquals("updatePhysics", physics.call.method);
        assertEquals(90.0, ((Map<?, ?>) physics.call.arguments).get("ropeLength"));
        // updatePhysics also stores its values in pendingSettings, not only sends them to the
        // overlay.
        assertEquals(90.0, OverlayController.pendingSettings.get("ropeLength"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method name answers notImplemented, not an error.
        assertTrue(call("vibrate", null).notImplemented);
    }

    @Test
    public void pickImageCopiesThePickIntoTheCacheWithTheExtensionOfItsType() throws IOException {
        // Each case pairs a MIME type with the expected extension; a missing type falls back to
        // .png.
        String[][] cases = {{"image/gif", ".gif"}, {"image/webp", ".webp"}, {"image/jpeg", ".jpg"}, {null, ".png"}};
        // TypeProvider serves the picker authority, so getType returns each uri's type query
        // parameter.
        ShadowContentResolver.registerProviderInternal("picker", new TypeProvider());
        for (String[] c : cases) {
            Uri uri = Uri.parse("content://picker/image" + (c[0] == null ? "" : "?type=" + c[0]));
            // The uri's stream yields three bytes, which the copy must write out in full.
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
            DartMessenger.Reply reply = pick(Activity.RESULT_OK, new Intent().setData(uri));
            String path = (String) reply.value;
            assertTrue(path, path.endsWith(c[1]));
            // The copy lands directly in the app's cache directory, not in a subfolder.
            assertEquals(activity.getCacheDir(), new File(path).getParentFile());
            assertEquals(3, Files.readAllBytes(new File(path).toPath()).length);
        }
    }

    @Test
    public void pickImageRepliesNullWhenCancelledAndFileErrorWhenTheCopyFails() {
        // A cancelled pick still answers the reply, with null rather than an error.
        DartMessenger.Reply cancelled = pick(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);

        Uri uri = Uri.parse("content://picker/broken");
        // A stream that throws on the first read makes the copy fail, which must reply with error
        // code FILE_ERROR.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        DartMessenger.Reply failed = pick(Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("FILE_ERROR", failed.errorCode);
    }

    /** pickImage from the UI, then the picker's result as Android delivers it. */
    private DartMessenger.Reply pick(int resultCode, Intent data) {
        DartMessenger.Reply reply = call("pickImage", null);
        // pickImage does not answer at once; the reply stays open until the chooser's result
        // arrives.
        assertFalse(reply.answered);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // receiveResult delivers the result to the activity as Android would, which answers the
        // pending reply.
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        return reply;
    }

    /** The picker's provider: the MIME type of an image is its uri's type parameter. */
    public static final class TypeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Returns null for a uri without a type parameter, which is the case that must fall
            // back to .png.
            return uri.getQueryParameter("type");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Streams come from the shadow resolver, so the provider only needs getType; the other
            // methods return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
