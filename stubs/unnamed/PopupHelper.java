/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the helper that shows a menu in a popup at an anchor. */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class PopupHelper implements PopupWindow.OnDismissListener {
    public final Context context;
    public final MenuModel menu;
    public View anchorView;
    public final boolean overflowOnly;
    public final int popupStyleAttr;
    public final int popupStyleRes;
    public int dropDownGravity = Gravity.START;
    public PopupCallback presenterCallback;
    /** The popup while it is showing; null otherwise. */
    public PopupMenuView popup;

    public PopupHelper(Context context, MenuModel menu, View anchorView, boolean overflowOnly, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    /** The popup went away. */
    @Override
    public void onDismiss() {
        popup = null;
    }
}
