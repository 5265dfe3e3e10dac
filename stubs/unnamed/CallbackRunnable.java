/* Stand-in for a piece of the AndroidX core library bundled into the app: the steps recreating an activity posts to the main thread. */
package unnamed;

import android.app.Application;

/**
 * Kind 1 gives the callbacks (first) the token (second) of the activity being recreated; kind 2
 * unregisters the callbacks (second) from the application (first).
 */
public final class CallbackRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;
    /** Set once the step has run. */
    public boolean done;

    public CallbackRunnable(Object first, Object second, int kind, boolean done) {
        this.first = first;
        this.second = second;
        this.kind = kind;
        this.done = done;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((ActivityCallbacks) first).currentlyRecreatingToken = second;
                break;
            default:
                ((Application) first).unregisterActivityLifecycleCallbacks((ActivityCallbacks) second);
        }
        done = true;
    }
}
