/*
 * Forwards touch drags from a spinner to its dropdown. When forwarding starts, the spinner's popup
 * is shown with the spinner's text direction and alignment if it isn't already showing. The
 * dropdown list is the popup that receives the forwarded events.
 */
package unnamed;

public final class PopupTextViewListener extends TouchForwarder{
    public final PopupSpinner spinner;
    public final DropdownList dropDown;
    public PopupTextViewListener(final PopupSpinner spinner, final PopupSpinner view, final DropdownList dropDown) {
      super(view);
      this.spinner = spinner;
      this.dropDown = dropDown;
    }

    @Override
    public final boolean startForwarding() {
      final PopupSpinner spinner = this.spinner;
      if (!spinner.getInternalPopup().isShowing()) {
        spinner.popup.show(spinner.getTextDirection(), spinner.getTextAlignment());
      }
      return true;
    }

    @Override
    public final ShowablePopup getPopup() {
      return this.dropDown;
    }
}
