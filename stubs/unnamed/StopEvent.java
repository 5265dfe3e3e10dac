/* Stand-in for a piece of a library bundled into the app: the event of a task that reached its end. */
package unnamed;

public final class StopEvent {
    public static final StopEvent INSTANCE = new StopEvent();

    private StopEvent() {}
}
