/* Stand-in for a piece of a library bundled into the app: something that keeps observers. */
package unnamed;

import java.util.ArrayList;

public final class ObserverOwner {
    public final ArrayList<Object> observers = new ArrayList<>();
}
