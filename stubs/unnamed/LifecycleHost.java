/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: an owner holding its own lifecycle registry. */
package unnamed;

public class LifecycleHost implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
