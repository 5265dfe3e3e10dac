/*
 * Two static helpers link a plain Activity to lifecycle tracking. One forwards an event to the
 * activity's LifecycleRegistry when it has one; the other installs a single tagged ReportFragment,
 * also registering the activity with ActivityTracker on API 29 and above.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

public abstract class LifecycleHelper {
    public static void dispatchLifecycleEvent(Activity activity, LifecycleEvent lifecycleEvent) {
        // A null event throws NullPointerException here, even for activities that would be
        // skipped.
        lifecycleEvent.getClass();
        // Activities that are not LifecycleOwners, or whose lifecycle is not a LifecycleRegistry,
        // are ignored without error.
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(lifecycleEvent);
            }
        }
    }

    public static void installLifecycleFragment(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityTracker.register(activity);
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup keeps at most one ReportFragment per activity. executePendingTransactions
        // applies the add at once, so an immediate second call finds it and adds nothing.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            fragmentManager.executePendingTransactions();
        }
    }
}
