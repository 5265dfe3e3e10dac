/*
 * Reads a JSON snapshot stored under "snapshot" in the "seltalix_home_widgets" preferences and
 * turns it into one read-only view for home-screen widgets. load fetches the raw string and hands
 * it to parse. parse picks the language, layout direction and digit zero, builds the day header
 * and chooses today's item list from the snapshot or a matching look-ahead entry. It then overlays
 * queued checkbox toggles and replays queued actions onto the "x" object. Neither queue is written
 * here.
 */
package ir.seltalix.app.widgets

import android.content.Context
import android.content.res.Configuration
import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import ir.seltalix.app.R
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The parsed widget snapshot: computed strings, flags and routes, exposed by key.
 *
 * [day] and [items] are computed for the resolved target date, [todayIso] is the real
 * today, and [ageDays] says how many days old the snapshot is.
 */
class WidgetData private constructor(
    val context: Context,
    val lang: String,
    val rtl: Boolean,
    val todayIso: String,
    val day: WidgetDay,
    val items: List<WidgetItem>?,
    val done: Int,
    val total: Int,
    val x: JSONObject,
    private val days: JSONArray?,
    private val zero: Char,
    val fresh: Boolean,
    val hasSnapshot: Boolean,
    val ageDays: Long?,
) {
    /**
     * True for a snapshot dated today, or for one 0 to 7 days old. For example, ageDays 3 gives
     * true, while 8 or -1 (a snapshot dated after today) gives false. A null age gives false
     * unless the snapshot is fresh.
     */
    val listsUsable: Boolean
        get() = fresh || (ageDays != null && ageDays in 0..MAX_LIST_AGE_DAYS)

    /**
     * Lazy, so the configuration context is built only when a string is first needed; it follows
     * the snapshot's lang, not the device locale.
     */
    private val res: Context by lazy { localized(context, lang) }

    fun s(id: Int, vararg args: Any): String = res.getString(id, *args)
    fun s(id: Int): String = res.getString(id)
    /**
     * Formats through "$n", so a minus sign is kept and only the digits are swapped; with zero
     * '۰', 12 becomes "۱۲".
     */
    fun n(n: Int): String = localizeDigits("$n", zero)
    fun digits(s: String): String = localizeDigits(s, zero)

    val progressLabel: String?
        get() {
            // Null when there is no target list or total is 0 or less. When done reaches total,
            // the all-done text replaces the "done of total" text.
            items ?: return null
            if (total <= 0) return null
            return if (done >= total) s(R.string.w_all_done)
            else s(R.string.w_progress_of, n(done), n(total))
        }

    /**
     * A missing "gates" object or gate key counts as not allowed.
     */
    fun allows(gate: String): Boolean = x.optJSONObject("gates")?.optBoolean(gate, false) ?: false
    /**
     * A missing or empty route string both become null.
     */
    fun route(tag: String): String? = x.optJSONObject("routes")?.optString(tag, "")?.ifEmpty { null }

    /**
     * Null when the snapshot had no "days" array or no entry for iso.
     */
    fun dayOf(iso: String): WidgetDay? = days?.let { dayOf(it, iso) }

    /** Days from the real today to [iso]; negative when the target is already past. */
    fun daysUntil(iso: String?): Long? {
        if (iso.isNullOrEmpty()) return null
        return try {
            // take(10) keeps only the yyyy-MM-dd part of a longer ISO timestamp; a parse failure
            // on either date yields null.
            ChronoUnit.DAYS.between(LocalDate.parse(todayIso), LocalDate.parse(iso.take(10)))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reapplies pending toggles to any item array. The toggle key uses each item's own date, which
     * falls back to todayIso. Unlike parse, no done/total count is adjusted here. Entries lacking
     * key or id are dropped.
     */
    fun rows(arr: JSONArray?): List<WidgetItem> {
        if (arr == null) return emptyList()
        val pending = pendingToggles(context)
        val out = ArrayList<WidgetItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            var item = itemOf(o, todayIso) ?: continue
            val toggled = pending["${item.date}|${item.key}"]
            if (toggled != null && item.checkable) item = item.copy(done = toggled)
            out.add(item)
        }
        return out
    }

    companion object {
        /** Oldest snapshot, in days, whose day lists are still shown. */
        const val MAX_LIST_AGE_DAYS = 7L

        /**
         * Both a preferences failure and malformed JSON collapse to null, so absent or corrupt
         * storage yields an instance with hasSnapshot false instead of an exception. today comes
         * from LocalDate.now() in the default time zone.
         */
        fun load(context: Context): WidgetData {
            val today = LocalDate.now().toString()
            val json = try {
                val raw = context.applicationContext
                    .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
                    .getString("snapshot", null)
                raw?.let { runCatching { JSONObject(it) }.getOrNull() }
            } catch (e: Exception) {
                null
            }
            return parse(context, json, today)
        }

        fun parse(context: Context, json: JSONObject?, today: String): WidgetData {
            // The snapshot's lang wins; without one, the device language is used if it is fa or
            // ar, otherwise en.
            val lang = json?.optString("lang", "")?.ifEmpty { null }
                ?: Locale.getDefault().language.let { if (it == "fa" || it == "ar") it else "en" }
            // With a snapshot, its "rtl" flag is used, defaulting to any lang other than en.
            // Without one, only fa and ar are right-to-left.
            val rtl = json?.optBoolean("rtl", lang != "en") ?: (lang == "fa" || lang == "ar")
            // The first character of "zero" sets the digit family; otherwise the native zero for
            // the language is used.
            val zero = json?.optString("zero", "")?.ifEmpty { null }?.get(0)
                ?: when (lang) {
                    "fa" -> '۰'
                    "ar" -> '٠'
                    else -> '0'
                }
            val days = json?.optJSONArray("days")
            // A snapshot with no entry for the real today, stale or absent, still gets a correct
            // header computed on the device.
            val day = days?.let { dayOf(it, today) } ?: nativeDay(lang, zero)

            // Today's snapshot when it is dated today; otherwise the look-ahead day
            // dated today, if the snapshot has one.
            val freshToday = json != null && json.optString("today") == today
            val target = when {
                freshToday -> json
                json != null -> aheadOf(json.optJSONArray("ahead"), today)
                else -> null
            }
            val items: List<WidgetItem>?
            val done: Int
            val total: Int
            // The toggle key always uses today here. The count moves only when a toggle differs
            // from the item's stored state. Example: done 2 of 5, and an unchecked checkable item
            // toggled on, gives 3. A toggle matching the stored state leaves it at 2.
            if (target != null) {
                val pending = pendingToggles(context)
                val out = ArrayList<WidgetItem>()
                var d = target.optInt("done")
                total = target.optInt("total")
                val arr = target.optJSONArray("items") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    var item = itemOf(o, today) ?: continue
                    val toggled = pending["$today|${item.key}"]
                    if (toggled != null && item.checkable && toggled != item.done) {
                        d += if (toggled) 1 else -1
                        item = item.copy(done = toggled)
                    }
                    out.add(item)
                }
                items = out
                // Keeps done within 0..total. With total 5, toggles that push d to 6 give 5. A
                // negative total narrows the range to 0..0.
                done = d.coerceIn(0, total.coerceAtLeast(0))
            } else {
                items = null
                done = 0
                total = 0
            }

            // Queued widget actions are replayed only onto a snapshot dated today.
            val x = json?.optJSONObject("x") ?: JSONObject()
            // Mutates x in place, so the replayed values are what the returned instance exposes.
            if (freshToday) applyActions(context, x, today)

            return WidgetData(
                context, lang, rtl, today, day, items, done, total, x,
                days, zero, freshToday, json != null, json?.let { ageOf(it.optString("today"), today) },
            )
        }

        /**
         * ICU formats the date in the language's own calendar, and for non-English languages adds
         * a Gregorian line in others. holiday and isOff stay empty and false because no holiday
         * data exists here. Any ICU exception falls back to java.text formatting in the Gregorian
         * calendar only.
         */
        private fun nativeDay(lang: String, zero: Char): WidgetDay {
            val now = Date()
            return try {
                val cal = when (lang) {
                    "fa" -> ULocale("fa_IR@calendar=persian;numbers=arabext")
                    "ar" -> ULocale("ar@calendar=islamic-umalqura")
                    else -> ULocale("en@calendar=gregorian")
                }
                val greg = ULocale(if (lang == "en") "en" else "$lang@calendar=gregorian")

                fun fmt(loc: ULocale, pattern: String) = SimpleDateFormat(pattern, loc).format(now)

                WidgetDay(
                    title = DateFormat.getDateInstance(DateFormat.FULL, cal).format(now),
                    weekday = fmt(cal, "EEEE"),
                    dayNumber = localizeDigits(fmt(cal, "d"), zero),
                    monthYear = fmt(cal, "MMMM y"),
                    others = if (lang == "en") "" else localizeDigits(fmt(greg, "d MMMM y"), zero),
                    holiday = "",
                    isOff = false,
                )
            } catch (e: Exception) {
                val loc = Locale(lang)

                fun fmt(pattern: String) = java.text.SimpleDateFormat(pattern, loc).format(now)

                WidgetDay(
                    title = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, loc).format(now),
                    weekday = fmt("EEEE"),
                    dayNumber = localizeDigits(fmt("d"), zero),
                    monthYear = fmt("MMMM yyyy"),
                    others = "", holiday = "", isOff = false,
                )
            }
        }

        /**
         * Replays the "actions" queue in stored order, skipping entries whose date is not iso. The
         * queue is read under the prefs object's lock, the same lock pendingToggles uses.
         */
        private fun applyActions(context: Context, x: JSONObject, iso: String) {
            val prefs = context.applicationContext
                .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
            val queue = synchronized(prefs) {
                try {
                    JSONArray(prefs.getString("actions", null) ?: "[]")
                } catch (_: Exception) {
                    JSONArray()
                }
            }
            for (i in 0 until queue.length()) {
                val a = queue.optJSONObject(i) ?: continue
                if (a.optString("date") != iso) continue
                try {
                    // Each action runs in its own try, so a malformed entry or unknown type leaves
                    // the rest unaffected. Mood creates its object when missing, and water adds n
                    // (default 1) to the count without letting it go below zero.
                    when (a.optString("t")) {
                        "med" -> x.optJSONArray("meds")?.let { arr ->
                            for (m in 0 until arr.length()) {
                                val o = arr.optJSONObject(m) ?: continue
                                if (o.optString("key") == a.optString("key"))
                                    // A med action without "done" marks the dose as taken.
                                    o.put("done", a.optBoolean("done", true))
                            }
                        }
                        "mood" -> (x.optJSONObject("mood") ?: JSONObject().also { x.put("mood", it) })
                            .put("v", a.optInt("v"))
                        "qaza" -> x.optJSONObject("qaza")?.let { qaza ->
                            qaza.optJSONArray("prayers")?.let { arr ->
                                val p = a.optString("key")
                                for (m in 0 until arr.length()) {
                                    val o = arr.optJSONObject(m) ?: continue
                                    // Every matching prayer with owed above zero is decremented.
                                    // Example: prayer owed 3 with a total of 10 becomes 2 and 9,
                                    // and doneToday rises by one.
                                    if (o.optString("p") == p && o.optInt("owed") > 0) {
                                        val owed = o.optInt("owed") - 1
                                        o.put("owed", owed).put("owedText", "$owed")
                                        val total = (qaza.optInt("owed") - 1).coerceAtLeast(0)
                                        qaza.put("owed", total).put("owedText", "$total")
                                        qaza.put("doneToday", qaza.optInt("doneToday") + 1)
                                    }
                                }
                            }
                        }
                        "chore" -> x.optJSONObject("chores")?.optJSONArray("rows")?.let { arr ->
                            for (m in 0 until arr.length()) {
                                val o = arr.optJSONObject(m) ?: continue
                                // Chore actions only ever mark a row done; they never clear it.
                                if (o.optString("id") == a.optString("id")) o.put("done", true)
                            }
                        }
                        "dhikr" -> x.optJSONObject("dhikr")?.let { d ->
                            if (d.optString("id") == a.optString("id")) {
                                // Adds at least one step. For example, count 31 with n 3 and
                                // target 33 gives count 34 and round 1. With target 0, round just
                                // tracks count.
                                val count = d.optInt("count") + maxOf(1, a.optInt("n", 1))
                                val target = d.optInt("target")
                                d.put("count", count).put("countText", "$count")
                                d.put("round", if (target > 0) count % target else count)
                            }
                        }
                        // Only a change of state touches the streak, so a repeated tap can't inflate it.
                        "habit" -> x.optJSONArray("habits")?.let { arr ->
                            for (m in 0 until arr.length()) {
                                val o = arr.optJSONObject(m) ?: continue
                                if (o.optString("id") != a.optString("id")) continue
                                val done = a.optBoolean("done")
                                if (o.optBoolean("done") == done) continue
                                o.put("done", done)
                                // p mirrors done as a progress fraction of 0 or 1.
                                o.put("p", if (done) 1.0 else 0.0)
                                o.put("streak", (o.optInt("streak") + if (done) 1 else -1).coerceAtLeast(0))
                            }
                        }
                        "water" -> x.optJSONObject("water")?.let { w ->
                            w.put("n", (w.optInt("n") + a.optInt("n", 1)).coerceAtLeast(0))
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Returns the first entry dated iso. Missing text fields become empty strings, and a
         * missing "off" becomes false.
         */
        private fun dayOf(days: JSONArray, iso: String): WidgetDay? {
            for (i in 0 until days.length()) {
                val d = days.optJSONObject(i) ?: continue
                if (d.optString("date") != iso) continue
                return WidgetDay(
                    title = d.optString("title"),
                    weekday = d.optString("weekday"),
                    dayNumber = d.optString("day"),
                    monthYear = d.optString("monthYear"),
                    others = d.optString("others"),
                    holiday = d.optString("holiday"),
                    isOff = d.optBoolean("off"),
                )
            }
            return null
        }

        /** Days from the snapshot's date to [todayIso]; null when either date doesn't parse. */
        internal fun ageOf(snapshotToday: String, todayIso: String): Long? = try {
            // A snapshot dated two days before today gives 2; one dated after today gives a
            // negative age.
            ChronoUnit.DAYS.between(LocalDate.parse(snapshotToday), LocalDate.parse(todayIso))
        } catch (_: Exception) {
            null
        }

        /** The first look-ahead day dated [iso], or null when none matches. */
        internal fun aheadOf(ahead: JSONArray?, iso: String): JSONObject? {
            if (ahead == null) return null
            for (i in 0 until ahead.length()) {
                val d = ahead.optJSONObject(i) ?: continue
                if (d.optString("date") == iso) return d
            }
            return null
        }

        /**
         * Items need a non-empty key and id. occurrence is null only when "occ" is absent,
         * checkable defaults to true, and an empty date falls back to fallbackDate.
         */
        private fun itemOf(o: JSONObject, fallbackDate: String): WidgetItem? {
            val key = o.optString("key")
            if (key.isEmpty()) return null
            val id = o.optString("id")
            if (id.isEmpty()) return null
            return WidgetItem(
                key = key, itemId = id,
                occurrence = if (o.has("occ")) o.optLong("occ") else null,
                time = o.optString("time"), title = o.optString("title"), sub = o.optString("sub"),
                color = o.optLong("color", 0xFF2F45F5).toInt(),
                done = o.optBoolean("done"), checkable = o.optBoolean("checkable", true),
                start = o.optLong("start"), end = o.optLong("end"),
                date = o.optString("date").ifEmpty { fallbackDate },
            )
        }

        /**
         * Entries are keyed "date|key", so a later entry for the same item overwrites an earlier
         * one and the last toggle in the queue wins.
         */
        private fun pendingToggles(context: Context): Map<String, Boolean> {
            val applied = HashMap<String, Boolean>()
            val prefs = context.applicationContext
                .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
            val queue = synchronized(prefs) {
                try {
                    JSONArray(prefs.getString("toggles", null) ?: "[]")
                } catch (_: Exception) {
                    JSONArray()
                }
            }
            for (i in 0 until queue.length()) {
                val e = queue.optJSONObject(i) ?: continue
                applied["${e.optString("date")}|${e.optString("key")}"] = e.optBoolean("done")
            }
            return applied
        }

        /**
         * Maps ASCII, Persian and Arabic-Indic digits alike onto the family that starts at zero,
         * leaving other characters unchanged. For example, "۱۲" with zero '0' gives "12". zero +
         * digit steps code points, so zero must begin ten consecutive digit characters.
         */
        fun localizeDigits(s: String, zero: Char): String {
            val out = StringBuilder(s.length)
            for (ch in s) {
                val digit = when (ch) {
                    in '0'..'9' -> ch - '0'
                    in '۰'..'۹' -> ch - '۰'
                    in '٠'..'٩' -> ch - '٠'
                    else -> -1
                }
                out.append(if (digit >= 0) zero + digit else ch)
            }
            return out.toString()
        }

        /** [context] with its locale and layout direction set to [lang], unless it already uses it. */
        fun localized(context: Context, lang: String): Context {
            // Works on a copy, so the source context's configuration is never modified.
            val cfg = Configuration(context.resources.configuration)
            val loc = Locale(lang)
            // Only the primary locale is compared, so a matching first language returns the
            // original context unchanged.
            if (cfg.locales[0]?.language == lang) return context
            cfg.setLocale(loc)
            cfg.setLayoutDirection(loc)
            return context.createConfigurationContext(cfg)
        }
    }
}
