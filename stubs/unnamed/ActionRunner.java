/* Stand-in for a piece of a library bundled into the app: an action a posted task runs. */
package unnamed;

public interface ActionRunner {
    void execute();
}
