// Stand-in for the device's window extensions: a window's layout, the list of its display features.
package androidx.window.extensions.layout;

import java.util.List;

public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
