// Stand-in for Flutter's texture view, the surface the engine renders into.
package display;

import android.content.Context;
import android.view.TextureView;

public final class OverlayContainer extends TextureView {
    public OverlayContainer(Context context) {
        super(context);
    }
}
