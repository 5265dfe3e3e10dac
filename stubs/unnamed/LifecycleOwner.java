/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: something with a lifecycle. */
package unnamed;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
