/* Stand-in for a piece of the AndroidX window library bundled into the app: the executor a window-layout listener is called on. */
package unnamed;

import java.util.concurrent.Executor;

public interface LayoutExecutor extends Executor {
}
