/* Stand-in for a piece of a library bundled into the app: waits for a background job to finish. */
package unnamed;

import java.util.concurrent.Future;

public final class JobWaiter {
    /** The job waited for; null once the wait is over. */
    public volatile Future<?> job;
    /** What ended the wait with an error (the timeout or an interruption). */
    public Exception error;

    public JobWaiter(Future<?> job) {
        this.job = job;
    }
}
