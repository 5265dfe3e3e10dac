/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: the headless fragment that reports its activity's lifecycle. */
package unnamed;

import android.os.Build;
import android.os.Bundle;

/** Below API 29 it sends the activity's events; from 29 ActivityTracker does. */
public final class ReportFragment extends android.app.Fragment {

    private void dispatch(LifecycleEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LifecycleHelper.dispatchLifecycleEvent(getActivity(), event);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatch(LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatch(LifecycleEvent.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatch(LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(LifecycleEvent.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(LifecycleEvent.ON_STOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(LifecycleEvent.ON_DESTROY);
    }
}
