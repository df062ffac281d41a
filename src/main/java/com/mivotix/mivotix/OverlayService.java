/*
 * Runs the floating overlay as a foreground service and routes start, stop and update requests to
 * the main-thread handler of OverlayController. onStartCommand reads the intent's action and
 * treats a missing intent or action as a start. On a start it checks the overlay permission. It
 * then either updates the live overlay with new charm arguments or posts the foreground
 * notification and queues the start work. Charm arguments always come from readCharmArgs, which
 * maps intent extras to the same keys and defaults the activity uses.
 */
package com.mivotix.mivotix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.ForegroundStarter;
import androidx.lifecycle.OverlayTeardownTask;

import app.overlay.ActionRunnable;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import app.overlay2.OverlayController;
import app.overlay2.OverlayUtils;
import app.overlay2.SettingsUpdateTask;

public final class OverlayService extends Service {

    /**
     * Set true once a fresh start has queued its work, and false on stop and destroy. It is one of
     * three checks that decide whether a start can reuse the current overlay.
     */
    public static volatile boolean isRunning;

    /**
     * Accepts a null intent and then returns every default. Each missing extra falls back on its
     * own, so an intent carrying only size 120.0 yields size 120.0 and defaults for everything
     * else.
     */
    public static Map readCharmArgs(Intent intent) {
        String charmId;
        if (intent == null || (charmId = intent.getStringExtra("charmId")) == null) {
            charmId = "lucky_cat";
        }
        Pair charmIdArg = new Pair("charmId", charmId);
        String name;
        if (intent == null || (name = intent.getStringExtra("name")) == null) {
            name = "Lucky Cat";
        }
        Pair nameArg = new Pair("name", name);
        String assetPath;
        if (intent == null || (assetPath = intent.getStringExtra("assetPath")) == null) {
            assetPath = "assets/charms/lucky_cat/charm.svg";
        }
        Pair assetPathArg = new Pair("assetPath", assetPath);
        Pair isCustomArg = new Pair("isCustom", Boolean.valueOf(intent != null ? intent.getBooleanExtra("isCustom", false) : false));
        Pair sizeArg = new Pair("size", Double.valueOf(intent != null ? intent.getDoubleExtra("size", 88.0d) : 88.0d));
        Pair massArg = new Pair("mass", Double.valueOf(intent != null ? intent.getDoubleExtra("mass", 1.25d) : 1.25d));
        Pair ropeLengthArg = new Pair("ropeLength", Double.valueOf(intent != null ? intent.getDoubleExtra("ropeLength", 175.0d) : 175.0d));
        Pair ropeColorArg = new Pair("ropeColor", Integer.valueOf(intent != null ? intent.getIntExtra("ropeColor", -2074022) : -2074022));
        Pair ropeWidthArg = new Pair("ropeWidth", Double.valueOf(intent != null ? intent.getDoubleExtra("ropeWidth", 2.5d) : 2.5d));
        Pair anchorXArg = new Pair("anchorX", Double.valueOf(intent != null ? intent.getDoubleExtra("anchorX", 0.5d) : 0.5d));
        String ropeStyle;
        if (intent == null || (ropeStyle = intent.getStringExtra("ropeStyle")) == null) {
            ropeStyle = "neonGlow";
        }
        return MapsKt.mapOf(charmIdArg, nameArg, assetPathArg, isCustomArg, sizeArg, massArg, ropeLengthArg, ropeColorArg, ropeWidthArg, anchorXArg, new Pair("ropeStyle", ropeStyle));
    }

    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OverlayUtils.prepareChannel();
            NotificationChannel notificationChannel = OverlayUtils.createNotificationChannel();
            OverlayUtils.setChannelDescription(notificationChannel);
            OverlayUtils.hideBadge(notificationChannel);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Teardown is posted to the main thread rather than run here. The flag is cleared at once,
        // so a start that arrives before the posted task runs does not take the reuse path.
        OverlayController.mainHandler.post(new OverlayTeardownTask(1, this));
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent, as the system delivers when it restarts a sticky service, or an intent
        // without an action is treated as a start.
        if (intent == null || (action = intent.getAction()) == null) {
            action = "ACTION_START_OVERLAY";
        }
        switch (action) {
            case "ACTION_START":
            case "ACTION_START_OVERLAY": {
                // Without overlay permission, the service stops itself and asks not to be
                // restarted.
                if (!Settings.canDrawOverlays(this)) {
                    Log.e("OverlayService", "[PAPDANGLE] PERMISSION_DENIED: cannot draw overlays");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // All three checks must hold to reuse the overlay. The service has run a start,
                // and the controller reports an active, existing overlay view. In that case the
                // charm is only updated and no notification is posted.
                if (isRunning && OverlayController.isActive && OverlayController.overlayView != null) {
                    Log.d("OverlayService", "[PAPDANGLE] SERVICE_REUSED");
                    OverlayController.updateCharm(readCharmArgs(intent));
                    return START_STICKY;
                }
                Log.d("OverlayService", "[PAPDANGLE] SERVICE_START");
                // Tapping the notification opens the app's launch activity, or MainActivity when
                // the package has none.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        launchIntent == null ? new Intent(this, MainActivity.class) : launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int iconResId = getApplicationInfo().icon;
                // An icon id of 0 means the app has no icon. A notification needs a small icon, so
                // a system icon is used instead.
                if (iconResId == 0) {
                    iconResId = android.R.drawable.ic_dialog_info;
                }
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification = OverlayUtils.createNotificationBuilder(this).setContentTitle("Papdangle Active")
                            .setContentText("Your floating charm is hanging above apps").setSmallIcon(iconResId)
                            .setContentIntent(contentIntent).setOngoing(true).build();
                } else {
                    notification = new Notification.Builder(this).setContentTitle("Papdangle Active")
                            .setContentText("Your floating charm is hanging above apps").setSmallIcon(iconResId)
                            .setContentIntent(contentIntent).setOngoing(true).build();
                }
                try {
                    // From API 34 the start goes through ForegroundStarter. If that throws, plain
                    // startForeground with the same id and notification is tried once. A second
                    // failure is only logged, and the overlay work below is still queued.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ForegroundStarter.startSpecialUse(this, notification);
                    } else {
                        startForeground(1001, notification);
                    }
                } catch (Exception e) {
                    Log.w("OverlayService", "Primary startForeground failed: " + e.getMessage() + ". Retrying fallback.");
                    try {
                        startForeground(1001, notification);
                    } catch (Exception fallbackError) {
                        Log.e("OverlayService", "Fallback startForeground failed: " + fallbackError.getMessage(), fallbackError);
                    }
                }
                // Set after the foreground attempt, whatever its outcome, and before the overlay
                // work is queued.
                isRunning = true;
                Map charmArgs = readCharmArgs(intent);
                OverlayController.mainHandler.post(new ActionRunnable(1, charmArgs, this));
                return START_STICKY;
            }
            case "ACTION_STOP":
            case "ACTION_STOP_OVERLAY":
                Log.d("OverlayService", "[PAPDANGLE] OVERLAY_STOP requested");
                // Teardown is queued on the main thread, while the notification is removed and
                // stopSelf is called directly here, so the views may be removed after the service
                // has asked to stop.
                OverlayController.mainHandler.post(new OverlayTeardownTask(1, this));
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } catch (Exception e) {
                    Log.e("OverlayService", "Error stopping foreground: " + e.getMessage());
                }
                isRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            case "ACTION_UPDATE_CHARM":
                // There is no permission check and no foreground start; the arguments go straight
                // to updateCharm.
                OverlayController.updateCharm(readCharmArgs(intent));
                return START_STICKY;
            case "ACTION_UPDATE_SETTINGS": {
                Map settingsArgs = readCharmArgs(intent);
                // Uses the same argument map as a charm update, but is posted as a
                // SettingsUpdateTask with 0 in place of the 1 that updateCharm passes.
                OverlayController.mainHandler.post(new SettingsUpdateTask(settingsArgs, 0));
                return START_STICKY;
            }
            default:
                // Unknown actions are logged and the service asks not to be restarted, but it is
                // not stopped.
                Log.w("OverlayService", "Unhandled action " + action);
                return START_NOT_STICKY;
        }
    }
}
