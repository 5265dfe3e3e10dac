/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: an observer of lifecycle events. */
package unnamed;

public interface LifecycleStateObserver {
    void onStateChanged(LifecycleOwner source, LifecycleEvent event);
}
