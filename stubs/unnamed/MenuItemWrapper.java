/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the menu wrapper that hands out one wrapper per platform menu item. */
package unnamed;

import android.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;

public class MenuItemWrapper {
    /** The wrapper made for each platform item, so an item is wrapped once. */
    public final IdentityHashMap<MenuItem, MenuItem> wrappers = new IdentityHashMap<>();

    /** The wrapper of a platform item: a MenuItem that forwards every call to it. */
    public MenuItem wrapMenuItem(MenuItem item) {
        if (item == null) return null;
        MenuItem wrapper = wrappers.get(item);
        if (wrapper == null) {
            wrapper = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class}, (proxy, method, args) -> {
                try {
                    return method.invoke(item, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
            wrappers.put(item, wrapper);
        }
        return wrapper;
    }
}
