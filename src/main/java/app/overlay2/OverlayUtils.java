/*
 * Static helpers that wrap Android platform calls used by the overlay: starting a foreground
 * service, building the overlay notification channel and builder, excluding a view from autofill,
 * getting the sRGB color space, and setting TextView auto-size and font variation. The
 * notification builder and the channel share one channel id, which ties notifications to that
 * channel.
 */
package app.overlay2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivotix.mivotix.MainActivity;
import com.mivotix.mivotix.OverlayService;

import display.OverlayView;

public abstract class OverlayUtils {

    public static void startForegroundServiceCompat(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static Notification.Builder createNotificationBuilder(OverlayService service) {
        // The channel id must equal the one created in createNotificationChannel for notifications
        // to land in that channel.
        return new Notification.Builder(service, "mivotix_overlay_channel");
    }

    public static NotificationChannel createNotificationChannel() {
        // Low importance lets the channel's notifications show without sound.
        return new NotificationChannel(
            "mivotix_overlay_channel",
            "Papdangle Overlay",
            NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shows when Papdangle floating charms are active above apps");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void disableAutofill(OverlayView view) {
        // Excludes the overlay view and all of its descendants from autofill.
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    public static void prepareChannel() {
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void setAutoSizeUniform(TextView textView, int minSize, int maxSize, int step) {
        // Sizes and step are read as pixels because of COMPLEX_UNIT_PX.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, step, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView textView, String variation) {
        textView.setFontVariationSettings(variation);
    }

    public static void setAutoSizePresets(TextView textView, int[] presets) {
        // Preset sizes are read as pixels because of COMPLEX_UNIT_PX.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presets, TypedValue.COMPLEX_UNIT_PX);
    }
}
