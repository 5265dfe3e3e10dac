/*
 * Turns a widget tap broadcast into a small JSON entry and appends it to a capped JSON array
 * stored as a string in shared preferences. onReceive checks the action and the date, then builds
 * an entry whose fields depend on the kind extra. It stores the entry through record or, for
 * toggles, through an inline copy of the same append-and-trim steps. Only after that write does it
 * repaint the widgets and send the change broadcast, so any early return skips both.
 */
package ir.seltalix.app.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records taps made on the home widgets as pending entries in the
 * `seltalix_home_widgets` preferences, then repaints the widgets and tells
 * a running app that the entries changed.
 *
 * List toggles go to `toggles`; every other kind goes to `actions`. Both
 * lists keep only the newest 200 entries.
 */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only intents built with ACTION get through.
        if (intent.action != ACTION) return
        // One timestamp, taken before branching, becomes the entry's `at` for every kind.
        val now = System.currentTimeMillis()
        // A missing date drops the tap for every kind, before the kind is even read.
        val date = intent.getStringExtra(EXTRA_DATE) ?: return
        // An unknown or missing kind returns through the else branch without writing, repainting
        // or broadcasting.
        when (intent.getStringExtra(EXTRA_KIND)) {
            "habit" -> {
                // A missing id ends the call here, so nothing is written, repainted or broadcast.
                val id = intent.getStringExtra(EXTRA_ID) ?: return
                // When the done extra is absent, the entry is recorded as done = true.
                record(
                    context,
                    JSONObject()
                        .put("t", "habit")
                        .put("id", id)
                        .put("date", date)
                        .put("done", intent.getBooleanExtra(EXTRA_DONE, true))
                        .put("at", now),
                )
            }
            "qaza" -> {
                val key = intent.getStringExtra(EXTRA_KEY) ?: return
                // No `done`: a qaza entry is only ever marked.
                record(
                    context,
                    JSONObject()
                        .put("t", "qaza")
                        .put("key", key)
                        .put("date", date)
                        .put("at", now),
                )
            }
            "chore" -> {
                val id = intent.getStringExtra(EXTRA_ID) ?: return
                record(
                    context,
                    JSONObject()
                        .put("t", "chore")
                        .put("id", id)
                        .put("date", date)
                        .put("at", now),
                )
            }
            "water" -> record(
                context,
                JSONObject().put("t", "water").put("date", date).put("n", 1).put("at", now),
            )
            "dhikr" -> {
                val id = intent.getStringExtra(EXTRA_ID) ?: return
                record(
                    context,
                    JSONObject()
                        .put("t", "dhikr")
                        .put("id", id)
                        .put("date", date)
                        .put("n", 1)
                        .put("at", now),
                )
            }
            "med" -> {
                val key = intent.getStringExtra(EXTRA_KEY) ?: return
                // A med entry needs both key and id, and either one missing drops the tap.
                val id = intent.getStringExtra(EXTRA_ID) ?: return
                record(
                    context,
                    JSONObject()
                        .put("t", "med")
                        .put("key", key)
                        .put("id", id)
                        .put("date", date)
                        .put("done", intent.getBooleanExtra(EXTRA_DONE, true))
                        .put("at", now),
                )
            }
            "mood" -> {
                // An absent extra reads as 0, which fails the range check, so 3 is recorded while
                // 0 or 6 returns without writing.
                val v = intent.getIntExtra(EXTRA_VALUE, 0)
                if (v !in 1..5) return
                record(
                    context,
                    JSONObject()
                        .put("t", "mood").put("date", date).put("v", v).put("at", now),
                )
            }
            "toggle" -> {
                val key = intent.getStringExtra(EXTRA_KEY) ?: return
                val id = intent.getStringExtra(EXTRA_ID) ?: return
                val entry = JSONObject()
                    .put("key", key)
                    .put("id", id)
                    .put("date", date)
                    .put("done", intent.getBooleanExtra(EXTRA_DONE, true))
                    .put("at", now)
                // List toggles are kept in their own list, also bounded to 200.
                val prefs =
                    context.applicationContext.getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
                // getSharedPreferences returns one instance per name within the process, so this
                // lock serializes appends here and in record.
                synchronized(prefs) {
                    // A stored value that does not parse as a JSON array is replaced by an empty
                    // one, which discards the old entries instead of failing the tap.
                    val all = try {
                        JSONArray(prefs.getString("toggles", null) ?: "[]")
                    } catch (e: Exception) {
                        JSONArray()
                    }
                    all.put(entry)
                    val kept = JSONArray()
                    // Only the last 200 elements are copied: with 205 entries after the append, i
                    // runs from 5 until 205 and the oldest five are dropped, while with 50 it
                    // starts at 0.
                    for (i in maxOf(0, all.length() - 200) until all.length()) {
                        kept.put(all.get(i))
                    }
                    // commit writes synchronously, so the list is persisted before the widgets are
                    // repainted and the broadcast is sent.
                    prefs.edit().putString("toggles", kept.toString()).commit()
                }
            }
            else -> return
        }
        // Reached only after an entry has been committed in one of the branches.
        HomeWidgets.updateAll(context)
        // Tell a running app that the recorded entries changed.
        context.sendBroadcast(
            Intent("ir.seltalix.app.widgets.TOGGLES_CHANGED").setPackage(context.packageName),
        )
    }

    /** Appends [entry] to the pending actions, keeping only the newest 200. */
    private fun record(context: Context, entry: JSONObject) {
        // This uses the same preference file and lock as the toggle branch, but the `actions` key.
        val prefs =
            context.applicationContext.getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
        synchronized(prefs) {
            val all = try {
                JSONArray(prefs.getString("actions", null) ?: "[]")
            } catch (e: Exception) {
                JSONArray()
            }
            all.put(entry)
            val kept = JSONArray()
            for (i in maxOf(0, all.length() - 200) until all.length()) {
                kept.put(all.get(i))
            }
            prefs.edit().putString("actions", kept.toString()).commit()
        }
    }

    companion object {
        const val ACTION = "ir.seltalix.app.widgets.ACTION"

        /**
         * The kind extra uses the name `t`, so a forwarded intent that carries t = toggle lands in
         * the toggle branch.
         */
        const val EXTRA_KIND = "t"
        const val EXTRA_ID = "id"
        const val EXTRA_KEY = "key"
        const val EXTRA_DATE = "date"
        const val EXTRA_DONE = "done"
        const val EXTRA_VALUE = "v"
    }
}
