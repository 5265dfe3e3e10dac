/*
 * Accepts only geofence-action broadcasts and passes the fence id and the entering flag to
 * Geofences.fired, which decides whether to notify.
 */
package ir.seltalix.app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/** Receives geofence transitions from the local `LocationManager`. */
public final class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Geofences.ACTION.equals(intent.getAction())) {
            String id = intent.getStringExtra(Geofences.EXTRA_ID);
            // Both extras must be present. Without the proximity extra, the default of true would
            // pass as a real entry.
            if (id != null && intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
                Geofences.INSTANCE.fired(context, id, intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
            }
        }
    }
}
