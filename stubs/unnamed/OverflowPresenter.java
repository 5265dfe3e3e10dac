/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the action-menu presenter and the popups it shows. */
package unnamed;

import android.view.View;

public class OverflowPresenter {
    public MenuModel menu;
    public View menuView;
    /** The overflow button; null when the menu has none. */
    public View overflowView;
    public PopupCallback popupCallback;
    /** The sub-menu popup showing, if any. */
    public OverflowPopup actionButtonPopup;
    /** The overflow popup showing, if any. */
    public OverflowPopup overflowPopup;
}
