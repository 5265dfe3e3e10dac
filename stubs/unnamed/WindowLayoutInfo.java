/* Stand-in for a piece of the AndroidX window library bundled into the app: the window's layout as the device reports it. */
package unnamed;

import android.graphics.Rect;

import java.util.List;

public final class WindowLayoutInfo {
    /** The bounds of each display feature (fold or hinge) across the window; empty on a flat screen. */
    public final List<Rect> displayFeatures;

    public WindowLayoutInfo(List<Rect> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
