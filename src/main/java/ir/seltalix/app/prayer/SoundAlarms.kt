package ir.seltalix.app.prayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the OS timers for scheduled sounds: one AlarmManager alarm for the
 * soonest stored entry.
 */
object SoundAlarms {
    /**
     * One fixed request code with the same component and action gives a single PendingIntent, so
     * every re-arm replaces the previous alarm instead of adding another.
     */
    private const val REQUEST_CODE = 23057
    /** Entries this far past their time are dropped instead of played. */
    private const val STALE_MS = 3 * 60 * 1000L
    /** Claim anything due within this window — catches an alarm firing a
     *  few seconds early. */
    private const val DUE_WINDOW_MS = 5_000L
    const val ACTION_FIRE = "ir.seltalix.app.prayer.FIRE"
    private const val PREFS = "seltalix_sound_alarms"
    private const val KEY_ENTRIES = "entries"
    private const val TAG = "SeltalixSoundAlarms"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun entries(context: Context): MutableList<JSONObject> {
        // Nothing stored yet means an empty list, not an error.
        val raw = prefs(context).getString(KEY_ENTRIES, null) ?: return mutableListOf()
        return try {
            val array = JSONArray(raw)
            ArrayList<JSONObject>(array.length()).also { list ->
                for (i in 0 until array.length()) list.add(array.getJSONObject(i))
            }
        } catch (error: Exception) {
            // Unparseable storage is treated as empty; the next save overwrites it.
            Log.w(TAG, "stored entries unreadable", error)
            mutableListOf()
        }
    }

    fun next(context: Context): JSONObject? = entries(context).minByOrNull { it.optLong("at") }

    @Synchronized
    private fun save(context: Context, list: List<JSONObject>) {
        val array = JSONArray()
        // Storage is kept in ascending "at" order; an entry without "at" counts as 0 and sorts
        // first.
        list.sortedBy { it.optLong("at") }.forEach(array::put)
        prefs(context).edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    /** Putting an entry with an equal key replaces the stored one. */
    @Synchronized
    fun put(context: Context, entry: JSONObject) {
        val key = entry.optString("key")
        // A missing key reads as "", so all keyless entries replace one another.
        save(context, entries(context).filter { it.optString("key") != key } + entry)
        armNext(context)
    }

    @Synchronized
    fun remove(context: Context, key: String) {
        save(context, entries(context).filter { it.optString("key") != key })
        armNext(context)
    }

    /** Replace every entry of one group in a single step (prefs write +
     *  one re-arm). */
    @Synchronized
    fun replaceGroup(context: Context, group: String, entries: List<JSONObject>) {
        val survivors = entries(context).filter { it.optString("group") != group }
        // Stamps the group onto the caller's objects, so a later replaceGroup for this group finds
        // them.
        for (entry in entries) entry.put("group", group)
        save(context, survivors + entries)
        armNext(context)
    }

    fun resolveFile(context: Context, sound: String): File? {
        if (sound.startsWith("file:")) {
            val file = File(sound.removePrefix("file:"))
            return if (file.isFile) file else null
        }
        if (!sound.startsWith("asset:")) return null
        val name = sound.removePrefix("asset:")
        // Cached by base file name only, so two assets with the same name in different folders
        // share one cache file.
        val cached = File(File(context.filesDir, "sound_cache"), name.substringAfterLast('/'))
        if (cached.isFile && cached.length() > 0) return cached
        return try {
            cached.parentFile?.mkdirs()
            context.assets.open("flutter_assets/$name").use { input ->
                val tmp = File("${cached.path}.tmp")
                tmp.outputStream().use { out -> input.copyTo(out) }
                tmp.renameTo(cached)
            }
            cached
        } catch (error: Exception) {
            Log.w(TAG, "asset $name missing", error)
            null
        }
    }

    /** Removes every entry due within DUE_WINDOW_MS from storage and
     *  returns those of them not older than STALE_MS. */
    @Synchronized
    fun takeDue(context: Context, nowMs: Long = System.currentTimeMillis()): List<JSONObject> {
        val all = entries(context)
        // With now at 10:00:00, an entry at 10:00:04 is claimed and one at 10:00:06 is left for
        // the next alarm.
        val inWindow = all.filter { it.optLong("at") <= nowMs + DUE_WINDOW_MS }
        val remaining = all - inWindow
        save(context, remaining)
        // Entries over three minutes late are removed from storage but not returned, so they never
        // play.
        return inWindow.filter { nowMs - it.optLong("at") <= STALE_MS }
    }

    /** Arms/cancels the platform alarm to match the prefs state. */
    fun armNext(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, SoundAlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
        )
        // Drop anything too long overdue.
        val now = System.currentTimeMillis()
        val all = entries(context)
        // With now at 10:05:00, an entry at 10:01:00 is kept and one at 10:01:59 is dropped.
        val fresh = all.filter { now - it.optLong("at") <= STALE_MS }
        // Rewrite storage only when something was dropped.
        if (fresh.size != all.size) save(context, fresh)
        val nextEntry = fresh.minByOrNull { it.optLong("at") }
        if (nextEntry == null) {
            // With no entry left, any pending alarm is cancelled.
            alarms.cancel(pending)
            return
        }
        // A fresh entry whose time has passed fires 500 ms from now rather than at a past time.
        val triggerAt = maxOf(nextEntry.optLong("at"), now + 500)
        try {
            // Inexact when exact alarms aren't permitted (Android 12+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (error: SecurityException) {
            Log.w(TAG, "exact alarm refused; using inexact", error)
            // Same trigger time, but the system may deliver it later.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }
}
