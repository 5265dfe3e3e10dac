/* Stand-in for a piece of a library bundled into the app: a task handed to an executor. */
package unnamed;

public final class TaskRunner {
    public final Runnable task;

    public TaskRunner(Runnable task) {
        this.task = task;
    }

    /** Runs the runner's task on the calling thread. */
    public static void execute(TaskRunner runner) {
        runner.task.run();
    }
}
