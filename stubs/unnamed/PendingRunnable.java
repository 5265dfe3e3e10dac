/* Stand-in for a piece of a library bundled into the app: a runnable waiting for its one run. */
package unnamed;

public final class PendingRunnable {
    /** Null once it has run. */
    public Runnable runnable;

    public PendingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
}
