package ir.seltalix.app.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws every widget whenever it receives a broadcast.
 */
public final class WidgetUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent is never read. Any broadcast causes the same full redraw.
        HomeWidgets.INSTANCE.updateAll(context);
    }
}
