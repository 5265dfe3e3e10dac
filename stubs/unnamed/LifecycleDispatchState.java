/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: the process-wide lifecycle and its counters. */
package unnamed;

/** Counts the resumed and started activities; a posted task sends ON_PAUSE and ON_STOP when they reach zero. */
public final class LifecycleDispatchState implements LifecycleOwner {
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    /** Activities resumed. */
    public int resumedCount;
    /** Activities started. */
    public int startedCount;
    /** ON_PAUSE was sent. */
    public boolean paused = true;
    /** ON_STOP was sent. */
    public boolean stopped = true;

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
