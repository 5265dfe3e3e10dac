/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: the lifecycle's states, in order. */
package unnamed;

public enum LifecycleState {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
