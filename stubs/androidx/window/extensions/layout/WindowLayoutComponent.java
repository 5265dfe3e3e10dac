/* Stand-in for the device's window-extension library (a host these machines lack): plain, a flat screen with no folds or hinges. */
package androidx.window.extensions.layout;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import unnamed.WindowLayoutInfo;

/** Keeps its listeners and gives each the window's layout when it registers. */
public class WindowLayoutComponent {
    public final LinkedHashMap<Consumer<WindowLayoutInfo>, Context> listeners = new LinkedHashMap<>();

    public void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> consumer) {
        listeners.put(consumer, context);
        consumer.accept(new WindowLayoutInfo(new ArrayList<>()));
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
        listeners.remove(consumer);
    }
}
