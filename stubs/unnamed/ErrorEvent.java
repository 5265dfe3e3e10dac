/* Stand-in for a piece of a library bundled into the app: the event of a task that failed. */
package unnamed;

public final class ErrorEvent {
    public final Exception error;

    public ErrorEvent(Exception error) {
        this.error = error;
    }
}
