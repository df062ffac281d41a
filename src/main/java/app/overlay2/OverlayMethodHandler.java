/*
 * Answers method-channel calls for the overlay feature and unpacks key-event replies. With kind 0
 * it serves the activity side: permission checks, starting and stopping OverlayService, charm and
 * settings updates, liveness queries and image picking. With any other kind it serves the overlay
 * side: hitbox updates, drag acknowledgement and replaying settings once the overlay is ready.
 * Settings and hitbox work is posted to OverlayController.mainHandler as SettingsUpdateTask or
 * HitboxUpdateTask, and every call ends in success or notImplemented except pickImage, whose
 * result is kept for later.
 */
package app.overlay2;

import kotlin.jvm.internal.Intrinsics;

import channel.MethodCall;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.mivotix.mivotix.MainActivity;
import com.mivotix.mivotix.OverlayService;

import ui.KeyEventCallback;

import java.util.HashMap;
import java.util.Map;

import plugin.MethodResult;

import messaging.BinaryReplyCallback;

import messaging.MethodCallListener;

import org.json.JSONException;
import org.json.JSONObject;

import channel.MethodChannelSender;

public final class OverlayMethodHandler implements MethodCallListener, BinaryReplyCallback {

    /**
     * Selects the handler branch: 0 means target is a MainActivity; for any other kind,
     * updateHitbox casts target to WindowManager.
     */
    public final int kind;
    public final Object target;

    public OverlayMethodHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onKeyEventReply(Object reply) {
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException ex) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + ex);
            }
        }

        // The target here is another OverlayMethodHandler, and its own target is the
        // KeyEventCallback that gets the outcome.
        KeyEventCallback callback = (KeyEventCallback) ((OverlayMethodHandler)this.target).target;
        callback.onKeyEventHandled(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method != null) {
                    // Names are matched by hash first and then confirmed with equals, so an
                    // unknown name, or a different name with an equal hash, breaks out to
                    // notImplemented.
                    switch (method.hashCode()) {
                        case -1990164468:
                            if (method.equals("updateSettings")) {
                                try {
                                    Map<String, Object> charmData = MainActivity.buildCharmArgs(call);
                                    // The settings are only posted to the main thread, so a true
                                    // result means the update was queued, not applied; building
                                    // the args can throw, which answers false.
                                    OverlayController.mainHandler.post(new SettingsUpdateTask(charmData, 0));
                                    result.success(true);
                                } catch (Exception ex) {
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case -2082045634:
                            if (method.equals("updatePhysics")) {
                                try {
                                    Map<String, Object> charmData = MainActivity.buildCharmArgs(call);
                                    // Kind 2 makes SettingsUpdateTask forward the map as
                                    // "updatePhysics" instead of "updateSettings".
                                    OverlayController.mainHandler.post(new SettingsUpdateTask(charmData, 2));
                                    result.success(true);
                                } catch (Exception ex) {
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case -599669618:
                            if (method.equals("updateCharm")) {
                                try {
                                    Map<String, Object> charmData = MainActivity.buildCharmArgs(call);
                                    // The charm change goes to the in-process controller at once
                                    // and also to OverlayService through an intent with the same
                                    // extras.
                                    OverlayController.updateCharm(charmData);
                                    Intent updateIntent = new Intent(activity, OverlayService.class);
                                    updateIntent.setAction("ACTION_UPDATE_CHARM");
                                    MainActivity.putCharmExtras(updateIntent, call);
                                    activity.startService(updateIntent);
                                    result.success(true);
                                } catch (Exception ex) {
                                    Log.e(activity.logTag, "Error updating charm: " + ex.getMessage(), ex);
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case 3441010:
                            if (method.equals("ping")) {
                                boolean alive = false;
                                // The overlay counts as alive only when the controller is active
                                // and its view exists.
                                if (OverlayController.isActive && OverlayController.overlayView != null) {
                                    alive = true;
                                }
                                result.success(alive);
                                return;
                            }
                            break;
                        case 686218487:
                            if (method.equals("checkPermission")) {
                                try {
                                    boolean canDraw = Settings.canDrawOverlays(activity);
                                    if (canDraw) Log.d(activity.logTag, "[PAPDANGLE] PERMISSION_GRANTED");
                                    else Log.d(activity.logTag, "[PAPDANGLE] PERMISSION_DENIED");
                                    result.success(canDraw);
                                } catch (Exception ex) {
                                    Log.e(activity.logTag, "Error checking overlay permission: " + ex.getMessage());
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case 746581438:
                            if (method.equals("requestPermission")) {
                                try {
                                    // Opens the system overlay-permission screen for this package
                                    // only when permission is missing; true is returned both when
                                    // the screen was opened and when permission was already held.
                                    if (!Settings.canDrawOverlays(activity)) {
                                        Intent requestIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                                        // NEW_TASK is added so the settings screen starts as its
                                        // own task.
                                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(requestIntent);
                                        result.success(true);
                                    } else {
                                        result.success(true);
                                    }
                                } catch (Exception ex) {
                                    Log.e(activity.logTag, "Error opening overlay settings: " + ex.getMessage());
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case 971005237:
                            if (method.equals("isRunning")) {
                                // Reports true only when the service flag is set and the
                                // controller is also active with an overlay view.
                                boolean serviceRunning = OverlayService.isRunning;
                                if (OverlayService.isRunning) {
                                    serviceRunning = OverlayController.isActive && OverlayController.overlayView != null;
                                }
                                result.success(serviceRunning);
                                return;
                            }
                            break;
                        case 1918905838:
                            if (method.equals("stopOverlay")) {
                                try {
                                    Intent stopIntent = new Intent(activity, OverlayService.class);
                                    stopIntent.setAction("ACTION_STOP_OVERLAY");
                                    activity.startService(stopIntent);
                                    result.success(true);
                                } catch (Exception ex) {
                                    Log.e(activity.logTag, "Error stopping OverlayService: " + ex.getMessage(), ex);
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case -1225734770:
                            if (method.equals("startOverlay")) {
                                try {
                                    // Starting without the draw-over-apps permission is refused
                                    // and answered false before any intent is built.
                                    if (!Settings.canDrawOverlays(activity)) {
                                        Log.w(activity.logTag, "[PAPDANGLE] Cannot start overlay: SYSTEM_ALERT_WINDOW not granted");
                                        result.success(false);
                                        return;
                                    }
                                    Intent startIntent = new Intent(activity, OverlayService.class);
                                    startIntent.setAction("ACTION_START_OVERLAY");
                                    
                                    MainActivity.putCharmExtras(startIntent, call);
                                    // From Android O on, the service is started as a foreground
                                    // service through OverlayUtils; older versions use a plain
                                    // startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        OverlayUtils.startForegroundServiceCompat(activity, startIntent);
                                    } else {
                                        activity.startService(startIntent);
                                    }
                                    result.success(true);
                                } catch (Exception ex) {
                                    Log.e(activity.logTag, "Error starting OverlayService: " + ex.getMessage(), ex);
                                    result.success(false);
                                }
                                return;
                            }
                            break;
                        case -1457314374:
                            if (method.equals("pickImage")) {
                                // The result is not answered here; it is kept in
                                // activity.pendingResult, and the chooser is started with the
                                // activity's requestCode.
                                activity.pendingResult = result;
                                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                                intent.setType("image/*");
                                intent.addCategory("android.intent.category.OPENABLE");
                                activity.startActivityForResult(Intent.createChooser(intent, "Select Charm Image"), activity.requestCode);
                                return;
                            }
                            break;
                    }
                }
                // Reached for a null method name or any name not matched above.
                result.notImplemented();
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method != null) {
                    switch (method.hashCode()) {
                        case -1458116772:
                            if (method.equals("setDragActive")) {
                                // Only acknowledged; the drag state itself is set by
                                // DragTouchListener.
                                result.success(true);
                                return;
                            }
                            break;
                        case -1265268863:
                            if (method.equals("updateHitbox")) {
                                Object args = call.arguments;
                                Map data = null;
                                // Arguments that are not a Map are ignored, and the call still
                                // answers true.
                                if (args instanceof Map) data = (Map) args;
                                // Hitbox updates are skipped while a drag is in progress
                                if (data != null && !OverlayController.isDragging) {
                                    Object l = data.get("left"), t = data.get("top"), r = data.get("right"), b = data.get("bottom");
                                    // Numbers are cut to int with intValue, for example 10.7
                                    // becomes 10; a missing or non-number value becomes null and
                                    // the whole update is skipped.
                                    Integer L = (l instanceof Number) ? ((Number) l).intValue() : null;
                                    Integer T = (t instanceof Number) ? ((Number) t).intValue() : null;
                                    Integer R = (r instanceof Number) ? ((Number) r).intValue() : null;
                                    Integer B = (b instanceof Number) ? ((Number) b).intValue() : null;
                                    if (L != null && T != null && R != null && B != null) {
                                        // Posted to the main thread, where HitboxUpdateTask checks
                                        // isDragging again before touching the layout.
                                        OverlayController.mainHandler.post(new HitboxUpdateTask(L, T, R, B, (WindowManager) this.target));
                                    }
                                }
                                result.success(true);
                                return;
                            }
                            break;
                        case 273471283:
                            if (method.equals("overlayReady")) {
                                // A copy of the accumulated settings is replayed as updateCharm so
                                // the newly ready overlay gets the current state.
                                Map settings = new HashMap(OverlayController.pendingSettings);
                                MethodChannelSender s = OverlayController.charmChannel;
                                if (s != null) {
                                    s.invokeMethod("updateCharm", settings, null);
                                }
                                result.success(true);
                                return;
                            }
                            break;
                    }
                }
                result.notImplemented();
                break;
            }
        }
    }
}
