/*
 * Keeps up to MAX location reminders as a JSON array in private shared preferences and registers
 * each one as a LocationManager proximity alert whose PendingIntent targets GeofenceReceiver.
 * replace cancels the alerts of the previously stored list, then filters, saves and registers the
 * new one; reregister repeats registration from storage. When the receiver reports a transition,
 * fired looks up the stored fence and checks its direction and a per-id quiet period kept in the
 * same preferences. It then posts a reminder notification that opens the app at the fence's route.
 */
package ir.seltalix.app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import ir.seltalix.app.MainActivity;
import ir.seltalix.app.NotificationTypography;
import ir.seltalix.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.ranges.RangesKt;

/**
 * Stores location reminders and registers them as proximity alerts.
 */
public final class Geofences {
    public static final Geofences INSTANCE = new Geofences();

    public static final String ACTION = "ir.seltalix.app.device.GEOFENCE";
    public static final String EXTRA_ID = "id";
    public static final String CHANNEL_ID = "seltalix_location_reminders";
    /**
     * Only the first 60 input entries are examined by replace, and invalid ones among them are not
     * made up for by later entries.
     */
    public static final int MAX = 60;

    private static final String PREFS = "seltalix_geofences";
    private static final String KEY_FENCES = "fences";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, meaning one notification per fence every 30 minutes at most.
     */
    private static final long QUIET_MS = 30 * 60 * 1000L;

    private Geofences() {
    }

    /**
     * Either fine or coarse location is enough.
     */
    private boolean hasPermission(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The data URI carries the id, so each fence gets a distinct PendingIntent, and hashCode
     * collisions in the request code cannot merge two fences. With create false, FLAG_NO_CREATE
     * returns null when no matching intent exists, which lets replace find old registrations
     * without making new ones. On S and later it is mutable so the system can fill in the
     * proximity extra the receiver reads.
     */
    private PendingIntent intent(Context context, String id, boolean create) {
        Intent intent = new Intent(context, GeofenceReceiver.class)
            .setAction(ACTION)
            .putExtra(EXTRA_ID, id)
            .setData(Uri.parse("seltalix-geofence://" + id));
        int flags = (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, flags);
    }

    private void notify(Context context, JSONObject fence) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The channel is created only once; later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.loc_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(context.getString(R.string.loc_channel_desc));
            manager.createNotificationChannel(channel);
        }

        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("ir.seltalix.app.widgets.LAUNCH", "route")
            .putExtra("ir.seltalix.app.widgets.ROUTE", fence.optString("route", "/today"));
        // Prefers a stored "nid", otherwise the hash of the id string. The same number is used as
        // the request code and notification id, so a repeat firing for a fence replaces its
        // earlier notification.
        int id = fence.optInt("nid", fence.optString("id").hashCode());
        PendingIntent content = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_place)
            .setColor(context.getColor(R.color.brand_primary))
            .setContentTitle(fence.optString("title"))
            .setContentText(fence.optString("body"))
            .setStyle(new Notification.BigTextStyle().bigText(fence.optString("body")))
            .setAutoCancel(true)
            .setContentIntent(content)
            .setCategory(Notification.CATEGORY_REMINDER);
        if (fence.optBoolean("private")) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        try {
            // A SecurityException from styling or posting drops this notification silently.
            Notification notification = NotificationTypography.INSTANCE.styled(context, builder.build());
            manager.notify(id, notification);
        } catch (SecurityException e) {
            // Posting may be refused without notification permission.
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int register(Context context, JSONArray fences) {
        // Returns 0 without location permission, but replace has already saved the list, so
        // reregister can register it later.
        if (!hasPermission(context)) return 0;
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        LocationManager locationManager = service instanceof LocationManager ? (LocationManager) service : null;
        if (locationManager == null) return 0;
        int registered = 0;
        for (int index = 0, size = fences.length(); index < size; ++index) {
            JSONObject fence = fences.optJSONObject(index);
            if (fence == null) continue;
            PendingIntent pending = intent(context, fence.optString("id"), true);
            if (pending == null) continue;
            try {
                // Radius defaults to 200 and is clamped to 100–5000, so 50 becomes 100 and 8000
                // becomes 5000. An expiration of -1 means the alert does not expire.
                locationManager.addProximityAlert(
                    fence.optDouble("lat"),
                    fence.optDouble("lng"),
                    RangesKt.coerceIn((float) fence.optDouble("radius", 200), 100f, 5000f),
                    -1L,
                    pending
                );
                registered += 1;
            } catch (SecurityException | IllegalArgumentException ignored) {
                // A row that cannot be registered is skipped.
            }
        }
        return registered;
    }

    /**
     * Counts stored fences, not registered alerts.
     */
    public int count(Context context) {
        return stored(context).length();
    }

    /**
     * Returns the first stored fence with an equal id, or null when none matches.
     */
    public JSONObject find(Context context, String id) {
        JSONArray fences = stored(context);
        for (int index = 0, size = fences.length(); index < size; ++index) {
            JSONObject fence = fences.optJSONObject(index);
            if (fence != null && fence.optString("id").equals(id)) return fence;
        }
        return null;
    }

    public void fired(Context context, String id, boolean entering) {
        JSONObject fence = find(context, id);
        if (fence == null) return;
        // The expected direction is entering unless the transition is "leave"; a missing
        // transition counts as "enter". Example: a "leave" fence receiving entering=true does not
        // match and returns.
        if (!"leave".equals(fence.optString("transition", "enter")) != entering) return;
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // With no stored timestamp the default 0 always passes. The time is saved before posting,
        // so a refused post still starts the quiet period.
        if (now - prefs.getLong("last." + id, 0L) < QUIET_MS) return;
        prefs.edit().putLong("last." + id, now).apply();
        notify(context, fence);
    }

    public int replace(Context context, JSONArray fences) {
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        LocationManager locationManager = service instanceof LocationManager ? (LocationManager) service : null;
        JSONArray existing = stored(context);
        // Only alerts whose PendingIntent still exists are removed. Cancelling them afterwards
        // makes later FLAG_NO_CREATE lookups for those ids return null.
        for (int index = 0, size = existing.length(); index < size; ++index) {
            JSONObject fence = existing.optJSONObject(index);
            if (fence == null) continue;
            String id = fence.optString("id");
            if (id == null) continue;
            PendingIntent pending = intent(context, id, false);
            if (pending == null) continue;
            try {
                if (locationManager != null) locationManager.removeProximityAlert(pending);
            } catch (Exception ignored) {
            }
            pending.cancel();
        }

        JSONArray stored = new JSONArray();
        for (int index = 0, size = Math.min(fences.length(), MAX); index < size; ++index) {
            JSONObject fence = fences.optJSONObject(index);
            // Entries need lat, lng and a non-empty id. All others are dropped without counting
            // toward a replacement.
            if (fence == null || !fence.has("lat") || !fence.has("lng")) continue;
            String id = fence.optString("id");
            if (id.length() != 0) stored.put(fence);
        }

        // Saved before registering, so the stored list survives a registration count of 0. The
        // return value can be lower than count.
        prefs(context).edit().putString(KEY_FENCES, stored.toString()).apply();
        return register(context, stored);
    }

    public int reregister(Context context) {
        return register(context, stored(context));
    }

    /**
     * Missing or unparsable stored text yields an empty array instead of an error.
     */
    public JSONArray stored(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_FENCES, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }
}
