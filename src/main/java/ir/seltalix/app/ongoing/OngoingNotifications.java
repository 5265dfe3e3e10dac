/*
 * Keeps a plan of JSON post specs for each of three kinds ("prayer", "occasions", "date") in
 * shared preferences, sorted by their "at" start time, with an optional channel spec beside it.
 * sync stores a plan and calls refresh. refresh picks the latest post that has started, drops
 * earlier ones, and shows the chosen one through post. It then arms an alarm for the next post's
 * start, aimed at OngoingReceiver with the kind as an extra. post builds collapsed and expanded
 * custom views for the kind, creates a silent low-importance channel if needed, and notifies under
 * the post's "id". cancel undoes all of this for a kind: the notifications, the stored plan, the
 * channel spec and the alarm.
 */
package ir.seltalix.app.ongoing;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import ir.seltalix.app.MainActivity;
import ir.seltalix.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ongoing notifications for prayer times, occasions and the date. Each kind keeps a stored plan
 * of posts; the one due now is shown and an alarm is armed for the next.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class OngoingNotifications {
    private static final String TAG = "SeltalixOngoing";

    /**
     * One shared instance; all state lives in shared preferences, and store and posts synchronize
     * on this instance.
     */
    public static final OngoingNotifications INSTANCE = new OngoingNotifications();

    private OngoingNotifications() {
    }
    /**
     * Preferences file holding "posts.<kind>" as a JSON array string and "channel.<kind>" as a
     * JSON object string.
     */
    private static final String PREFS = "seltalix_ongoing";
    /**
     * The position of each kind fixes its alarm request code (prayer 2656, occasions 2657, date
     * 2658) and the order refreshAll walks them in.
     */
    private static final List<String> KINDS = Arrays.asList(
            "prayer",
            "occasions",
            "date"
    );

    /** Whether any of the kind's planned notifications is active; null when that can't be told. */
    public Boolean isShown(Context context, String kind) {
        // Ids of every planned post, future ones included; posts sharing an id collapse in the
        // set, and a post without "id" counts as 0.
        Set<Integer> ids = new HashSet<>();
        for (JSONObject post : posts(context, kind)) {
            ids.add(post.optInt("id"));
        }
        // An empty or unreadable plan answers false without asking the notification manager.
        if (ids.isEmpty()) {
            return false; // nothing planned
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return null; // no answer
        }
        try {
            // getActiveNotifications lists only this app's posted notifications, so a match on id
            // means one of the kind's posts is up; any exception from the manager gives null.
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (ids.contains(active.getId())) {
                    return true;
                }
            }
            return false;
        } catch (Exception error) {
            return null;
        }
    }

    /** Post, case by case — a failure is one family, never the whole schedule. */
    public void refreshAll(Context context) {
        // Each kind gets its own try, so an exception in one is logged and the others are still
        // refreshed.
        for (String kind : KINDS) {
            try {
                refresh(context, kind);
            } catch (Exception error) {
                Log.w(TAG, "refresh " + kind + " failed", error);
            }
        }
    }

    public List<String> getKinds() {
        // Returns the shared list itself, not a copy.
        return KINDS;
    }

    /**
     * Store the planned posts of a kind with its channel spec, then show the current one and arm
     * the alarm for the next.
     *
     * @return whether a notification was posted.
     */
    public boolean sync(
            Context context, String kind, List<? extends JSONObject> posts, JSONObject channel
    ) {
        // An empty plan clears the kind completely, so a stale stored plan cannot be shown again
        // by a later refresh.
        if (posts.isEmpty()) {
            cancel(context, kind);
            return false;
        }
        // store sorts the posts by "at"; passing a null channel keeps the previously stored
        // channel spec.
        store(context, kind, posts, channel);
        return refresh(context, kind);
    }

    /**
     * Drop a kind: take it out of the status bar and the alarm AND FORGET what we had planned.
     *
     * The plan has to die with it, or it comes back.
     */
    public void cancel(Context context, String kind) {
        // The ids must be read before store wipes the plan below; in the other order there would
        // be nothing left to cancel.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Set<Integer> ids = new HashSet<>();
        for (JSONObject post : posts(context, kind)) {
            ids.add(post.optInt("id"));
        }
        for (int id : ids) {
            if (manager != null) {
                manager.cancel(id);
            }
        }
        // An empty list makes store remove both the posts and the channel key.
        store(context, kind, Collections.emptyList(), null);
        AlarmManager alarms = alarmManager(context);
        if (alarms != null) {
            // Matches the armed alarm by request code, action and component; PendingIntent
            // matching ignores extras, so a fresh intent finds it.
            alarms.cancel(tickIntent(context, kind));
        }
    }

    // ---- alarms -----------------------------------------------------------------------------

    /** Show the post that should be showing RIGHT NOW, and arm a tick for the next. */
    public boolean refresh(Context context, String kind) {
        // Channels and Notification.Builder(context, channelId) need Android 8.0, so older systems
        // post nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        long now = System.currentTimeMillis();
        List<JSONObject> posts = posts(context, kind);
        if (posts.isEmpty()) {
            return false;
        }
        // Keeps the last post whose "at" has passed; since the plan is sorted, that is the latest
        // started one. Example: starts 100, 200, 300 at now 250 give index 1. If nothing has
        // started yet, index 0 stays, so the first post shows before its time; a missing "at"
        // reads as 0 and counts as started.
        int active = 0;
        for (int index = 0; index < posts.size(); index++) {
            if (posts.get(index).optLong("at") <= now) {
                active = index;
            }
        }
        JSONObject current = posts.get(active);
        long until = current.optLong("until", 0);
        // A view over posts, so current is remaining.get(0) and remaining.get(1) is the next post
        // to arm for.
        List<JSONObject> remaining = posts.subList(active, posts.size());

        // The kind is dropped only when its last post has an end ("until" of 0 means none) that
        // has passed; an ended post that still has a successor is posted again.
        if (until >= 1 && until <= now && remaining.size() == 1) {
            cancel(context, kind);
            return false;
        }
        // Posts already passed are dropped from the plan, and from the status bar unless the current
        // post shows under the same id. A null channel leaves the stored channel spec in place.
        if (active > 0) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (JSONObject passed : posts.subList(0, active)) {
                if (manager != null && passed.optInt("id") != current.optInt("id")) {
                    manager.cancel(passed.optInt("id"));
                }
            }
            // store copies the sublist into a new list before sorting, so the view is not changed
            // in place.
            store(context, kind, remaining, null);
        }
        // The post goes out before the alarm is set, and the alarm is armed whatever post returns.
        boolean posted = post(context, kind, current, now);
        // With only the current post left there is no next, and arm cancels any pending tick.
        JSONObject next = remaining.size() > 1 ? remaining.get(1) : null;
        arm(context, kind, next != null ? Long.valueOf(next.optLong("at")) : null);
        return posted;
    }

    private void arm(Context context, String kind, Long at) {
        AlarmManager manager = alarmManager(context);
        if (manager == null) {
            return;
        }
        // The same fixed request code each time, so this replaces or cancels the kind's single
        // pending tick.
        PendingIntent intent = tickIntent(context, kind);
        if (at == null) {
            manager.cancel(intent);
            return;
        }
        // Exact where allowed: prayer times are minutes.
        try {
            // From Android 12 exact alarms need the user's permission; without it an inexact alarm
            // that can still fire in Doze is used instead, possibly late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            }
        } catch (SecurityException denied) {
            // Denied: fall back to an inexact alarm, late rather than never.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
    }

    private PendingIntent tickIntent(Context context, String kind) {
        // FLAG_IMMUTABLE is required on newer Android versions, and FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing matching intent.
        return PendingIntent.getBroadcast(
                context,
                requestCode(kind),
                new Intent(context, OngoingReceiver.class)
                        .setAction(ACTION_TICK)
                        .putExtra(EXTRA_KIND, kind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static final String EXTRA_KIND = "kind";
    public static final String ACTION_TICK = "ir.seltalix.app.ongoing.TICK";

    private int requestCode(String kind) {
        // A FIXED code per kind: a re-sync REPLACES the pending alarm instead of stacking a second.
        int index = KINDS.indexOf(kind);
        // An unknown kind maps to index 0 and shares prayer's code 2656, so its alarm would
        // replace prayer's. Example: "date" gives 2656 + 2 = 2658.
        return 2656 + (index >= 0 ? index : 0);
    }

    private AlarmManager alarmManager(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    // ---- storage ----------------------------------------------------------------------------

    private synchronized void store(
            Context context, String kind, List<? extends JSONObject> posts, JSONObject channel
    ) {
        // apply updates the in-memory preferences at once and writes to disk later, so a posts
        // call right after already sees the new plan.
        SharedPreferences.Editor editor = prefs(context).edit();
        if (posts.isEmpty()) {
            editor.remove("posts." + kind).remove("channel." + kind);
        } else {
            JSONArray array = new JSONArray();
            // Sorted by start time, so refresh can find the one showing now.
            List<JSONObject> ordered = new ArrayList<>(posts);
            // Collections.sort is stable, so posts with equal "at" keep their given order; posts
            // without "at" sort first as 0.
            Collections.sort(ordered, (left, right) ->
                    Long.compare(left.optLong("at"), right.optLong("at"))
            );
            for (JSONObject post : ordered) {
                array.put(post);
            }
            editor.putString("posts." + kind, array.toString());
            if (channel != null) {
                editor.putString("channel." + kind, channel.toString());
            }
        }
        editor.apply();
    }

    /**
     * Parses a fresh list on every call; callers may change it without touching what is stored.
     */
    private synchronized List<JSONObject> posts(Context context, String kind) {
        String stored = prefs(context).getString("posts." + kind, null);
        if (stored == null) {
            return Collections.emptyList();
        }
        try {
            JSONArray array = new JSONArray(stored);
            List<JSONObject> posts = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                posts.add(array.getJSONObject(index));
            }
            return posts;
        } catch (Exception error) {
            // Logged, so an unreadable plan doesn't go unnoticed.
            Log.w(TAG, "stored " + kind + " unreadable", error);
            // The unreadable string stays stored, so every later refresh of this kind finds an
            // empty plan until a sync or cancel replaces it.
            return Collections.emptyList();
        }
    }

    private JSONObject channel(Context context, String kind) {
        try {
            String stored = prefs(context).getString("channel." + kind, null);
            // A missing or unparsable spec yields an empty object, so ensureChannel falls back to
            // its defaults.
            return new JSONObject(stored != null ? stored : "{}");
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String ensureChannel(Context context, String kind) {
        JSONObject spec = channel(context, kind);
        String id = spec.optString("id");
        if (id.isEmpty()) {
            // Default id when the spec names none, e.g. "ongoing_date.v1" for the date kind.
            id = "ongoing_" + kind + ".v1";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created only if absent: a changed name or description under an existing
        // id is never applied, so changing them needs a new id.
        if (manager != null && manager.getNotificationChannel(id) == null) {
            String name = spec.optString("name");
            // Low importance with sound, vibration and badge turned off keeps these ongoing posts
            // quiet.
            NotificationChannel channel = new NotificationChannel(
                    id,
                    name.isEmpty() ? kind : name,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(spec.optString("desc"));
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        return id;
    }

    // ---- rendering --------------------------------------------------------------------------

    private boolean post(Context context, String kind, JSONObject spec, long now) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return false;
        }
        // A hidden post is cancelled under its id and counts as not posted; refresh still arms the
        // alarm for the next post.
        if (spec.optBoolean("hidden")) {
            manager.cancel(spec.optInt("id"));
            return false;
        }
        // On Android 8.0 and later a notification needs an existing channel, so this runs before
        // the builder.
        String channelId = ensureChannel(context, kind);

        Pair<RemoteViews, RemoteViews> views;
        // Any kind other than "prayer" and "occasions" gets the date layout; the pair holds the
        // collapsed and expanded views.
        switch (kind) {
            case "prayer":
                views = new Pair<>(
                        prayerViews(context, spec, false),
                        prayerViews(context, spec, true)
                );
                break;
            case "occasions":
                views = new Pair<>(
                        occasionViews(context, spec, false),
                        occasionViews(context, spec, true)
                );
                break;
            default:
                views = new Pair<>(
                        dateViews(context, spec, false),
                        dateViews(context, spec, true)
                );
        }

        // An empty text becomes null so no blank content line is set; an empty route opens
        // "/today".
        String text = spec.optString("text");
        String route = spec.optString("route");
        // The resource icon is set first so the date kind still has one when its bitmap cannot be
        // drawn.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(smallIcon(context, spec.optString("icon")))
                .setContentTitle(spec.optString("title"))
                .setContentText(text.isEmpty() ? null : text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(context.getColor(R.color.brand_primary))
                .setContentIntent(openApp(
                        context,
                        route.isEmpty() ? "/today" : route
                ))
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(views.first)
                .setCustomBigContentView(views.second)
                // One group per kind.
                .setGroup("seltalix_ongoing_" + kind);

        if (kind.equals("date")) {
            // The day number as the small icon, when it can be drawn.
            Icon small = DayIcon.INSTANCE.small(
                    context,
                    spec.optString("day")
            );
            if (small != null) {
                builder.setSmallIcon(small);
            }
        }

        String sub = spec.optString("sub");
        if (sub.length() > 0) {
            builder.setSubText(sub);
        }
        // An end in the future makes the system remove the notification by itself; e.g. until =
        // now + 90000 gives a 90-second timeout. An end at or before now sets none.
        long until = spec.optLong("until", 0);
        if (until > now) {
            builder.setTimeoutAfter(until - now);
        }
        try {
            // Notifying under the same id replaces the earlier post in place, and setOnlyAlertOnce
            // keeps those updates silent.
            manager.notify(spec.optInt("id"), builder.build());
            return true;
        } catch (Exception error) {
            Log.w(TAG, "post " + kind + " failed", error);
            return false;
        }
    }

    /** The named drawable, or the prayer icon when the name is empty or unknown. */
    private int smallIcon(Context context, String name) {
        if (name.length() > 0) {
            // Resolved by name at run time; 0 means no drawable of that name exists in this
            // package.
            int identifier = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (identifier != 0) {
                return identifier;
            }
        }
        return R.drawable.ic_stat_prayer;
    }

    /** Opens the app at the given in-app route; one request code per route. */
    private PendingIntent openApp(Context context, String route) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("seltalix://app" + route))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                route.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** The date row: day badge, title and subtitle; the small form keeps the subtitle to one line. */
    private RemoteViews dateViews(Context context, JSONObject spec, boolean big) {
        boolean rtl = spec.optBoolean("rtl");
        // One of four layouts, chosen by expanded or collapsed form and by the "rtl" flag.
        int layout = big
                ? (rtl ? R.layout.n_date_big_rtl : R.layout.n_date_big_ltr)
                : (rtl ? R.layout.n_date_small_rtl : R.layout.n_date_small_ltr);
        String packageName = context.getPackageName();
        RemoteViews views = new RemoteViews(packageName, layout);
        views.setTextViewText(R.id.n_day, spec.optString("day"));
        // setInt calls setBackgroundResource on the badge view when the view is shown.
        if (spec.optBoolean("off")) {
            // Holiday badge.
            views.setInt(R.id.n_day, "setBackgroundResource", R.drawable.n_badge_off);
        }
        views.setTextViewText(R.id.n_title, spec.optString("title"));
        views.setTextViewText(R.id.n_subtitle, spec.optString("subtitle"));
        views.setViewVisibility(
                R.id.n_subtitle,
                spec.optString("subtitle").isEmpty() ? View.GONE : View.VISIBLE
        );
        if (!big) {
            views.setInt(R.id.n_subtitle, "setMaxLines", 1);
        }
        return views;
    }

    private int dayColor(int color) {
        Integer value = dayColors.get(color);
        // An unmapped colour resource falls back to the accent's day colour.
        return value != null ? value : 0xFF1B2FE0;
    }

    /** Explicit day and night text colours by colour resource, for setColorInt on Android 12+. */
    private static final Map<Integer, Integer> dayColors = new HashMap<>();

    static {
        dayColors.put(R.color.bz_n_accent, 0xFF1B2FE0);
        dayColors.put(R.color.bz_n_holiday, 0xFFC62828);
    }

    private int nightColor(int color) {
        Integer value = nightColors.get(color);
        // An unmapped colour resource falls back to the accent's night colour.
        return value != null ? value : 0xFF8FA2FF;
    }

    private static final Map<Integer, Integer> nightColors = new HashMap<>();

    static {
        nightColors.put(R.color.bz_n_accent, 0xFF8FA2FF);
        nightColors.put(R.color.bz_n_holiday, 0xFFFF8A80);
    }

    /** The text in bold, across its whole length. */
    private CharSequence bold(String text) {
        android.text.SpannableString string = new android.text.SpannableString(text);
        string.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                text.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return string;
    }

    /** Text colour that follows day and night where the platform allows it, else the fallback. */
    private void themedText(RemoteViews views, int viewId, int color, int fallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // setColorInt lets the system pick the day or night value by the current night mode;
            // older systems get the single fallback, resolved once from resources.
            views.setColorInt(viewId, "setTextColor", dayColor(color), nightColor(color));
            return;
        }
        views.setTextColor(viewId, fallback);
    }

    /** The prayer times as a row of cells, the next one bold in the accent colour; the big form
     *  adds the headline. */
    private RemoteViews prayerViews(Context context, JSONObject spec, boolean big) {
        // getJSONObject throws when a cell or item isn't an object; rethrow passes it up
        // unchecked, so it escapes post and is logged by refreshAll when called from there.
        try {
            String packageName = context.getPackageName();
            RemoteViews views = new RemoteViews(packageName, R.layout.n_prayer);

            String headline = spec.optString("headline");
            if (big && headline.length() > 0) {
                views.setTextViewText(R.id.n_headline, headline);
                views.setViewVisibility(R.id.n_headline, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.n_headline, View.GONE);
            }

            // Empties the container first, so only the cells added here appear.
            views.removeAllViews(R.id.n_cells);
            JSONArray cells = spec.optJSONArray("cells");
            if (cells == null) {
                cells = new JSONArray();
            }
            // Under rtl the cells are added in reverse.
            List<Integer> order = new ArrayList<>();
            for (int position = 0; position < cells.length(); position++) {
                order.add(position);
            }
            // Example: three cells under rtl are added at positions 2, 1, 0.
            if (spec.optBoolean("rtl")) {
                Collections.reverse(order);
            }

            int accent = context.getColor(R.color.bz_n_accent);
            int index = 0;
            for (int position : order) {
                JSONObject cell = cells.getJSONObject(position);
                // index counts the cells already added, not positions, so n cells get n - 1
                // dividers and none before the first.
                if (index > 0) {
                    views.addView(
                            R.id.n_cells,
                            new RemoteViews(packageName, R.layout.n_prayer_divider)
                    );
                }
                RemoteViews row = new RemoteViews(packageName, R.layout.n_prayer_cell);
                boolean next = cell.optBoolean("next");
                row.setTextViewText(
                        R.id.n_label,
                        next ? bold(cell.optString("label")) : cell.optString("label")
                );
                row.setTextViewText(
                        R.id.n_time,
                        next ? bold(cell.optString("time")) : cell.optString("time")
                );
                if (big) {
                    row.setTextViewTextSize(R.id.n_time, TypedValue.COMPLEX_UNIT_SP, 18);
                }
                // Only the next prayer is recoloured; the other cells keep the layout's colours.
                if (next) {
                    themedText(row, R.id.n_label, R.color.bz_n_accent, accent);
                    themedText(row, R.id.n_time, R.color.bz_n_accent, accent);
                }
                views.addView(R.id.n_cells, row);
                index++;
            }
            return views;
        } catch (JSONException error) {
            throw rethrow(error);
        }
    }

    /** Up to two occasions, or eight in the big form; holidays bold in the holiday colour. */
    private RemoteViews occasionViews(Context context, JSONObject spec, boolean big) {
        try {
            String packageName = context.getPackageName();
            boolean rtl = spec.optBoolean("rtl");
            RemoteViews views = new RemoteViews(
                    packageName,
                    rtl ? R.layout.n_occasions_rtl : R.layout.n_occasions_ltr
            );
            views.removeAllViews(R.id.n_items);
            JSONArray items = spec.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }
            // Items past the limit are dropped: five items show two in the collapsed form and all
            // five in the expanded one.
            int limit = big ? 8 : 2;
            int off = context.getColor(R.color.bz_n_holiday);
            for (int index = 0, end = Math.min(items.length(), limit); index < end; index++) {
                JSONObject item = items.getJSONObject(index);
                RemoteViews row = new RemoteViews(
                        packageName,
                        rtl ? R.layout.n_occasion_item_rtl : R.layout.n_occasion_item_ltr
                );
                // A bullet and two spaces lead each item.
                String text = "\u2022  " + item.optString("text");
                if (item.optBoolean("off")) {
                    row.setTextViewText(R.id.n_item, bold(text));
                    themedText(row, R.id.n_item, R.color.bz_n_holiday, off);
                } else {
                    row.setTextViewText(R.id.n_item, text);
                }
                // The collapsed form keeps each item to a single line.
                if (!big) {
                    row.setInt(R.id.n_item, "setMaxLines", 1);
                }
                views.addView(R.id.n_items, row);
            }
            return views;
        } catch (JSONException error) {
            throw rethrow(error);
        }
    }

    /** Rethrows a checked exception unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged;
        // T is inferred as RuntimeException at the call sites, and the return type lets callers
        // write throw rethrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
