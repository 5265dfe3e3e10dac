/* Stand-in for a piece of a library bundled into the app: where a task sends its events. */
package unnamed;

public interface Emitter {
    void emit(Object sender, Object event);
}
