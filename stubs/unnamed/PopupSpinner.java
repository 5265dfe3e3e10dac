/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a spinner that shows its choices in its own popup. */
package unnamed;

import android.content.Context;
import android.widget.Spinner;

public class PopupSpinner extends Spinner {
    public SpinnerPopup popup;

    public PopupSpinner(Context context) {
        super(context, Spinner.MODE_DROPDOWN);
    }

    public SpinnerPopup getInternalPopup() {
        return popup;
    }

    /** The popup a spinner shows its choices in. */
    public interface SpinnerPopup {
        boolean isShowing();

        void show(int textDirection, int textAlignment);
    }
}
