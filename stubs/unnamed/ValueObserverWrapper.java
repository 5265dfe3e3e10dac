/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: an observer as the data keeps it. */
package unnamed;

/** An observer that gets the data's latest value each time it becomes active, once per value. */
public abstract class ValueObserverWrapper {
    public final ObservableData data;
    public final ValueObserver observer;
    public boolean active;
    /** The version of the last value handed on. */
    public int lastVersion = -1;

    public ValueObserverWrapper(ObservableData data, ValueObserver observer) {
        this.data = data;
        this.observer = observer;
    }

    public abstract boolean shouldBeActive();

    public boolean isAttachedTo(LifecycleHost host) {
        return false;
    }

    public void detachObserver() {
    }

    public void activeStateChanged(boolean newActive) {
        if (newActive == active) return;
        active = newActive;
        if (active && data.version > lastVersion) {
            lastVersion = data.version;
            observer.onValue(data.value);
        }
    }
}
