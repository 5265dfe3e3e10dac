/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: sends an activity's lifecycle events from the platform callbacks (API 29 and up). */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** Events going up are sent after the activity's own callback, events going down before it. */
public final class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {

    public static void register(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_START);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_PAUSE);
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_STOP);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        LifecycleHelper.dispatchLifecycleEvent(activity, LifecycleEvent.ON_DESTROY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
