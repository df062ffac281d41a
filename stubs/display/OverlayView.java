// Stand-in for Flutter's view: a frame holding the render surface, attached to an engine.
package display;

import android.content.Context;
import android.widget.FrameLayout;

import engine.FlutterEngineHost;

public final class OverlayView extends FrameLayout {
    public FlutterEngineHost attachedEngine;

    public OverlayView(Context context, OverlayContainer container) {
        super(context);
        addView(container);
    }

    public void attachEngine(FlutterEngineHost engine) {
        // The engine is only stored; Flutter's view also hooks its render surface to the engine.
        attachedEngine = engine;
    }

    public void detachEngine() {
        attachedEngine = null;
    }
}
