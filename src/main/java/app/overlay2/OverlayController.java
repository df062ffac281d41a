/*
 * Holds the overlay's process-wide state as public static fields and tears that state down.
 * teardown removes the hitbox view first and then the overlay view. It detaches the engine from
 * that view and only then destroys the engine, so the engine is never destroyed while still
 * attached to the view. Each step catches its own exception, so one failure does not stop the
 * rest. updateCharm hands a settings map to the main-thread handler instead of applying it at
 * once.
 */
package app.overlay2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import channel.MethodChannelSender;

import engine.FlutterEngineHost;

import java.util.LinkedHashMap;
import java.util.Map;

import display.OverlayView;

public abstract class OverlayController {

    /**
     * Defaults to lucky_cat, the same id the argument builders fall back to when none is given.
     * teardown leaves it unchanged.
     */
    public static volatile String charmId = "lucky_cat";

    /**
     * Cleared to null by teardown, unlike charmId, which keeps its last value.
     */
    public static volatile String currentCharmId;
    public static boolean isDragging;

    public static volatile View hitboxView;

    public static volatile boolean isDestroying;

    public static final Object lock = new Object();

    public static final LinkedHashMap pendingSettings = new LinkedHashMap<>();

    // Overlay work is posted to the UI thread through this handler.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile FlutterEngineHost engine = null;

    public static volatile OverlayView overlayView = null;

    public static volatile boolean isActive = false;
    public static MethodChannelSender charmChannel = null;
    public static WindowManager.LayoutParams layoutParams = null;
    public static VelocityTracker velocityTracker = null;

    /**
     * Each reference it owns is reset even when removal or destruction throws, so after a call
     * isActive is false and the view, engine and channel fields are null.
     */
    public static void teardown(Context context) {
        // If the service is not a WindowManager, the views are only dropped from these fields and
        // are not removed from the window.
        Object systemService = context.getApplicationContext().getSystemService("window");
        WindowManager windowManager;
        if (systemService instanceof WindowManager) {
            windowManager = (WindowManager) systemService;
        } else {
            windowManager = null;
        }
        View view = hitboxView;
        if (view != null) {
            try {
                // Only attached views are removed, because removing a view that is not attached to
                // a window throws.
                if (view.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeViewImmediate(view);
                }
            } catch (Exception e) {
                Log.e("OverlayController", "Error removing hitboxView immediate: " + e.getMessage());
            }
            hitboxView = null;
        }
        layoutParams = null;
        isDragging = false;
        OverlayView currentOverlayView = overlayView;
        if (currentOverlayView != null) {
            try {
                if (currentOverlayView.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeViewImmediate(currentOverlayView);
                }
            } catch (Exception e) {
                Log.e("OverlayController", "Error in immediate removeView: " + e.getMessage());
            }
            try {
                // Runs after the view has left the window and before the engine is destroyed
                // below.
                currentOverlayView.detachEngine();
            } catch (Exception e) {
                Log.e("OverlayController", "Error detaching engine: " + e.getMessage());
            }
        }
        overlayView = null;
        isActive = false;
        try {
            FlutterEngineHost currentEngine = engine;
            if (currentEngine != null) {
                currentEngine.destroy();
            }
        } catch (Exception e) {
            Log.e("OverlayController", "Error destroying engine: " + e.getMessage());
        }
        engine = null;
        charmChannel = null;
        currentCharmId = null;
    }

    /**
     * Posts the map rather than applying it, so it takes effect on the main thread after any work
     * already queued there.
     */
    public static void updateCharm(Map map) {
        mainHandler.post(new SettingsUpdateTask(map, 1));
    }
}
