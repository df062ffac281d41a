/*
 * Runs one of three deferred actions, chosen by an integer kind, as a Runnable that can be posted
 * to a thread or handler. Kind 0 posts a DelayedTask to the main looper after a randomized delay.
 * Kind 1 builds or refreshes a floating overlay, and any other kind hands a Typeface to a
 * TypefaceCallback. The overlay path holds OverlayController.lock while it prepares the loader,
 * starts a Flutter engine on the overlay route and wires a method channel. It then adds a
 * full-screen pass-through view and a small draggable hitbox to the WindowManager, keeps its
 * results on OverlayController's shared fields, and sets isActive only once both windows are
 * added.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.overlay2.DragTouchListener
import app.overlay2.OverlayController
import app.overlay2.OverlayMethodHandler
import channel.MethodChannelSender
import com.mivotix.mivotix.OverlayService
import display.OverlayContainer
import display.OverlayView
import engine.FlutterEngineHost
import entry.DartEntrypoint
import font.TypefaceCallback
import io.flutter.plugin.platform.PlatformViewsController
import kotlin.jvm.internal.Ref
import loader.EngineLoader
import java.util.Random
import java.util.UUID

/**
 * The meaning of target and arg depends on kind: for 0, arg is a Context and target is unused; for
 * 1, target is the settings map and arg is the OverlayService; for any other kind, target is a
 * TypefaceCallback and arg is a Typeface. A mismatched pair fails with ClassCastException at the
 * cast.
 */
class ActionRunnable(val kind: Int, val target: Any, val arg: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Schedules the delayed task on the main thread
                val mainHandler: Handler =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 and above the handler comes from AsyncHandler.create, while
                        // earlier releases use a plain Handler; both run on the main looper.
                        AsyncHandler.create(Looper.getMainLooper())
                    } else {
                        Handler(Looper.getMainLooper())
                    }

                val random = Random()
                // The delay falls between 5000 and 5999 ms.
                val delayMs = 5000 + random.nextInt(1000)
                val context = arg as Context

                // The task gets the Context and the constant 0; if nextInt(1000) returns 372, the
                // post runs about 5372 ms later.
                mainHandler.postDelayed(DelayedTask(context, 0), delayMs.toLong())
            }

            1 -> {
                // Overlay Initialization
                @Suppress("UNCHECKED_CAST")
                val data = target as Map<String, Any?>
                val service = arg as OverlayService

                // Holding the shared lock keeps the destroying check, the reuse check and every
                // field assignment below from interleaving with other code that synchronizes on
                // the same lock.
                synchronized(OverlayController.lock) {
                    // While isDestroying is set, the request is dropped after logging; the incoming
                    // data is not applied.
                    if (OverlayController.isDestroying) {
                        Log.w(
                            "OverlayController",
                            "[PAPDANGLE] OVERLAY_CREATE blocked: currently destroying",
                        )
                    } else if (OverlayController.overlayView != null && OverlayController.isActive) {
                        // Reuse needs both a non-null view and isActive; a leftover view with
                        // isActive false falls through to the creation branch, which overwrites
                        // the stored fields.
                        Log.d("OverlayController", "[PAPDANGLE] DUPLICATE_OVERLAY_BLOCKED")
                        Log.d(
                            "OverlayController",
                            "[PAPDANGLE] OVERLAY_REUSE id=${OverlayController.currentCharmId}",
                        )
                        // Fast update if already alive
                        OverlayController.updateCharm(data)
                    } else {
                        // Create a new overlay
                        OverlayController.currentCharmId = UUID.randomUUID().toString().substring(0, 8)
                        // The id is the first 8 characters of a random UUID string, such as
                        // 3f2a9c1e, and in this method it only tags log lines.
                        Log.d("OverlayController", "[PAPDANGLE] OVERLAY_START id=${OverlayController.currentCharmId}")

                        val context = service.applicationContext
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                        // Initialize Engine
                        val flutterLoader = MethodChannelSender.getInstance().loader as EngineLoader
                        // startInitialization runs only while the loader is uninitialized, but
                        // ensureInitializationComplete is called on both paths before the engine
                        // is constructed.
                        if (!flutterLoader.initialized) {
                            flutterLoader.startInitialization(context)
                        }
                        flutterLoader.ensureInitializationComplete(context, null)

                        val engine =
                            FlutterEngineHost(
                                context,
                                null,
                                PlatformViewsController(),
                                true,
                                false,
                            )
                        OverlayController.engine = engine

                        val appBundlePath = flutterLoader.appInfo.bundlePath
                        val entrypoint = DartEntrypoint(appBundlePath, "overlayMain")
                        // The initial route is sent before the entrypoint executes, so the Dart
                        // side can read /overlay when it starts; sending it afterwards would come
                        // too late for the first route.
                        engine.routeChannel.channel.invokeMethod("setInitialRoute", "/overlay", null)
                        // If running the overlayMain entrypoint throws, the default entrypoint
                        // runs instead on the same engine, so the overlay still has Dart code
                        // running.
                        try {
                            engine.executor.executeEntrypoint(entrypoint, null)
                        } catch (e: Exception) {
                            Log.w("OverlayController", "executeDartEntrypoint overlayMain fallback: ${e.message}")
                            engine.executor.executeEntrypoint(DartEntrypoint.defaultEntrypoint(), null)
                        }
                        engine.lifecycle.update(2, engine.lifecycle.state)

                        // Method channel for the overlay UI
                        val charmChannel = MethodChannelSender(engine.executor.messenger, "com.mivotix/overlay_ui")
                        // The channel is stored on the controller before any view exists, and its
                        // handler is built with kind 1 and the WindowManager.
                        OverlayController.charmChannel = charmChannel
                        charmChannel.setHandler(OverlayMethodHandler(1, wm))

                        // The container is non-opaque, and the view is transparent and
                        // unfocusable, so the full-screen layer shows only what Flutter draws and
                        // never takes key focus.
                        val overlayContainer = OverlayContainer(context)
                        overlayContainer.setOpaque(false)
                        val fv = OverlayView(context, overlayContainer)
                        fv.setFocusable(false)
                        fv.setFocusableInTouchMode(false)
                        fv.setBackgroundColor(Color.TRANSPARENT)
                        fv.attachEngine(engine)
                        OverlayController.overlayView = fv

                        val layoutType =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            } else {
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                            }

                        // Merge the incoming settings
                        val settings = OverlayController.pendingSettings
                        // Incoming keys overwrite matching keys in the shared pending map, which
                        // is changed in place rather than replaced.
                        settings.putAll(data)
                        val cid = data["charmId"] as? String
                        // A missing or non-String charmId falls back to the built-in default.
                        OverlayController.charmId = cid ?: "lucky_cat"

                        // Status bar height in dp
                        val density = context.resources.displayMetrics.density
                        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
                        val statusBarHeight =
                            if (resId > 0) {
                                context.resources.getDimensionPixelSize(resId)
                            } else {
                                0
                            }
                        // Pixels are divided by density to get dp, so 72 px at density 3.0 gives
                        // 24.0. A missing resource gives 0 px and so 0.0 dp, while a non-positive
                        // density uses 24.0.
                        val dpHeight = if (density > 0) (statusBarHeight / density).toDouble() else 24.0
                        // This is set after putAll, so the computed value always replaces any
                        // statusBarHeight passed in data.
                        settings["statusBarHeight"] = dpHeight

                        // FLAG_NOT_TOUCHABLE lets every touch fall through this full-screen window
                        // to whatever lies beneath, which leaves input to the hitbox window.
                        val params =
                            WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                layoutType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                PixelFormat.TRANSLUCENT,
                            )

                        params.gravity = Gravity.TOP or Gravity.START
                        params.x = 0
                        params.y = 0

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // This is applied only on API 28 and above, where LayoutParams carries
                            // display cutout settings.
                            DisplayCutoutHelper.applyTo(params)
                        }

                        // Hitbox View (sized and positioned to wrap only the charm drawable)
                        val displayMetrics = context.resources.displayMetrics
                        val dpScale = displayMetrics.density
                        val screenWidth = displayMetrics.widthPixels

                        // Values are read as any Number, so Int and Double both work; absent or
                        // non-numeric entries use the defaults 0.5, 175 and 88.
                        val anchorXPercent = (data["anchorX"] as? Number)?.toDouble() ?: 0.5
                        val ropeLength = (data["ropeLength"] as? Number)?.toDouble() ?: 175.0
                        val charmSize = (data["size"] as? Number)?.toDouble() ?: 88.0

                        // 28dp padding around the charm
                        val hitboxSizeDp = charmSize + 28.0
                        // With size 88 and density 3.0 the hitbox is (88 + 28) * 3 = 348 px
                        // square.
                        val hitboxSizePx = (hitboxSizeDp * dpScale).toInt()

                        // anchorX is a fraction of screen width, so 0.5 on a 1080 px screen gives
                        // 540 px.
                        val anchorXPx = (screenWidth * anchorXPercent).toInt()

                        // The anchor sits below the status bar by the rope length plus half the
                        // charm; with size 88, status bar 24 dp, rope 175 and density 3.0 this is
                        // (44 + 199) * 3 = 729 px.
                        val anchorYPx = ((charmSize / 2.0 + (dpHeight + ropeLength)) * dpScale).toInt()

                        // FLAG_NOT_TOUCH_MODAL lets touches outside the hitbox bounds go to
                        // windows behind it, while touches inside reach the hitbox.
                        val hitboxParams =
                            WindowManager.LayoutParams(
                                hitboxSizePx,
                                hitboxSizePx,
                                layoutType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                PixelFormat.TRANSLUCENT,
                            )

                        hitboxParams.gravity = Gravity.TOP or Gravity.START
                        // The offsets center the hitbox on the anchor: in the example above, 540 -
                        // 174 = 366 and 729 - 174 = 555.
                        hitboxParams.x = anchorXPx - hitboxSizePx / 2
                        hitboxParams.y = anchorYPx - hitboxSizePx / 2

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            DisplayCutoutHelper.applyTo(hitboxParams)
                        }

                        // The same LayoutParams object is stored here and given to the drag
                        // listener, so both refer to one instance.
                        OverlayController.layoutParams = hitboxParams

                        val hitbox = View(context)
                        hitbox.setBackgroundColor(Color.TRANSPARENT)
                        hitbox.setFocusable(false)
                        hitbox.setClickable(true)
                        OverlayController.hitboxView = hitbox

                        // Drag handling on the hitbox
                        val initialX = Ref.FloatRef()
                        // The four Ref holders start at zero and are passed to the listener, which
                        // can keep values in them from one touch event to the next.
                        val initialY = Ref.FloatRef()
                        val initialWindowX = Ref.IntRef()
                        val initialWindowY = Ref.IntRef()

                        hitbox.setOnTouchListener(
                            DragTouchListener(
                                context,
                                initialX,
                                initialY,
                                initialWindowX,
                                hitboxParams,
                                initialWindowY,
                            ),
                        )

                        // The full-screen view is added first so that the hitbox, added second,
                        // stacks above it.
                        try {
                            // Add Full-Screen View (does not handle touches)
                            wm.addView(fv, params)
                            // Add Small Hitbox View on top (handles touch/drag)
                            wm.addView(hitbox, hitboxParams)

                            // isActive becomes true only after both addView calls return; a
                            // failure in either skips this line and calls teardown with the
                            // application context.
                            OverlayController.isActive = true
                            Log.d("OverlayController", "[PAPDANGLE] OVERLAY_CREATED id=${OverlayController.currentCharmId}")
                            Log.d(
                                "OverlayController",
                                "[PAPDANGLE] TOUCH_PASSTHROUGH registered=true initialHitbox=${hitboxParams.x},${hitboxParams.y}",
                            )
                        } catch (e: Exception) {
                            Log.e("OverlayController", "Failed adding views to WindowManager: ${e.message}", e)
                            OverlayController.teardown(context)
                        }
                    }
                }
            }

            else -> {
                (target as TypefaceCallback).onTypefaceReady(arg as Typeface)
            }
        }
    }
}
