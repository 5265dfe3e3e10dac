/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a popup list that can be showing. */
package unnamed;

public interface ShowablePopup {
    boolean isShowing();
}
