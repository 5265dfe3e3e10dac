/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the presenter's callback a menu popup is given. */
package unnamed;

public interface PopupCallback {
}
