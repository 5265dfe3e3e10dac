/*
 * Shows the overflow presenter's popup menus in one of two forms. Kind 0 is a submenu popup,
 * anchored to the overflow or menu view unless the item's flag 32 is set. Kind 1 is the overflow
 * menu itself, dropped at the end edge. Both forms use the presenter's popup callback, and
 * onDismiss clears the presenter field that matches the kind.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public final class OverflowPopup extends PopupHelper {
    public final int popupKind;
    public final OverflowPresenter presenter;

    public OverflowPopup(OverflowPresenter presenter, Context context, SubMenuModel subMenu, View view) {
        super(context, subMenu, view, false, 2130968606, 0);
        this.popupKind = 0;
        this.presenter = presenter;
        // When bit 32 is set, the anchor passed to the constructor stays. Otherwise the overflow
        // view is used, or menuView when there is no overflow view.
        if ((subMenu.item.flags & 32) != 32) {
            View overflowView = presenter.overflowView;
            this.anchorView = overflowView == null ? presenter.menuView : overflowView;
        }
        this.presenterCallback = presenter.popupCallback;
        PopupMenuView popup = this.popup;
        if (popup != null) {
            popup.setCallback(this.presenterCallback);
        }
    }

    public OverflowPopup(OverflowPresenter presenter, Context context, MenuModel menu, View view) {
        super(context, menu, view, true, 2130968606, 0);
        this.popupKind = 1;
        this.presenter = presenter;
        this.dropDownGravity = Gravity.END;
        this.presenterCallback = presenter.popupCallback;
        PopupMenuView popup = this.popup;
        if (popup != null) {
            popup.setCallback(this.presenterCallback);
        }
    }

    @Override
    public final void onDismiss() {
        MenuModel menu;
        switch (this.popupKind) {
            case 0:
                this.presenter.actionButtonPopup = null;
                super.onDismiss();
                return;
            default:
                // Dismissing the overflow form also closes the presenter's whole menu, when there
                // is one, before the field is cleared.
                menu = this.presenter.menu;
                if (menu != null) {
                    menu.close(true);
                }
                this.presenter.overflowPopup = null;
                super.onDismiss();
                return;
        }
    }
}
