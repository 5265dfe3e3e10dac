/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a sub-menu, opened from an item of its parent menu. */
package unnamed;

public final class SubMenuModel extends MenuModel {
    public final MenuModel parent;
    public final Item item;

    public SubMenuModel(MenuModel parent, Item item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public void close(boolean closeAll) {
        super.close(closeAll);
        if (closeAll) parent.close(true);
    }

    /** The item the sub-menu opens from; flag 32 marks an item shown as an action. */
    public static final class Item {
        public int flags;
    }
}
