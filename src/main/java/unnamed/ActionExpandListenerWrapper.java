/*
 * Adapts an expand/collapse listener so that it receives menu items passed through the wrapper's
 * wrapMenuItem instead of the raw platform item. Each callback returns the delegate's boolean
 * result unchanged, so the delegate alone decides whether the expand or collapse goes ahead.
 */
package unnamed;

import android.view.MenuItem;

public final class ActionExpandListenerWrapper implements MenuItem.OnActionExpandListener {
    public final MenuItem.OnActionExpandListener delegate;
    public final MenuItemWrapper menuItemWrapper;

    public ActionExpandListenerWrapper(MenuItemWrapper wrapper, MenuItem.OnActionExpandListener onActionExpandListener) {
        this.menuItemWrapper = wrapper;
        this.delegate = onActionExpandListener;
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionCollapse(MenuItem item) {
        return this.delegate.onMenuItemActionCollapse(this.menuItemWrapper.wrapMenuItem(item));
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionExpand(MenuItem item) {
        return this.delegate.onMenuItemActionExpand(this.menuItemWrapper.wrapMenuItem(item));
    }
}
