package ir.seltalix.app.ongoing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes ongoing notifications: a single kind on a tick, otherwise all of them.
 */
public final class OngoingReceiver extends BroadcastReceiver {
    /**
     * The receiver returns at once; the refresh runs on a background thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh runs on its own thread; the pending result keeps the broadcast alive until it is done.
        final PendingResult result = goAsync();
        new Thread(() -> runOnReceive(intent, context, result)).start();
    }

    /**
     * A tick that carries a kind refreshes only that kind. Every other case refreshes all kinds.
     */
    private static void runOnReceive(final Intent intent, final Context context, final BroadcastReceiver.PendingResult result) {
        try {
            final String kind = intent.getStringExtra(OngoingNotifications.EXTRA_KIND);
            if (OngoingNotifications.ACTION_TICK.equals(intent.getAction()) && kind != null) {
                OngoingNotifications.INSTANCE.refresh(context, kind);
            } else {
                // Any other broadcast, or a tick without a kind, rebuilds every ongoing notification.
                OngoingNotifications.INSTANCE.refreshAll(context);
            }
        } finally {
            // This is in finally so the pending broadcast is released even when a refresh throws.
            result.finish();
        }
    }
}
