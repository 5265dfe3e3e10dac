/* Stand-in for a piece of the Flutter embedding bundled into the app: the view that keeps the window's display features for its engine. */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class WindowInfoReceiver {
    public final List<Rect> displayFeatures = new ArrayList<>();

    public void setWindowInfoListenerDisplayFeatures(WindowLayoutInfo info) {
        displayFeatures.clear();
        displayFeatures.addAll(info.displayFeatures);
    }
}
