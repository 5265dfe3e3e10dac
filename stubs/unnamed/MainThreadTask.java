/* Stand-in for a piece of a library bundled into the app: the checks a job waiter posts to the main thread. */
package unnamed;

import java.util.concurrent.Future;

/**
 * Kind 7 clears the waiting flag (a one-element boolean array) once the job is done or gone; any
 * other kind hands the exception to the waiter.
 */
public final class MainThreadTask implements Runnable {
    public final JobWaiter waiter;
    public final int kind;
    public final Object argument;

    public MainThreadTask(JobWaiter waiter, int kind, Object argument) {
        this.waiter = waiter;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                Future<?> job = waiter.job;
                if (job == null || job.isDone()) ((boolean[]) argument)[0] = false;
                break;
            }
            default:
                waiter.error = (Exception) argument;
        }
    }
}
