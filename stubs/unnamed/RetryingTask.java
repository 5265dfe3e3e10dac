/* Stand-in for a piece of a library bundled into the app: a task that pumps its source into its target a chunk per run on a handler. */
package unnamed;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Each run copies one chunk and posts the next run; the end of the source stops it. */
public final class RetryingTask {
    public final Emitter emitter;
    public final Handler handler;
    public final Runnable retryRunnable = new DispatchRunnable(10, this);
    /** Set once the stop has been reported. */
    public final Flag flag = new Flag();
    public boolean cancelled;
    public boolean failed;
    public InputStream source;
    public OutputStream target;

    public RetryingTask(Handler handler, Emitter emitter, InputStream source, OutputStream target) {
        this.handler = handler;
        this.emitter = emitter;
        this.source = source;
        this.target = target;
    }

    /** Copies one chunk; throws StopException at the end of the source. */
    public static void process(InputStream source, OutputStream target) throws IOException, StopException {
        byte[] chunk = new byte[8192];
        int n = source.read(chunk);
        if (n < 0) throw new StopException();
        target.write(chunk, 0, n);
    }

    public void scheduleNext() {
        handler.post(retryRunnable);
    }

    /** Closes the source and the target and lets go of them. */
    public void cleanup() {
        try {
            if (source != null) source.close();
            if (target != null) target.close();
        } catch (IOException ignored) {
            // nothing more can be done with a stream that fails to close
        }
        source = null;
        target = null;
    }
}
