/* Stand-in for a piece of a library bundled into the app: a controller that runs its action while enabled. */
package unnamed;

public final class Controller {
    public final Runnable action;
    public boolean enabled = true;

    public Controller(Runnable action) {
        this.action = action;
    }

    public void execute() {
        if (enabled) action.run();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
