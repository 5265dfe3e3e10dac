/*
 * Handles stylus handwriting for one view. On API 33 and later the constructor turns off the
 * view's automatic handwriting, then registers itself on the host. After that, callers check
 * availability and start handwriting through the input method manager.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class StylusHandwritingHelper {
    public final InputMethodManager inputMethodManager;
    public final View view;

    public StylusHandwritingHelper(final View view, final InputMethodManager inputMethodManager, final HandwritingHost host) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        view.setAutoHandwritingEnabled(false);
      }
      this.view = view;
      this.inputMethodManager = inputMethodManager;
      host.handwritingHelper = this;
    }

    public final boolean isHandwritingEnabled() {
      // Unlike isStylusAvailable, this also needs API 34 or later, so on older releases it returns
      // false without asking the manager.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          && this.inputMethodManager.isStylusHandwritingAvailable();
    }

    public final boolean isStylusAvailable() {
      return this.inputMethodManager.isStylusHandwritingAvailable();
    }

    public final void startHandwriting() {
      this.inputMethodManager.startStylusHandwriting(this.view);
    }
}
