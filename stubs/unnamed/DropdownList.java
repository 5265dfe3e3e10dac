/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: a spinner's drop-down list of choices. */
package unnamed;

import android.content.Context;
import android.widget.ListPopupWindow;

public class DropdownList extends ListPopupWindow implements ShowablePopup, PopupSpinner.SpinnerPopup {

    public DropdownList(Context context, PopupSpinner spinner) {
        super(context);
        setAnchorView(spinner);
        setModal(true);
    }

    /** Shows the list under its spinner, its text laid out as the spinner's. */
    @Override
    public void show(int textDirection, int textAlignment) {
        show();
        getListView().setTextDirection(textDirection);
        getListView().setTextAlignment(textAlignment);
    }
}
