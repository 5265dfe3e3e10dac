/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a menu popup, which tells its callback about its menu. */
package unnamed;

public class PopupMenuView {
    public PopupCallback callback;

    public void setCallback(PopupCallback callback) {
        this.callback = callback;
    }
}
