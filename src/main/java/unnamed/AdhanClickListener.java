/*
 * Sends a view click to one of three static handlers on the adhan activity, chosen by the index
 * fixed at construction.
 */
package unnamed;

import android.view.View;

import ir.seltalix.app.prayer.AdhanPlayingActivity;

/**
 * Click listener that dispatches to one of the adhan activity's click handlers by index.
 */
public final class AdhanClickListener implements View.OnClickListener {
    public final int index;
    public final AdhanPlayingActivity activity;

    public AdhanClickListener(AdhanPlayingActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (index) {
            case 0: AdhanPlayingActivity.stopClick(activity, view); break;
            case 1: AdhanPlayingActivity.muteClick(activity, view); break;
            // Any index other than 0 or 1, such as 2 or -1, falls through to the open-app handler.
            default: AdhanPlayingActivity.openAppClick(activity, view); break;
        }
    }
}
