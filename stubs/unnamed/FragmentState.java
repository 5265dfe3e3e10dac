/* Stand-in for a piece of the AndroidX fragment library bundled into the app: a fragment's saved state waiting to be restored. */
package unnamed;

import android.os.Bundle;

public final class FragmentState {
    public final SavedStateController savedStateRegistry = new SavedStateController();
    /** The state to restore; null once restored. */
    public Bundle pendingState;

    public FragmentState(Bundle pendingState) {
        this.pendingState = pendingState;
    }

    public static final class SavedStateController {
        public final SavedStateRegistry registry = new SavedStateRegistry();
    }

    /** Keeps the state it was restored with; a registry is restored once. */
    public static final class SavedStateRegistry {
        public boolean restored;
        public Bundle restoredState;

        public void restoreState(Bundle state) {
            if (restored) throw new IllegalStateException("SavedStateRegistry was already restored.");
            restoredState = state;
            restored = true;
        }
    }
}
