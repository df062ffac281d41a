/*
 * Runnable that merges a settings map into OverlayController.pendingSettings under
 * OverlayController.lock and forwards the change over the charm channel. Kind 1 is a charm change
 * that also sets OverlayController.charmId and sends the whole merged settings map. Every other
 * kind sends only the new payload, named "updateSettings" for kind 0 and "updatePhysics"
 * otherwise.
 */
package app.overlay2;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import channel.MethodChannelSender;

public final class SettingsUpdateTask implements Runnable {

    /**
     * 0 sends updateSettings, 1 is a charm update, and any other value, such as the 2 posted by
     * OverlayMethodHandler, sends updatePhysics.
     */
    public final int kind; 
    public final Object payload;

    public SettingsUpdateTask(Map payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
            default: {
                // Merging and sending happen under one lock, so keys in the payload overwrite
                // earlier pending values before the message goes out.
                synchronized (OverlayController.lock) {
                    OverlayController.pendingSettings.putAll((Map) payload);
                    MethodChannelSender channel = OverlayController.charmChannel;
                    if (channel != null) {
                        String method = (kind == 0) ? "updateSettings" : "updatePhysics";
                        // Only the incoming payload is sent, not the merged pendingSettings.
                        channel.invokeMethod(method, payload, null);
                    }
                }
                break;
            }
            case 1: {
                synchronized (OverlayController.lock) {
                    Map map = (Map) payload;
                    Object val = map.get("charmId");
                    String newId = (val instanceof String) ? (String) val : null;
                    // A missing or non-string charmId falls back to "lucky_cat".
                    if (newId == null) newId = "lucky_cat";
                    
                    Log.d("OverlayController", "[PAPDANGLE] CHARM_UPDATE old=" + OverlayController.charmId + " new=" + newId);
                    OverlayController.charmId = newId;
                    OverlayController.pendingSettings.putAll(map);
                    
                    // The merged map is copied so the message carries the full state at this
                    // moment.
                    Map snapshot = new HashMap(OverlayController.pendingSettings);
                    MethodChannelSender channel = OverlayController.charmChannel;
                    if (channel != null) {
                        channel.invokeMethod("updateCharm", snapshot, null);
                    }
                }
                break;
            }
        }
    }
}
