/*
 * Receives broadcasts and picks its behaviour from the index it was built with. Index 1 treats the
 * payload as a HomeWidgetsPlugin and forwards a toggles-changed or placed-changed action to Dart
 * as a call with no arguments on that plugin's method channel. Any other index, or any other
 * action, ignores the broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

/** A broadcast receiver whose behaviour is chosen by index, like DispatchRunnable. */
public final class IndexedReceiver extends BroadcastReceiver {
    public final int index;
    public final Object payload;

    /**
     * The payload's type must match the index: under index 1 anything but a HomeWidgetsPlugin
     * fails the cast with a ClassCastException on the first broadcast.
     */
    public IndexedReceiver(int index, Object payload) {
        this.index = index;
        this.payload = payload;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (index) {
            case 1: {
                // HomeWidgetsPlugin: tells Dart that widget toggles or placements changed.
                MethodChannel channel = ((HomeWidgetsPlugin) payload).methodChannel;
                // The channel is read afresh at each broadcast, so one arriving while the plugin
                // has none is dropped.
                if (channel == null) return;
                if (HomeWidgetsPlugin.ACTION_TOGGLES_CHANGED.equals(intent.getAction())) {
                    channel.invokeMethod("togglesChanged", null);
                } else if (HomeWidgetsPlugin.ACTION_PLACED_CHANGED.equals(intent.getAction())) {
                    channel.invokeMethod("placedChanged", null);
                }
                break;
            }
            default:
                break;
        }
    }
}
