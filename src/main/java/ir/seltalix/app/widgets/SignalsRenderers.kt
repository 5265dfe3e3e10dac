/*
 * Renders seven home-screen widgets (bookings, chores, dhikr, grades, next shift, qaza and the
 * week timetable) as RemoteViews from JSON blocks in the widget data snapshot. Each public
 * renderer takes a Kit and first checks the snapshot: bookings and chores need data.fresh, the
 * rest only data.hasSnapshot, and a failed check or a missing block ends in stale(). It then
 * builds the layout by calling add in sequence: usually a header, then either an empty-state
 * message or rows, a hero figure or a ring. Taps go through routeIntent and itemIntent, and
 * in-widget buttons go through action with a string key. The private helpers fit, more and objects
 * are shared by the renderers that list rows.
 */
package ir.seltalix.app.widgets

import android.app.PendingIntent
import android.view.Gravity
import android.widget.RemoteViews
import ir.seltalix.app.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Renderers for the interactive widgets: bookings, chores (per-item done),
 * dhikr +1, grades, next shift, qaza +1 and the week timetable.
 */
internal object SignalsRenderers {

    /**
     * The text "+1" wrapped in the Unicode left-to-right isolate and pop-directional-isolate
     * marks, so it keeps its order inside right-to-left text.
     */
    private const val PLUS_ONE = "\u2066+1\u2069"

    /**
     * Maps a prayer's "p" key to its label resource; qaza falls back to an empty label in the
     * narrow button and to the raw key in the wide cells when a key is not listed.
     */
    private val prayerNames = mapOf(
        "fajr" to R.string.w_prayer_fajr,
        "dhuhr" to R.string.w_prayer_dhuhr,
        "asr" to R.string.w_prayer_asr,
        "maghrib" to R.string.w_prayer_maghrib,
        "isha" to R.string.w_prayer_isha,
    )

    /** Rows that fit below the header. */
    private fun Kit.fit(rowH: Int, reserved: Int = 34): Int =
        max(1, (innerH - reserved + 4) / (rowH - 2))

    /** Overflow caption for the rows that didn't fit. */
    private fun Kit.more(hidden: Int): RemoteViews? =
        if (hidden <= 0) null
        else caption(data.s(R.string.w_more, data.n(hidden)), Role.SUB, Gravity.CENTER)

    /**
     * Turns a possibly null JSONArray into a list of its object entries, keeping their order; a
     * null array gives an empty list, and entries that are not objects are skipped because
     * optJSONObject returns null for them.
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until length()) optJSONObject(i)?.let { out += it }
        return out
    }

    // ────────────────────────── bookings

    fun bookings(kit: Kit): Unit = with(kit) {
        // Bookings require fresh data, while the other renderers except chores accept any
        // snapshot, so an outdated booking list is never drawn.
        if (!data.fresh) {
            stale()
            return
        }
        val rows = data.rows(data.x.optJSONArray("bookings"))
        // Falls back to the fixed "/booking" route when data.route gives null, whereas the other
        // renderers pass a null route straight to routeIntent.
        val route = data.route("booking") ?: "/booking"
        val intent = routeIntent(route, "bookings")
        add(
            header(
                R.drawable.wi_event_available, data.s(R.string.w_bookings_label),
                if (rows.isEmpty()) null else data.n(rows.size), action = intent,
            ),
        )
        if (rows.isEmpty()) {
            message(R.drawable.wi_event_available, data.s(R.string.w_bookings_none), null, intent)
            return
        }
        add(gap(8))
        val now = System.currentTimeMillis()
        // fit gives max(1, (innerH - reserved + 4) / (rowH - 2)); with innerH 200 that is (200 -
        // 40 + 4) / 42 = 3 rows, and it never drops below one row.
        val shown = fit(rowH = 44, reserved = 40)
        // Finished bookings drop out, unless nothing else is left.
        val live = rows.filter { it.end == 0L || it.end > now }.ifEmpty { rows.toList() }
        val list = live.take(shown)
        list.forEachIndexed { i, it ->
            if (i > 0) add(gap(4))
            // A booking counts as running only with a known start (at least 1) at or before now
            // and an end after now; for example start 1000, end 2000 and now 1500 is running, so
            // its trailing text becomes the "now" string in the accent colour, while a booking
            // with end 0 is never running.
            val active = it.start in 1..now && it.end > now
            val r = row(
                item = it,
                onCheck = null,
                onRow = itemIntent(it.itemId, it.occurrence),
                trailing = if (active) data.s(R.string.w_now) else it.time,
            )
            if (active) textColor(r, R.id.w_row_trail, Role.ACCENT)
            add(r)
        }
        // The hidden count is measured against the live list, so finished bookings are not counted
        // as hidden; for example 5 live rows with 3 shown adds a caption for 2, and more returns
        // null when nothing is hidden, so neither gap nor caption is added.
        more(live.size - minOf(shown, live.size))?.let { add(gap(4)); add(it) }
    }

    // ────────────────────────── chores

    fun chores(kit: Kit): Unit = with(kit) {
        if (!data.fresh) {
            stale()
            return
        }
        // A snapshot without a chores block is drawn as stale rather than as an empty list.
        val block = data.x.optJSONObject("chores") ?: run {
            stale()
            return
        }
        val rows = block.optJSONArray("rows").objects()
        // optString returns an empty string for a missing "r", which is turned into null before
        // routeIntent.
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "chores")
        // The header shows the count of open chores, not all rows, so a list where every chore is
        // done still shows a count of zero.
        val open = rows.count { !it.optBoolean("done") }
        add(
            header(
                R.drawable.wi_people, data.s(R.string.w_chores_label),
                if (rows.isEmpty()) null else data.n(open), action = intent,
            ),
        )
        if (rows.isEmpty()) {
            message(R.drawable.wi_celebration, data.s(R.string.w_chores_none), null, intent)
            return
        }
        add(gap(8))
        // Undone first so the actionable rows survive the fit.
        val ordered = rows.sortedBy { it.optBoolean("done") }
        val shown = fit(rowH = 44, reserved = 40)
        ordered.take(shown).forEachIndexed { i, it ->
            if (i > 0) add(gap(4))
            val item = WidgetItem(
                "chore:${it.optString("id")}",
                it.optString("id"),
                null,
                data.s(R.string.w_chores_points, data.n(it.optInt("points", 1))),
                it.optString("title"),
                it.optString("when"),
                palette.accent,
                it.optBoolean("done"),
                true,
                0L,
                0L,
                data.todayIso,
            )
            // Only open chores get a check action; its key carries the chore id so each row gets
            // its own action, and the extras name the chore and today's date.
            val action: PendingIntent? = if (item.done) null else action("chore|${item.itemId}") { target ->
                target.putExtra("t", "chore").putExtra("id", item.itemId).putExtra("date", data.todayIso)
            }
            val r = row(item, action, itemIntent(item.itemId, null))
            // Late chores have their trailing text in the BAD role colour.
            if (it.optBoolean("late")) textColor(r, R.id.w_row_trail, Role.BAD)
            add(r)
        }
        more(ordered.size - minOf(shown, ordered.size))?.let { add(gap(4)); add(it) }
    }

    // ────────────────────────── dhikr

    fun dhikr(kit: Kit): Unit = with(kit) {
        // Dhikr only needs some snapshot, not a fresh one, so the last known count stays visible.
        if (!data.hasSnapshot) {
            stale()
            return
        }
        val block = data.x.optJSONObject("dhikr") ?: run {
            stale()
            return
        }
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "dhikr")
        // The "none" flag gives a header without a count plus the empty-state message.
        if (block.optBoolean("none")) {
            add(
                header(
                    R.drawable.wi_dhikr, data.s(R.string.w_dhikr_label),
                    action = intent,
                ),
            )
            message(R.drawable.wi_dhikr, data.s(R.string.w_dhikr_none), null, intent)
            return
        }
        val count = block.optInt("count")
        val target = block.optInt("target")
        val round = block.optInt("round")
        // The key carries the dhikr id and the current count, so it changes after every counted
        // tap.
        val plus: PendingIntent = action("dhikr|${block.optString("id")}|$count") {
            it.putExtra("t", "dhikr").putExtra("id", block.optString("id")).putExtra("date", data.todayIso)
        }
        val name = block.optString("name")
        // Wide widgets with h below 200 get a compact row: the count as a hero figure with a
        // caption, next to a large +1 button.
        if (wide && h < 200) {
            add(
                header(
                    R.drawable.wi_dhikr, name.ifEmpty { data.s(R.string.w_dhikr_label) },
                    if (target > 0) data.s(R.string.w_dhikr_of, data.n(target)) else null,
                    action = intent,
                ),
            )
            add(vflex())
            val big = hero(data.n(count))
            // With a target the caption reads round / target, for example a round of 12 against a
            // target of 33 gives "12 / 33"; without a target it falls back to the dhikr label.
            val sub = if (target > 0) "${data.n(round)} / ${data.n(target)}" else data.s(R.string.w_dhikr_label)
            add(
                hbox(
                    hcell(big, caption(sub)).also { it.setInt(R.id.w_box, "setGravity", Gravity.START) },
                    button(R.layout.w_iconbtn_big, R.drawable.wi_add, PLUS_ONE, plus, true),
                ),
            )
            return
        }
        centerBody()
        // The ring size is the smaller of innerW and innerH - 64, clamped to 52..120; with innerW
        // 150 and innerH 160 it is min(150, 96) = 96, giving a font of 96 / 5 = 19.2sp, within
        // 12..24; the fill fraction is round / target, or 0 when there is no target.
        val ringPx = min(innerW, innerH - 64).coerceIn(52, 120)
        add(
            ring(
                ringPx,
                fraction = if (target > 0) round.toFloat() / target else 0f,
                centre = data.n(count),
                sub = name.ifEmpty { null },
                fontSizeSp = (ringPx / 5f).coerceIn(12f, 24f),
            ),
        )
        add(gap(8))
        add(center(hbox(button(R.layout.w_btn_wrap, R.drawable.wi_add, PLUS_ONE, plus, true))))
        // Tapping anywhere outside the +1 button opens the dhikr route.
        onTap(intent)
    }

    // ────────────────────────── grades

    fun grades(kit: Kit): Unit = with(kit) {
        if (!data.hasSnapshot) {
            stale()
            return
        }
        val block = data.x.optJSONObject("grades") ?: run {
            stale()
            return
        }
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "grades")
        val value = block.optString("value")
        // An empty "value" means there is no grade to show, so only the header and the empty-state
        // message are drawn.
        if (value.isEmpty()) {
            add(header(R.drawable.wi_grading, data.s(R.string.w_grades_label), action = intent))
            message(R.drawable.wi_grading, data.s(R.string.w_grades_none), null, intent)
            return
        }
        val scale = block.optString("scale")
        // Scale "four" and "percent" pick their own labels; any other value, including a missing
        // one, is labelled as out of 20.
        val scaleLabel = data.s(
            when (scale) {
                "four" -> R.string.w_grades_of4
                "percent" -> R.string.w_grades_pct
                else -> R.string.w_grades_of20
            },
        )
        // The progress fraction defaults to 0 and is clamped to 0..1, so a bad value cannot
        // overfill the ring or the bar.
        val frac = block.optDouble("fraction", 0.0).toFloat().coerceIn(0f, 1f)
        val courses = data.s(R.string.w_grades_courses, data.n(block.optInt("courses")))
        if (wide && h < 200) {
            add(header(R.drawable.wi_grading, data.s(R.string.w_grades_label), courses, action = intent))
            add(vflex())
            val big = hero(value)
            val meta = caption(scaleLabel)
            add(
                hbox(
                    hcell(big, meta).also { it.setInt(R.id.w_box, "setGravity", Gravity.START) },
                    run {
                        // The second figure shows the other scale: avg20 labelled out of 20 on a
                        // four-point scale, otherwise gpa4 labelled out of 4 (for the percent
                        // scale too), with an em dash when it is missing.
                        val other = block.optString(if (block.optString("scale") == "four") "avg20" else "gpa4")
                        hcell(
                            title(other.ifEmpty { "\u2014" }),
                            caption(data.s(if (block.optString("scale") == "four") R.string.w_grades_of20 else R.string.w_grades_of4)),
                        )
                    },
                ),
            )
            add(gap(8))
            // A progress bar 8 high across the full inner width, filled to frac in the accent
            // colour over the ring track colour.
            add(image(barBitmap(innerW, 8, frac, palette.accent, ringTrack())))
            onTap(intent)
            return
        }
        centerBody()
        // Same sizing as dhikr but reserving 40 instead of 64; with innerW 120 and innerH 110 the
        // ring is min(120, 70) = 70 and the font 70 / 4.6, about 15.2sp.
        val ringPx = min(innerW, innerH - 40).coerceIn(52, 120)
        add(ring(ringPx, frac, centre = value, sub = scaleLabel, fontSizeSp = (ringPx / 4.6f).coerceIn(12f, 26f)))
        add(gap(6))
        add(caption(courses, Role.SUB, Gravity.CENTER))
        onTap(intent)
    }

    // ────────────────────────── next shift

    fun nextShift(kit: Kit): Unit = with(kit) {
        if (!data.hasSnapshot) {
            stale()
            return
        }
        val block = data.x.optJSONObject("nextShift") ?: run {
            stale()
            return
        }
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "nextShift")
        val swaps = block.optInt("swaps")
        val swapRoute = block.optString("swapsR").ifEmpty { null }
        // Pending swaps get their own route from "swapsR", and taps switch to it whenever the swap
        // count is above zero.
        val swapsIntent = routeIntent(swapRoute, "nextShift|swaps")
        val swapLine = if (swaps > 0) data.s(R.string.w_nextshift_swaps, data.n(swaps)) else null
        // Without a next shift the widget shows the empty message with the swap line, and its tap
        // leads to the swaps when there are any.
        val next = block.optJSONObject("next") ?: run {
            add(header(R.drawable.wi_schedule, data.s(R.string.w_nextshift_label), action = intent))
            message(
                R.drawable.wi_schedule, data.s(R.string.w_nextshift_none),
                swapLine, if (swaps > 0) swapsIntent else intent,
            )
            return
        }
        // The next shift's colour, defaulting to the accent, is also the fallback colour for the
        // later rows.
        val color = next.optLong("color", palette.accent.toLong()).toInt()
        // The "now" flag swaps the overline and the first row's trailing text to the "on" string.
        val swapsFirst = next.optBoolean("now")
        if (!wide) {
            // Narrow: overline, shift code, title, time and the swap chip.
            add(
                hbox(
                    icon(R.drawable.wi_schedule, size = 16),
                    gap(6),
                    inline(
                        data.s(if (swapsFirst) R.string.w_nextshift_on else R.string.w_nextshift_label),
                        Role.ACCENT, 12f,
                    ),
                ),
            )
            add(vflex())
            add(display(next.optString("code").ifEmpty { "\u2022" }, Role.TEXT))
            add(title(next.optString("title")))
            add(caption(next.optString("when"), Role.SUB, lines = 2))
            // The swap chip only fits when h is at least 150.
            if (swaps > 0 && h >= 150) {
                add(gap(4))
                add(chip(data.s(R.string.w_nextshift_swaps, data.n(swaps)), true))
            }
            onTap(if (swaps > 0) swapsIntent else intent)
            return
        }
        add(
            header(
                R.drawable.wi_schedule, data.s(R.string.w_nextshift_label),
                swapLine, action = if (swaps > 0) swapsIntent else intent,
                tint = if (swaps > 0) Role.ACCENT else Role.SUB,
            ),
        )
        add(gap(8))
        // The next shift leads the list, followed by the later ones.
        val mine = listOf(next)
        val after = block.optJSONArray("after").objects()
        val timeline = mine + after
        // The timeline is cut to what fit allows, and unlike bookings and chores no overflow
        // caption is added for the rest.
        val list = timeline.take(fit(rowH = 44, reserved = 40))
        list.forEachIndexed { i, it ->
            if (i > 0) add(gap(4))
            // The row key joins the id and the start time, so repeated shifts with the same id
            // still get distinct keys.
            val item = WidgetItem(
                "${it.optString("id")}@${it.optLong("start")}",
                it.optString("id"),
                null,
                it.optString("code"),
                it.optString("title"),
                it.optString("when"),
                it.optLong("color", color.toLong()).toInt(),
                false,
                false,
                it.optLong("start"),
                it.optLong("end"),
                data.todayIso,
            )
            val r = row(
                item, null, itemIntent(item.itemId, null),
                trailing = when {
                    i == 0 && swapsFirst -> data.s(R.string.w_nextshift_on)
                    else -> item.time
                },
            )
            // The first row, the next shift itself, always has its trailing text in the accent
            // colour.
            if (i == 0) textColor(r, R.id.w_row_trail, Role.ACCENT)
            add(r)
        }
    }

    // ────────────────────────── qaza

    fun qaza(kit: Kit): Unit = with(kit) {
        if (!data.hasSnapshot) {
            stale()
            return
        }
        val block = data.x.optJSONObject("qaza") ?: run {
            stale()
            return
        }
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "qaza")
        val owed = block.optInt("owed")
        val prayers = block.optJSONArray("prayers").objects()
        // A total of zero or below counts as nothing owed, whatever the per-prayer entries say.
        if (owed <= 0) {
            // Nothing owed: show the celebration message.
            add(
                header(R.drawable.wi_prayer, data.s(R.string.w_qaza_label), action = intent),
            )
            message(R.drawable.wi_celebration, data.s(R.string.w_qaza_none), null, intent)
            return
        }
        // The +1 action of one prayer. The key carries the day, the prayer and its owed count, so
        // it changes after every tap and every day.
        fun plusOne(obj: JSONObject): PendingIntent = action("qaza|${data.todayIso}|${obj.optString("p")}|${obj.optInt("owed")}") {
            it.putExtra("t", "qaza").putExtra("key", obj.optString("p")).putExtra("date", data.todayIso)
        }
        val doneToday = block.optInt("doneToday")
        if (!wide) {
            // Narrow: total count, plus a +1 for the most-owed prayer when tall enough.
            add(
                hbox(
                    icon(R.drawable.wi_prayer, size = 16),
                    gap(6),
                    inline(data.s(R.string.w_qaza_label), Role.ACCENT, 12f),
                ),
            )
            // Picks the prayer with the highest positive owed count; on a tie maxByOrNull keeps
            // the first one in array order.
            val mostOwed = prayers.filter { it.optInt("owed") > 0 }.maxByOrNull { it.optInt("owed") }
            // The medium layout needs both a prayer with debt and h of at least 140; it uses a
            // hero figure and adds that prayer's +1 button, otherwise the total is drawn with
            // display.
            val medium = mostOwed != null && h >= 140
            add(vflex())
            add(if (medium) hero(data.n(owed), Role.TEXT) else display(data.n(owed), Role.TEXT))
            add(
                caption(
                    if (doneToday > 0) data.s(R.string.w_qaza_today, data.n(doneToday)) else data.s(R.string.w_qaza_owed),
                ),
            )
            if (medium && mostOwed != null) {
                add(gap(6))
                // An unknown prayer key leaves the button with an empty label.
                val label = prayerNames[mostOwed.optString("p")]?.let { data.s(it) } ?: ""
                add(
                    center(hbox(button(R.layout.w_btn_wrap, R.drawable.wi_add, label, plusOne(mostOwed), true))),
                )
            }
            onTap(intent)
            return
        }
        // Wide: per-prayer tallies, each with its own +1.
        add(
            header(
                R.drawable.wi_prayer, data.s(R.string.w_qaza_label), data.n(owed),
                action = intent, tint = Role.ACCENT,
            ),
        )
        add(vflex())
        // One cell per prayer in array order; a prayer with nothing owed shows its count in the
        // SUB role and a disabled button with no action.
        val cells = prayers.map {
            val n = it.optInt("owed")
            center(
                hcell(
                    caption(prayerNames[it.optString("p")]?.let { id -> data.s(id) } ?: it.optString("p"), Role.SUB, Gravity.CENTER),
                    title(
                        data.n(n),
                        if (n > 0) Role.TEXT else Role.SUB,
                        Gravity.CENTER,
                    ),
                    gap(4),
                    button(R.layout.w_iconbtn, R.drawable.wi_add, data.s(R.string.w_qaza_add), if (n > 0) plusOne(it) else null, n > 0),
                ),
            )
        }
        add(hbox(*cells.toTypedArray()))
        // The caption for today's made-up prayers is only added when some were done and h is at
        // least 170.
        if (doneToday > 0 && h >= 170) {
            add(gap(6))
            add(caption(data.s(R.string.w_qaza_today, data.n(doneToday)), Role.SUB, Gravity.CENTER))
        }
    }

    // ────────────────────────── week timetable

    fun timetableWeek(kit: Kit): Unit = with(kit) {
        if (!data.hasSnapshot) {
            stale()
            return
        }
        val block = data.x.optJSONObject("timetableWeek") ?: run {
            stale()
            return
        }
        val route = block.optString("r").ifEmpty { null }
        val intent = routeIntent(route, "timetableWeek")
        val days = block.optJSONArray("days").objects()
        // Counts class cells across all days, where a day without a "cells" array counts as zero,
        // so the header and the empty check use the week total.
        val total = days.sumOf { it.optJSONArray("cells")?.length() ?: 0 }
        add(
            header(
                R.drawable.wi_view_week, data.s(R.string.w_timetableweek_label),
                if (total == 0) null else data.n(total), action = intent,
            ),
        )
        if (total == 0) {
            message(R.drawable.wi_view_week, data.s(R.string.w_timetableweek_none), null, intent)
            return
        }
        add(gap(6))
        // Narrow widgets show at most five days that have classes.
        val shownDays = (if (w < 280) days.filter { (it.optJSONArray("cells")?.length() ?: 0) > 0 }.take(5) else days)
        // The cells per day are max(1, (innerH - 56) / 30); with innerH 200 that is 144 / 30 = 4.
        val perDay = max(1, (innerH - 56) / 30)
        val cols = shownDays.map { day ->
            val cells = day.optJSONArray("cells").objects()
            val today = day.optBoolean("today")
            // Today's weekday label uses the accent colour, the other days the SUB role.
            val parts = mutableListOf<RemoteViews>(
                caption(day.optString("wd"), if (today) Role.ACCENT else Role.SUB, Gravity.CENTER),
                gap(2),
            )
            cells.take(perDay).forEach {
                parts += chip(it.optString("title"), color = it.optLong("color", palette.accent.toLong()).toInt())
                parts += gap(2)
            }
            // Cells beyond the per-day limit collapse into a "+N" caption; with 6 cells and a
            // limit of 4 it reads "+2".
            if (cells.size > perDay) parts += caption("+${data.n(cells.size - perDay)}", Role.SUB, Gravity.CENTER)
            hcellFill(*parts.toTypedArray())
        }
        add(hbox(*cols.toTypedArray()))
        onTap(intent)
    }
}
