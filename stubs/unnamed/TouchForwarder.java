/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: forwards a view's touches to a popup it opens. */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** A press asks to start forwarding; the gesture is then taken while the popup shows. */
public abstract class TouchForwarder implements View.OnTouchListener {
    public final View src;
    public boolean forwarding;

    public TouchForwarder(View src) {
        this.src = src;
    }

    public abstract ShowablePopup getPopup();

    /** Opens the popup; true when touches should go to it. */
    public abstract boolean startForwarding();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) forwarding = startForwarding();
        boolean taken = forwarding && getPopup().isShowing();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwarding = false;
        return taken;
    }
}
