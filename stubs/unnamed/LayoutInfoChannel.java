/* Stand-in for a piece of the AndroidX window library bundled into the app: the channel its window-layout flow reads from. */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;

public final class LayoutInfoChannel {
    /** Sent infos, oldest first, until a reader takes them. */
    public final LinkedBlockingQueue<WindowLayoutInfo> queue = new LinkedBlockingQueue<>();

    public void send(WindowLayoutInfo info) {
        queue.add(info);
    }
}
