/*
 * Ties a value observer to a lifecycle host. The observer counts as active only while the host's
 * state is STARTED or later. When the host reaches DESTROYED, it removes itself from the
 * registry's observer map, detaches from the host's lifecycle registry and goes inactive.
 */
package unnamed;

public final class LifecycleBoundObserver extends ValueObserverWrapper implements LifecycleStateObserver {
    public final LifecycleHost owner;
    public final ObservableData registry;

    public LifecycleBoundObserver(ObservableData registry, LifecycleHost owner, ValueObserver observer) {
        super(registry, observer);
        this.registry = registry;
        this.owner = owner;
    }

    @Override
    public final void detachObserver() {
        this.owner.lifecycleRegistry.removeObserver(this);
    }

    @Override
    public final boolean isAttachedTo(LifecycleHost host) {
        return this.owner == host;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, LifecycleEvent event) {
        LifecycleState state = this.owner.lifecycleRegistry.state;
        // On DESTROYED the entry is looked up by its wrapped observer, so the registry drops it
        // before it is detached and deactivated.
        if (state == LifecycleState.DESTROYED) {
            ObservableData.assertMainThread("removeObserver");
            ValueObserverWrapper removed = this.registry.observers.remove(this.observer);
            if (removed != null) {
                removed.detachObserver();
                removed.activeStateChanged(false);
                return;
            }
        } else {
            // Repeat until the state no longer changes while the observer is being updated.
            LifecycleState previous = null;
            // If activeStateChanged moves the lifecycle again, for example from STARTED to
            // CREATED, the loop reads the state again and updates until it stops changing.
            while (previous != state) {
                previous = state;
                activeStateChanged(shouldBeActive());
                state = this.owner.lifecycleRegistry.state;
            }
        }
    }

    @Override
    public final boolean shouldBeActive() {
        return this.owner.lifecycleRegistry.state.compareTo(LifecycleState.STARTED) >= 0;
    }
}
