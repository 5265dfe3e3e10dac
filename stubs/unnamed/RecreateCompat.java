/* Stand-in for a piece of the AndroidX core library bundled into the app: what recreating an activity below API 28 reflects on. */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Each member is null where this platform lacks what it reflects on. */
public final class RecreateCompat {
    private RecreateCompat() {}

    /** The main thread's handler. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** Reads an activity's token. */
    public static final Field tokenField = field(Activity.class, "mToken");
    /** Reads an activity's ActivityThread. */
    public static final Field mainThreadField = field(Activity.class, "mMainThread");
    /** ActivityThread's performStopActivity with three and with two parameters: relaunching needs one. */
    public static final Method performStopActivity3ParamsMethod = method("performStopActivity", android.os.IBinder.class, boolean.class, String.class);
    public static final Method performStopActivity2ParamsMethod = method("performStopActivity", android.os.IBinder.class, boolean.class);
    /** ActivityThread's requestRelaunchActivity, which API 26 and 27 relaunch through. */
    public static final Method requestRelaunchActivityMethod = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
            ? method("requestRelaunchActivity", android.os.IBinder.class, java.util.List.class, java.util.List.class,
                    int.class, boolean.class, android.content.res.Configuration.class,
                    android.content.res.Configuration.class, boolean.class, boolean.class)
            : null;

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
