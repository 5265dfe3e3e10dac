/* Stand-in for a piece of the AndroidX window library bundled into the app: where window-layout listeners register. */
package unnamed;

import android.content.Context;

public interface WindowBackend {
    void registerListener(Context context, LayoutExecutor executor, ListenerCallback listener);

    void unregisterListener(ListenerCallback listener);
}
