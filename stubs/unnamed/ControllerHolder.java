/* Stand-in for a piece of a library bundled into the app: holds a controller a posted task runs. */
package unnamed;

public final class ControllerHolder {
    public final Controller controller;

    public ControllerHolder(Controller controller) {
        this.controller = controller;
    }
}
