/*
 * Callback that receives a published value as a plain Object.
 */
package unnamed;

public interface ValueObserver {

    void onValue(final Object o);
}
