/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: observable data that hands its value to active observers. */
package unnamed;

import android.os.Looper;

import java.util.LinkedHashMap;

public class ObservableData {
    /** The wrapper of each observer. */
    public final LinkedHashMap<ValueObserver, ValueObserverWrapper> observers = new LinkedHashMap<>();
    public Object value;
    /** Counts the values set; -1 while none is. */
    public int version = -1;

    public static void assertMainThread(String methodName) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background thread");
        }
    }
}
