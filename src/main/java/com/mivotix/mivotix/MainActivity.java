/*
 * Hosts the Dart UI and registers the method channel whose handler receives its calls. It turns
 * charm arguments from a call into either a map or intent extras, with the same defaults in both
 * forms. It also finishes an image pick. When a result arrives for its request code, it copies the
 * chosen content into the cache directory. It then answers the stored pendingResult, if one is
 * set, with the file path, null or an error, and clears it afterwards.
 */
package com.mivotix.mivotix;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import channel.MethodCall;
import channel.MethodChannelSender;

import io.flutter.embedding.android.FlutterActivity;

import engine.FlutterEngineHost;

import app.overlay2.OverlayMethodHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

import plugin.MethodResult;

public final class MainActivity extends FlutterActivity {
    public static final int STABLE = 0;

    /**
     * The reply owed to the Dart side for the open image pick. onActivityResult answers it at most
     * once and then sets it to null.
     */
    public MethodResult pendingResult;

    public final String channelName;

    public final String logTag;

    /**
     * The request code that onActivityResult matches. Results for any other code are passed to
     * super and otherwise ignored.
     */
    public final int requestCode;

    public MainActivity() {
        channelName = "com.mivotix/overlay";
        logTag = "MainActivity";
        requestCode = 1002;
    }

    /**
     * Reads each charm argument from the call and falls back to a fixed default when the argument
     * is absent or null. It returns a read-only map. An argument of the wrong type, such as a
     * string where a Number is expected, throws ClassCastException.
     */
    public static Map buildCharmArgs(MethodCall call) {
        String charmId = (String) call.argument("charmId");
        if (charmId == null) {
            charmId = "lucky_cat";
        }
        Pair charmIdArg = new Pair("charmId", charmId);
        String name = (String) call.argument("name");
        if (name == null) {
            name = "Lucky Cat";
        }
        Pair nameArg = new Pair("name", name);
        String assetPath = (String) call.argument("assetPath");
        if (assetPath == null) {
            assetPath = "assets/charms/lucky_cat/charm.svg";
        }
        Pair assetPathArg = new Pair("assetPath", assetPath);
        Boolean isCustom = (Boolean) call.argument("isCustom");
        // isCustom is stored as false when absent, never as null.
        Pair isCustomArg = new Pair("isCustom", Boolean.valueOf(isCustom != null ? isCustom.booleanValue() : false));
        Number size = (Number) call.argument("size");
        // Any Number is accepted and widened to double, so an integer 90 sent by the caller
        // becomes 90.0.
        Pair sizeArg = new Pair("size", Double.valueOf(size != null ? size.doubleValue() : 88.0d));
        Number mass = (Number) call.argument("mass");
        Pair massArg = new Pair("mass", Double.valueOf(mass != null ? mass.doubleValue() : 1.25d));
        Number ropeLength = (Number) call.argument("ropeLength");
        Pair ropeLengthArg = new Pair("ropeLength", Double.valueOf(ropeLength != null ? ropeLength.doubleValue() : 175.0d));
        Number ropeWidth = (Number) call.argument("ropeWidth");
        Pair ropeWidthArg = new Pair("ropeWidth", Double.valueOf(ropeWidth != null ? ropeWidth.doubleValue() : 2.5d));
        Number ropeColor = (Number) call.argument("ropeColor");
        // The color goes through longValue and then an int cast. A 32-bit ARGB value that arrives
        // as a long keeps its bits: 0xFF000000 = 4278190080 becomes -16777216.
        Pair ropeColorArg = new Pair("ropeColor", Integer.valueOf(ropeColor != null ? (int) ropeColor.longValue() : -2074022));
        Number anchorX = (Number) call.argument("anchorX");
        Pair anchorXArg = new Pair("anchorX", Double.valueOf(anchorX != null ? anchorX.doubleValue() : 0.5d));
        String ropeStyle = (String) call.argument("ropeStyle");
        if (ropeStyle == null) {
            ropeStyle = "neonGlow";
        }
        // The keys and defaults match putCharmExtras and OverlayService.readCharmArgs, so a charm
        // sent through an intent arrives with the same values.
        return MapsKt.mapOf(charmIdArg, nameArg, assetPathArg, isCustomArg, sizeArg, massArg, ropeLengthArg, ropeWidthArg, ropeColorArg, anchorXArg, new Pair("ropeStyle", ropeStyle));
    }

    /**
     * Reads the call and fills in defaults the same way as buildCharmArgs. It writes the results
     * as typed intent extras (String, boolean, double, int), which OverlayService.readCharmArgs
     * reads back with the matching getters.
     */
    public static void putCharmExtras(Intent intent, MethodCall call) {
        String charmId = (String) call.argument("charmId");
        if (charmId == null) {
            charmId = "lucky_cat";
        }
        String name = (String) call.argument("name");
        if (name == null) {
            name = "Lucky Cat";
        }
        String assetPath = (String) call.argument("assetPath");
        if (assetPath == null) {
            assetPath = "assets/charms/lucky_cat/charm.svg";
        }
        Boolean isCustomValue = (Boolean) call.argument("isCustom");
        boolean isCustom = isCustomValue != null ? isCustomValue.booleanValue() : false;
        Number sizeValue = (Number) call.argument("size");
        double size = sizeValue != null ? sizeValue.doubleValue() : 88.0d;
        Number massValue = (Number) call.argument("mass");
        double mass = massValue != null ? massValue.doubleValue() : 1.25d;
        Number ropeLengthValue = (Number) call.argument("ropeLength");
        double ropeLength = ropeLengthValue != null ? ropeLengthValue.doubleValue() : 175.0d;
        Number ropeWidthValue = (Number) call.argument("ropeWidth");
        double ropeWidth = ropeWidthValue != null ? ropeWidthValue.doubleValue() : 2.5d;
        Number ropeColorValue = (Number) call.argument("ropeColor");
        // Kept as an int because readCharmArgs reads it with getIntExtra. A long extra under this
        // key would make that read return the default.
        int ropeColor = ropeColorValue != null ? (int) ropeColorValue.longValue() : -2074022;
        Number anchorXValue = (Number) call.argument("anchorX");
        double anchorX = anchorXValue != null ? anchorXValue.doubleValue() : 0.5d;
        String ropeStyle = (String) call.argument("ropeStyle");
        if (ropeStyle == null) {
            ropeStyle = "neonGlow";
        }
        intent.putExtra("charmId", charmId);
        intent.putExtra("name", name);
        intent.putExtra("assetPath", assetPath);
        intent.putExtra("isCustom", isCustom);
        intent.putExtra("size", size);
        intent.putExtra("mass", mass);
        intent.putExtra("ropeLength", ropeLength);
        intent.putExtra("ropeWidth", ropeWidth);
        intent.putExtra("ropeColor", ropeColor);
        intent.putExtra("anchorX", anchorX);
        intent.putExtra("ropeStyle", ropeStyle);
    }

    /** Registers the channel through which the Dart UI calls this activity. */
    @Override
    public void configureFlutterEngine(FlutterEngineHost engine) {
        // The channel name comes from the constructor field, so the Dart side must use the same
        // string for its calls to reach the handler.
        new MethodChannelSender(engine.executor.messenger, channelName).setHandler(new OverlayMethodHandler(0, this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri pickedUri;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            // Any code other than RESULT_OK, a missing intent or a missing URI counts as no
            // selection.
            if (resultCode != RESULT_OK || data == null || (pickedUri = data.getData()) == null) {
                if (this.pendingResult != null) {
                    this.pendingResult.success(null);
                }
            } else {
                try {
                    // The extension follows the MIME type. gif is checked first, then webp. A type
                    // containing jpeg or jpg maps to jpg, and anything else, including a null
                    // type, gives png. For example, image/jpeg gives jpg and image/heic gives png.
                    String type = getContentResolver().getType(pickedUri);
                    String extension = "webp";
                    if (type != null && type.contains("gif")) {
                        extension = "gif";
                    } else if (type == null || !type.contains("webp")) {
                        extension = (type == null || !type.contains("jpeg")) ? (type == null || !type.contains("jpg")) ? "png" : "jpg" : "jpg";
                    }
                    // The timestamp gives each pick its own cache file, so a new pick does not
                    // overwrite a path handed back earlier.
                    File file = new File(getCacheDir(), "temp_charm_" + System.currentTimeMillis() + "." + extension);
                    final InputStream inputStream = getContentResolver().openInputStream(pickedUri);
                    if (inputStream != null) {
                        try {
                            final FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                // Copies in 8 KB chunks until read returns -1 at end of stream.
                                final byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    } else {
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                }
                            } catch (Throwable th) {
                                // On failure, the output is closed with the original error kept as
                                // the primary one, and the error is rethrown to the outer handler.
                                CloseableKt.closeFinally(fileOutputStream, th);
                                throw th;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th) {
                            // The input stream is closed the same way before the error reaches the
                            // catch that reports FILE_ERROR.
                            CloseableKt.closeFinally(inputStream, th);
                            throw th;
                        }
                        inputStream.close();
                    }
                    if (extension.equals("gif")) {
                        Log.d(this.logTag, "[PAPDANGLE] GIF_LOAD path=" + file.getAbsolutePath());
                    } else {
                        Log.d(this.logTag, "[PAPDANGLE] IMAGE_LOAD path=" + file.getAbsolutePath());
                    }
                    // The reply gets the absolute path of the copied file, which the Dart side
                    // uses to load the image.
                    if (this.pendingResult != null) {
                        this.pendingResult.success(file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    Log.e(this.logTag, "Error copying picked image: " + e.getMessage());
                    if (this.pendingResult != null) {
                        // Any exception in the type lookup, the opening or the copy answers with
                        // the code FILE_ERROR and the exception message, with no details.
                        this.pendingResult.error("FILE_ERROR", e.getMessage(), null);
                    }
                }
            }
            // Cleared, so a reply is answered at most once per result.
            this.pendingResult = null;
        }
    }
}
