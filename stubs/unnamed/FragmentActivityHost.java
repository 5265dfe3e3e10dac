/* Stand-in for a piece of the AndroidX fragment library bundled into the app: the activity that hosts fragments. */
package unnamed;

import android.app.Activity;

public class FragmentActivityHost extends Activity {
    public final FragmentController mFragments = new FragmentController();

    /** The fragments' state as the host last saved it. */
    public static final class FragmentController {
        /** True from a state save until the state changes again. */
        public boolean stateSaved;

        public void noteStateNotSaved() {
            stateSaved = false;
        }
    }
}
