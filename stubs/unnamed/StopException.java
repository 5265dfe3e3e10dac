/* Stand-in for a piece of a library bundled into the app: thrown when a task's source has ended. */
package unnamed;

public final class StopException extends Exception {
    public StopException() {
        super("The source has ended");
    }
}
