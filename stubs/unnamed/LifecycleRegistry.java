/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: the lifecycle that tracks its owner's state. */
package unnamed;

import java.util.ArrayList;

/** Moves to each event's state and tells its observers, in the order they were added. */
public class LifecycleRegistry extends Lifecycle {
    public final LifecycleOwner owner;
    public final ArrayList<LifecycleStateObserver> observers = new ArrayList<>();
    public LifecycleState state = LifecycleState.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    public void handleLifecycleEvent(LifecycleEvent event) {
        state = event.getTargetState();
        // A copy, so an observer may remove itself while being told.
        for (LifecycleStateObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(owner, event);
        }
    }

    public void removeObserver(LifecycleStateObserver observer) {
        observers.remove(observer);
    }
}
