/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a menu, open until closed. */
package unnamed;

public class MenuModel {
    public boolean closed;

    /** Closes this menu; with closeAll, also the menus it was opened from. */
    public void close(boolean closeAll) {
        closed = true;
    }
}
