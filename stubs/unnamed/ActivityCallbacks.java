/* Stand-in for a piece of the AndroidX core library bundled into the app: follows the activity being recreated. */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Notes whether the activity being recreated has started again or been destroyed. */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /** The token of the activity being recreated, set on the main thread. */
    public Object currentlyRecreatingToken;
    public Activity activity;
    public boolean started;
    public boolean destroyed;

    public ActivityCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.activity == activity) started = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
