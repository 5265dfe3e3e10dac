/*
 * Turns one home-screen widget's snapshot into RemoteViews content. render checks the kind's gate,
 * then dispatches by WidgetKind to a private renderer here or to the Learning, Voice, News or
 * Signals renderers. Each renderer reads its part of the JSON in kit.data.x and picks a layout
 * from the tile's size (w, h, wide, short, tall, innerW, innerH). It appends views top to bottom
 * with kit.add and wires taps either to app routes or to in-place actions that carry extras.
 * Renderers that lack their data, or need fresh data and lack it, return through kit.stale();
 * shared helpers parse arrays, colors and prayer times and size lists with fit.
 */
package ir.seltalix.app.widgets

import android.app.PendingIntent
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import ir.seltalix.app.R
import java.time.LocalDate
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constant lookup tables, so every call rebuilds the widget content from the Kit it is
 * given and nothing carries over between renders.
 */
internal object WidgetRenderers {

    /**
     * Indexed by mood value minus one: a stored value of 1..5 maps to index 0..4. MOOD_LABELS
     * keeps the same order, so one index gives both the face and its spoken label.
     */
    private val MOODS = listOf("😣", "😕", "😐", "🙂", "😄")
    private val MOOD_LABELS = listOf(
        R.string.w_mood_1, R.string.w_mood_2, R.string.w_mood_3,
        R.string.w_mood_4, R.string.w_mood_5,
    )

    /**
     * Keys match the "k" field of each prayer entry in the snapshot; a key missing from this map
     * falls back to the generic prayer label wherever it is looked up.
     */
    private val PRAYER_NAMES = mapOf(
        "fajr" to R.string.w_prayer_fajr, "sunrise" to R.string.w_prayer_sunrise,
        "dhuhr" to R.string.w_prayer_dhuhr, "asr" to R.string.w_prayer_asr,
        "maghrib" to R.string.w_prayer_maghrib, "isha" to R.string.w_prayer_isha,
    )

    /**
     * Entry point for every widget update. arg reaches only the renderers that take a choice
     * (switchable view id, countdown id, habit id, note id); all others ignore it.
     */
    fun render(kit: Kit, arg: String?) {
        val d = kit.data
        val gate = kit.kind.gate
        // A kind with no gate always renders; a gated kind renders only when the data allows that
        // gate.
        if (gate != null && !d.allows(gate)) {
            // With a current snapshot the gate really is closed, so the locked view is shown;
            // without one the data itself is the problem, so the stale view is shown instead. For
            // example, an old snapshot gives stale even if the gate would open once refreshed.
            if (d.hasSnapshot && d.fresh) kit.locked() else kit.stale()
            return
        }
        when (kit.kind) {
            // These four kinds share one renderer that lets the user switch which list or the
            // today view the tile shows.
            WidgetKind.TODAY, WidgetKind.INBOX, WidgetKind.OVERDUE, WidgetKind.LIST -> switchable(kit, arg)
            WidgetKind.NEXT -> next(kit)
            WidgetKind.PROGRESS -> progress(kit)
            WidgetKind.QUICK_ADD -> quickAdd(kit)
            WidgetKind.DATE -> date(kit)
            WidgetKind.DATE_TRIPLE -> dateTriple(kit)
            WidgetKind.DATE_MINIMAL -> dateMinimal(kit)
            WidgetKind.WEEK -> week(kit)
            WidgetKind.MONTH -> month(kit)
            WidgetKind.COUNTDOWN -> countdown(kit, arg)
            WidgetKind.HABITS -> habits(kit)
            WidgetKind.HABIT -> habit(kit, arg)
            WidgetKind.GOALS -> goals(kit)
            WidgetKind.ROUTINES -> routines(kit)
            WidgetKind.MOOD -> mood(kit)
            WidgetKind.FOCUS -> focus(kit)
            WidgetKind.REPORTS -> reports(kit)
            WidgetKind.NOTES -> notes(kit)
            WidgetKind.NOTE -> note(kit, arg)
            WidgetKind.WATER -> water(kit)
            WidgetKind.MEDS -> meds(kit)
            WidgetKind.NUTRITION -> nutrition(kit)
            WidgetKind.WEIGHT -> weight(kit)
            WidgetKind.TIMETABLE -> timetable(kit)
            WidgetKind.EXAMS -> exams(kit)
            WidgetKind.KONKUR -> konkur(kit)
            WidgetKind.PROJECTS -> projects(kit)
            // The first string is both the JSON array key and the route tag; the last string is
            // the route name, which differs for shifts.
            WidgetKind.MEETING -> agendaNext(kit, "meetings", R.string.w_meeting_label, R.drawable.wi_groups, R.string.w_meeting_empty, "meetings")
            WidgetKind.SHIFT -> agendaNext(kit, "shifts", R.string.w_shift_label, R.drawable.wi_local_hospital, R.string.w_shift_empty, "medical")
            WidgetKind.TEACH_TODAY -> teachToday(kit)
            WidgetKind.TEACH_NEXT -> teachNext(kit)
            WidgetKind.PRAYER -> prayer(kit)
            // The flashcards footer is shown even when there are no reviews, in place of the empty
            // message.
            WidgetKind.REVIEWS -> list(kit, "reviews", R.string.w_reviews_label, R.drawable.wi_autorenew, R.string.w_reviews_empty, LearningRenderers.flashcardsFooter(kit))
            WidgetKind.READING -> LearningRenderers.reading(kit)
            WidgetKind.VOICE -> VoiceRenderers.voice(kit)
            WidgetKind.NEWS -> NewsRenderers.news(kit)
            WidgetKind.FOCUS_WEEK -> focusWeek(kit)
            WidgetKind.ASSIGNED -> list(kit, "assigned", R.string.w_assigned_label, R.drawable.wi_assignment, R.string.w_assigned_empty)
            WidgetKind.MONEY -> money(kit)
            // Passing a null id makes countdown show the first occasion that is not in the past.
            WidgetKind.OCCASION -> countdown(kit, null, "occasions", R.drawable.wi_celebration, R.string.w_occasion_none)
            WidgetKind.RAMADAN -> ramadan(kit)
            WidgetKind.QAZA -> SignalsRenderers.qaza(kit)
            WidgetKind.DHIKR -> SignalsRenderers.dhikr(kit)
            WidgetKind.CHORES -> SignalsRenderers.chores(kit)
            WidgetKind.NEXT_SHIFT -> SignalsRenderers.nextShift(kit)
            WidgetKind.BOOKINGS -> SignalsRenderers.bookings(kit)
            WidgetKind.GRADES -> SignalsRenderers.grades(kit)
            WidgetKind.TIMETABLE_WEEK -> SignalsRenderers.timetableWeek(kit)
        }
    }

    /**
     * Uses the same sorted list as the prayer tile, so the result is the earliest time strictly
     * after now across all days in the snapshot; null when prayer data is absent or every time has
     * passed.
     */
    fun nextPrayerMs(data: WidgetData, now: Long = System.currentTimeMillis()): Long? =
        prayerTimes(data).firstOrNull { it.ms > now }?.ms

    /**
     * Two layouts: a full list when the tile is at least 200 by 130, otherwise a compact count of
     * what is left. pick is the view-switcher intent and is passed to both headers.
     */
    private fun today(kit: Kit, pick: PendingIntent? = null) {
        val d = kit.data
        val items = d.items
        val add = kit.launch("quickAdd", "add")
        val open = kit.launch("today", "today")
        if (kit.w >= 200 && kit.h >= 130) {
            kit.add(kit.header(R.drawable.wi_today, d.day.title, d.progressLabel, R.drawable.wi_add, add, open, pickAction = pick))
            // Blank parts are dropped before joining, so a day with other calendars but no holiday
            // gives just the calendars with no trailing separator.
            val others = listOf(d.day.others, d.day.holiday).filter { it.isNotBlank() }.joinToString(" · ")
            // Only tiles at least 170 high get this caption; on a day off it uses the BAD role.
            if (others.isNotEmpty() && kit.h >= 170)
                kit.add(kit.caption(others, if (d.day.isOff) Role.BAD else Role.SUB))
            kit.add(kit.gap(8))
            when {
                // A null item list means the snapshot carries no items at all, which differs from
                // an empty day and sends the user to the app instead of to quick add.
                items == null -> kit.message(R.drawable.wi_today, d.s(R.string.w_open_app), null, open)
                items.isEmpty() -> kit.message(R.drawable.wi_event_available, d.s(R.string.w_empty_today), d.s(R.string.w_empty_today_sub), add)
                else -> kit.scrollList("today", items) { it.time.ifEmpty { null } }
            }
            // Returns before the compact path, so the whole-tile tap below is set only for the
            // compact layout.
            return
        }
        // Counts only checkable items still open; with no items loaded it is 0.
        val left = items?.count { it.checkable && !it.done } ?: 0
        kit.add(kit.header(R.drawable.wi_today, d.day.weekday, d.day.dayNumber, action = open, pickAction = pick))
        kit.add(kit.vflex())
        when {
            items == null -> kit.add(kit.caption(d.s(R.string.w_open_app), lines = 2))
            items.isEmpty() -> {
                kit.add(kit.title(d.s(R.string.w_empty_today), lines = 2))
            }
            else -> {
                // A day whose items are all non-checkable also gives 0 left, so it shows the check
                // mark and the all-done caption.
                kit.add(kit.hero(if (left == 0) "✓" else d.n(left), Role.ACCENT))
                kit.add(kit.caption(d.s(if (left == 0) R.string.w_all_done else R.string.w_left_today)))
                // The first not-done item may be non-checkable; it is shown as the next title only
                // when the tile is at least 150 high.
                val next = items.firstOrNull { !it.done }
                if (next != null && kit.h >= 150) {
                    kit.add(kit.gap(4)); kit.add(kit.body(next.title, lines = 1))
                }
            }
        }
        kit.onTap(open)
    }

    /**
     * Shows the nearest upcoming or running timed entry with a live countdown, and on tall tiles
     * the ones after it.
     */
    private fun next(kit: Kit) {
        val d = kit.data
        // Requires a fresh snapshot because the entry choice depends on the current time.
        if (!d.fresh) { kit.stale(); return }
        val upcoming = nextEntries(kit)
        val next = upcoming.firstOrNull()
        val add = kit.launch("today", "today")
        if (next == null) {
            kit.message(R.drawable.wi_event_available, d.s(R.string.w_next_none), d.s(R.string.w_next_none_sub), add); return
        }
        val now = System.currentTimeMillis()
        // An entry that has already started but was kept by nextEntries (its end is still ahead)
        // counts as happening now.
        val active = next.start <= now
        kit.add(kit.hbox(kit.icon(R.drawable.wi_schedule, size = 16), kit.gap(6),
            kit.inline(d.s(if (active) R.string.w_now else R.string.w_up_next), Role.ACCENT, 12f)))
        kit.add(kit.gap(6))
        kit.add(kit.lg(next.title, lines = if (kit.h >= 150) 2 else 1))
        kit.add(kit.gap(2))
        // For an entry on another day the caption also carries its sub text, usually needed to
        // tell which day; for today the time alone is enough.
        kit.add(kit.caption(if (next.date != d.todayIso)
            listOf(next.sub, next.time).filter { it.isNotEmpty() }.joinToString(" · ") else next.time))
        if (kit.h >= 120) {
            kit.add(kit.vflex())
            // A running entry counts down to its end, a future one to its start; e.g. a meeting
            // 10:00 to 11:00 seen at 10:20 counts down 40 minutes.
            val to = if (active) next.end else next.start
            val remaining = to - now
            // Only gaps under 24 hours get a live countdown; anything further shows a static chip
            // with the sub text, or the time when sub is empty.
            if (remaining < 24L * 3600_000L) {
                kit.add(kit.chrono(to, true, kit.wide, Role.ACCENT).also {
                    // A chronometer base is measured on the elapsedRealtime clock, not wall time,
                    // so the remaining wall-clock gap is added to elapsedRealtime. Counting down,
                    // it reaches zero at the target moment.
                    it.setChronometer(R.id.w_chrono, SystemClock.elapsedRealtime() + remaining, d.s(if (active) R.string.w_ends_in else R.string.w_starts_in), true)
                })
            } else kit.add(kit.chip(next.sub.ifEmpty { next.time }, true))
            // The follow-on rows need a tile at least 220 high and more than one entry; fit
            // reserves 170 for everything above them.
            if (kit.h >= 220 && upcoming.size > 1) {
                kit.add(kit.gap(8))
                for (r in upcoming.drop(1).take(fit(kit, 44, 170))) {
                    // The trailing sub text is shown only for rows on another day.
                    kit.add(kit.row(r, null, kit.itemIntent(r.itemId, r.occurrence), r.time, if (r.date == d.todayIso) null else r.sub))
                    kit.add(kit.gap(4))
                }
            }
        }
        // The whole tile opens the first entry, including its occurrence for repeating items.
        kit.onTap(kit.itemIntent(next.itemId, next.occurrence))
    }

    /**
     * Merges today's items with the snapshot's "upcoming" rows and orders them by start time; no
     * de-duplication is done.
     */
    private fun nextEntries(kit: Kit): List<WidgetItem> {
        val now = System.currentTimeMillis()
        // Keeps timed, unfinished items whose end is still ahead, so an item already in progress
        // stays in the list.
        val timed = (kit.data.items ?: emptyList()).filter { it.start > 0 && it.end > now && !it.done }
        // Upcoming rows must not have started yet; unlike today's items, a running one is dropped
        // here.
        val up = kit.data.rows(kit.data.x.optJSONArray("upcoming")).filter { it.start > now }
        return (timed + up).sortedBy { it.start }
    }

    /**
     * A checklist of today's medicines; each row toggles its done state in place.
     */
    private fun meds(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("meds"))
        val open = kit.routeIntent(d.route("meds"), "meds")
        // The header shows taken over total, e.g. 5 medicines with 2 pending gives 3/5.
        val pending = all.count { !it.optBoolean("done") }
        kit.add(kit.header(R.drawable.wi_medication, d.s(R.string.w_meds_label),
            if (all.isEmpty()) null else "${d.n(all.size - pending)}/${d.n(all.size)}", action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_medication, d.s(R.string.w_meds_empty), null, open); return }
        kit.add(kit.gap(8))
        // sortedBy is stable, so pending doses keep their snapshot order and taken ones move to
        // the end in theirs.
        val shown = all.sortedBy { if (it.optBoolean("done")) 1 else 0 }
        // fit with rows of 44 under a header of 40: an inner height of 200 gives (200 - 40 + 4) /
        // 42 = 3 rows, and never fewer than 1.
        val limit = fit(kit, 44, 40)
        for ((i, o) in shown.take(limit).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            val done = o.optBoolean("done")
            // The occurrence is passed only when "occ" exists, so a missing key gives null rather
            // than 0.
            val r = WidgetItem(o.optString("key"), o.optString("id"), o.optLong("occ").takeIf { o.has("occ") }, o.optString("time"),
                o.optString("name"), o.optString("sub"), colorOf(o, -1750963), done, true, o.optLong("start"), 0L, d.todayIso)
            // The action string and the extras both carry the value the tap will set, the opposite
            // of the current state, so tapping a taken dose marks it not taken.
            kit.add(kit.row(r, kit.action("med|${r.key}|${!done}") {
                it.putExtra("t", "med").putExtra("key", r.key).putExtra("id", r.itemId)
                    .putExtra("date", d.todayIso).putExtra("done", !done)
            }, kit.itemIntent(r.itemId, r.occurrence)))
        }
        // Counts against the sorted list, so the hidden rows are the last ones, which are taken
        // doses first.
        val more = more(kit, shown.size - limit)
        if (more != null) {
            kit.add(kit.gap(4))
            kit.add(more)
        }
    }

    /**
     * Calories against a target plus the three macros; wide tiles get a ring with bars, others a
     * single ring.
     */
    private fun nutrition(kit: Kit) {
        val d = kit.data
        // A missing nutrition object goes stale even before freshness is checked.
        val o = d.x.optJSONObject("nutrition") ?: return kit.stale()
        if (!d.fresh) { kit.stale(); return }
        val kcal = o.optInt("kcal")
        // Defaults to 2000 and is kept at least 1 so the ring fraction never divides by zero.
        val target = o.optInt("target", 2000).coerceAtLeast(1)
        val open = kit.routeIntent(d.route("meals"), "meals")

        // Each triple is the label resource, the JSON key of the grams eaten, and the fallback
        // color for that bar.
        val macros = listOf(
            Triple(R.string.w_protein, "p", -1086374),
            Triple(R.string.w_carbs, "c", -673731),
            Triple(R.string.w_fat, "f", -11553296),
        )
        if (kit.wide) {
            kit.add(kit.header(R.drawable.wi_restaurant, d.s(R.string.w_nutrition_label),
                d.s(R.string.w_kcal_left, d.n((target - kcal).coerceAtLeast(0))), action = open))
            kit.add(kit.vflex())
            // The ring fills the height left under the header, clamped to 56..110.
            val dia = (kit.innerH - 40).coerceIn(56, 110)
            val side = kit.hcell()
            for ((i, m) in macros.withIndex()) {
                if (i > 0) side.addView(R.id.w_box, kit.gap(8))
                val v = o.optInt(m.second)
                // The per-macro target sits under the key with a "t" suffix; it defaults to 1 and
                // is kept at least 1. For example 30 g protein against 120 g gives a bar at 0.25.
                val g = o.optInt(m.second + "t", 1).coerceAtLeast(1)
                // Each bar gets the inner width left beside the ring and the 16 gap.
                side.addView(R.id.w_box, kit.progress(d.s(m.first), d.s(R.string.w_grams, d.n(v)), v.toFloat() / g, kit.itemColor(m.third), kit.innerW - dia - 16))
            }
            kit.add(kit.hbox(kit.ring(dia, kcal.toFloat() / target, d.n(kcal), d.s(R.string.w_kcal)), kit.gap(16), side))
            kit.add(kit.vflex())
            kit.onTap(open)
            return
        }
        kit.centerBody()
        // Sized by the smaller of width and height minus caption room, clamped to 56..130; its
        // stroke is a fifth of that, held in 12..24, so 100 gives 20.
        val dia = minOf(kit.innerW, kit.innerH - 24).coerceIn(56, 130)
        kit.add(kit.ring(dia, kcal.toFloat() / target, d.n(kcal),
            d.s(R.string.w_kcal_of, d.n(target)), thickness = (dia / 5f).coerceIn(12f, 24f)))
        kit.add(kit.gap(6))
        kit.add(kit.caption(d.s(R.string.w_nutrition_label), Role.SUB, Gravity.CENTER))
        kit.onTap(open)
    }

    /**
     * Latest weight with its change chip and, on taller tiles, a sparkline of the recorded values.
     */
    private fun weight(kit: Kit) {
        val d = kit.data
        val o = d.x.optJSONObject("weight") ?: return kit.stale()
        // Values come out of org.json's optDouble, so a non-numeric entry becomes NaN rather than
        // being skipped.
        val values = o.optJSONArray("values")?.let { a ->
            (0 until a.length()).map { a.optDouble(it).toFloat() }
        } ?: emptyList()
        val open = kit.routeIntent(d.route("weight"), "weight")
        // With no values there is nothing to show or chart, so only the header and an empty
        // message are drawn.
        if (values.isEmpty()) {
            kit.add(kit.header(R.drawable.wi_monitor_weight, d.s(R.string.w_weight_label), action = open))
            kit.message(R.drawable.wi_monitor_weight, d.s(R.string.w_weight_empty), null, open); return
        }
        val trend = o.optInt("trend")
        val delta = o.optString("delta")
        kit.add(kit.header(R.drawable.wi_monitor_weight, d.s(R.string.w_weight_label), o.optString("since"), action = open))
        kit.add(kit.gap(4))
        kit.add(kit.hbox(
            kit.inline(o.optString("latest"), Role.TEXT, if (kit.h >= 140) 30f else 22f),
            kit.gap(4), kit.inline(o.optString("unit"), Role.SUB, 13f),
        ).also { h ->
            if (delta.isNotEmpty()) {
                // The flexible spacer pushes the chip to the far end of the row.
                h.addView(R.id.w_box, kit.hflex())
                // A falling trend uses the good color, a rising one the bad color, and zero the
                // neutral one.
                val color = when { trend < 0 -> kit.palette.good; trend > 0 -> kit.palette.bad; else -> kit.palette.sub }
                h.addView(R.id.w_box, kit.chip(delta, color = color))
            }
        })
        if (kit.h >= 120) {
            kit.add(kit.gap(6))
            // The sparkline takes what is left of the inner height after the text above, clamped
            // to 24..160.
            val bh = (kit.innerH - 80).coerceIn(24, 160)
            kit.add(kit.image(kit.sparkBitmap(kit.innerW, bh, values), true))
        }
        kit.onTap(open)
    }

    /**
     * A bar chart of focus minutes per day with weekday labels, plus average and streak on tall
     * tiles.
     */
    private fun focusWeek(kit: Kit) {
        val d = kit.data
        val o = d.x.optJSONObject("focusWeek") ?: return kit.stale()
        val days = objects(o.optJSONArray("days"))
        val open = kit.routeIntent(d.route("focus"), "focusWeek")
        kit.add(kit.header(R.drawable.wi_bar_chart, d.s(R.string.w_focus_week_label),
            o.optString("totalLabel").ifEmpty { null }, action = open, tint = Role.ACCENT))
        kit.add(kit.gap(8))
        val values = days.map { it.optInt("min").toFloat() }
        // Reserves 34 for the header and gap plus 84 on tall tiles (for the stats row) or 22
        // otherwise; e.g. an inner height of 250 on a tall tile gives 132.
        val bh = (kit.innerH - 34 - (if (kit.tall) 84 else 22)).coerceIn(28, 140)
        // The last argument is the index of the last day; with no days it is -1.
        kit.add(kit.image(kit.barsBitmap(kit.innerW, bh, values, days.size - 1)))
        kit.add(kit.gap(4))
        // One label cell per day, in the same order as the bars above.
        val labels = kit.hbox()
        for (day in days) {
            val cell = kit.rv(R.layout.w_day_cell)
            cell.setTextViewText(R.id.w_dc_text, day.optString("wd"))
            kit.textColor(cell, R.id.w_dc_text, Role.SUB)
            cell.setTextViewTextSize(R.id.w_dc_text, TypedValue.COMPLEX_UNIT_DIP, 10f)
            labels.addView(R.id.w_box, cell)
        }
        kit.add(labels)
        if (kit.tall) {
            kit.add(kit.vflex())
            kit.add(kit.hbox(
                kit.stat(o.optString("avgLabel").ifEmpty { "—" }, d.s(R.string.w_focus_week_avg)),
                kit.gap(8),
                kit.stat(d.n(o.optInt("streak")), d.s(R.string.w_focus_week_streak)),
            ))
        }
        kit.onTap(open)
    }

    /**
     * Three states: a running session with its timer and pause or resume button, a short bar to
     * start one, or a ring of today's minutes against the goal.
     */
    private fun focus(kit: Kit) {
        val d = kit.data
        val f = d.x.optJSONObject("focus") ?: return kit.stale()
        val running = f.optJSONObject("run")
        val open = kit.routeIntent(d.route("focus"), "focus")
        val start = kit.launch("focusStart", "focusStart")
        val toggle = kit.launch("focusToggle", "focusToggle")
        val now = System.currentTimeMillis()
        val today = f.optInt("today")
        // Defaults to 120 and is kept at least 1 so the ring fraction is defined.
        val goal = f.optInt("goal", 120).coerceAtLeast(1)

        if (running != null) {
            val end = running.optLong("end", 0L)
            // A missing start falls back to now, so the count-up timer then starts from the render
            // time.
            val startAt = running.optLong("start", now)
            val paused = running.optBoolean("paused")
            kit.add(kit.hbox(kit.icon(R.drawable.wi_timer, size = 16), kit.gap(6),
                kit.inline(d.s(if (paused) R.string.w_focus_paused else R.string.w_focus_running), Role.ACCENT, 12f)))
            kit.add(kit.gap(4))
            kit.add(kit.title(running.optString("title").ifEmpty { d.s(R.string.w_focus_label) }))
            kit.add(kit.vflex())
            // A session with a future end counts down to it; one without (end 0 or past) counts up
            // from its start. Paused sessions show a stopped timer.
            kit.add(if (end > now) kit.chrono(end, true, true, started = !paused)
                    else kit.chrono(startAt, false, true, started = !paused))
            kit.add(kit.vflex())
            kit.add(kit.hbox(kit.button(R.layout.w_btn,
                if (paused) R.drawable.wi_play_arrow else R.drawable.wi_pause,
                d.s(if (paused) R.string.w_resume else R.string.w_pause), toggle, true)))
            kit.onTap(open)
            return
        }

        if (kit.short) {
            // A short tile gets a single row: badge, title and today's total, then a start button.
            kit.centerBody(Gravity.CENTER_VERTICAL)
            val label = kit.hcell(
                kit.title(d.s(R.string.w_focus_label)),
                kit.caption(d.s(R.string.w_focus_today, f.optString("todayLabel"))),
            )
            label.setInt(R.id.w_box, "setGravity", Gravity.START)
            kit.add(kit.hbox(
                kit.badge(R.drawable.wi_timer),
                kit.gap(10),
                label,
                kit.gap(8),
                kit.button(R.layout.w_iconbtn, R.drawable.wi_play_arrow, d.s(R.string.w_focus_start), start, true),
            ))
            kit.onTap(open)
            return
        }
        kit.centerBody()
        // The ring takes the smaller of width minus 10 and height minus 72 (room for the button),
        // clamped to 52..120.
        val dia = minOf(kit.innerW - 10, kit.innerH - 72).coerceIn(52, 120)
        kit.add(kit.ring(dia, today.toFloat() / goal, f.optString("todayLabel").ifEmpty { d.n(today) },
            d.s(R.string.w_today_word), thickness = (dia / 5f).coerceIn(12f, 22f)))
        kit.add(kit.gap(10))
        kit.add(kit.center(kit.hbox(kit.button(R.layout.w_btn_wrap, R.drawable.wi_play_arrow,
            d.s(R.string.w_focus_start_min, d.n(f.optInt("pomodoro", 25))), start, true))))
        kit.onTap(open)
    }

    /**
     * The next prayer time with a live countdown; wide tiles also list that day's times.
     */
    private fun prayer(kit: Kit) {
        val d = kit.data
        // Only a snapshot is required, not a fresh one, because the times carry their own
        // timestamps and the next one is chosen against the current clock.
        if (!d.hasSnapshot) { kit.stale(); return }
        val p = d.x.optJSONObject("prayer")
        // Falls back to the calendar route when the snapshot names no prayer route.
        val pick = kit.routeIntent(d.route("prayer") ?: d.route("calendar"), "prayer")
        if (p == null || !p.optBoolean("on")) {
            kit.centerBody()
            kit.message(R.drawable.wi_prayer, d.s(R.string.w_prayer_label), d.s(R.string.w_prayer_off),
                kit.routeIntent(d.route("prayerSettings") ?: d.route("calendar"), "prayerSettings"))
            return
        }
        val now = System.currentTimeMillis()
        val times = prayerTimes(d)
        // When every listed time is already past, the snapshot cannot supply a next prayer, so the
        // stale view is shown.
        val next = times.firstOrNull { it.ms > now }
            ?: run { kit.stale(); return }
        val name = d.s(PRAYER_NAMES[next.key] ?: R.string.w_prayer_label)
        val city = p.optString("city")
        // Compares against the device's own date in ISO form, not the snapshot's today value, so a
        // time on any other day is labelled tomorrow.
        val tomorrow = next.dayIso != LocalDate.now().toString()

        kit.onTap(pick)
        if (!kit.wide) {
            kit.add(kit.hbox(kit.icon(R.drawable.wi_prayer, size = 16), kit.gap(6),
                kit.inline(city.ifEmpty { d.s(R.string.w_prayer_label) }, Role.ACCENT, 12f)))
            kit.add(kit.vflex())
            kit.add(kit.caption(if (tomorrow) "$name · ${d.s(R.string.w_prayer_tomorrow)}" else name, Role.SUB))
            kit.add(kit.gap(2))
            // The time is drawn in the largest style only on tiles at least 140 high.
            kit.add(if (kit.h >= 140) kit.hero(next.time) else kit.xl(next.time))
            kit.add(kit.gap(4))
            kit.add(kit.chrono(next.ms, true, false, Role.ACCENT))
            if (kit.h >= 180) {
                kit.add(kit.gap(8))
                // Tiles at least 180 high list up to two further times after the next one, which
                // may fall on the following day.
                for (t in times.filter { it.ms > next.ms }.take(2)) {
                    val n = PRAYER_NAMES[t.key] ?: R.string.w_prayer_label
                    kit.add(kit.hbox(kit.inline(d.s(n), Role.SUB, 12f), kit.hflex(),
                        kit.inline(t.time, Role.TEXT, 12f)))
                    kit.add(kit.gap(2))
                }
            }
            return
        }
        // Uses the next prayer's day for the meta line, falling back to today's day when the
        // snapshot has no entry for it.
        val day = d.dayOf(next.dayIso) ?: d.day
        val meta = listOf(day.title, day.others).filter { it.isNotEmpty() }.joinToString(" · ")
        kit.add(kit.header(R.drawable.wi_prayer, d.s(R.string.w_prayer_label), city.ifEmpty { null }, action = pick))
        if (kit.h >= 130 && meta.isNotEmpty()) { kit.add(kit.gap(2)); kit.add(kit.caption(meta, Role.SUB)) ; kit.add(kit.gap(6)) }
        kit.add(kit.vflex())
        val cells = kit.hbox()
        // Only times on the next prayer's day are laid out as cells, so after the last prayer of a
        // day the row shows the next day.
        for (t in times.filter { it.dayIso == next.dayIso }) {
            // An identity check works here because next was taken from this same list.
            val due = t === next
            val cell = kit.rv(R.layout.w_prayer_cell)
            kit.tint(cell, R.id.w_pc_bg, if (due) Role.ACCENT else Role.SURFACE)
            cell.setTextViewText(R.id.w_pc_name, d.s(PRAYER_NAMES[t.key] ?: R.string.w_prayer_label))
            kit.textColor(cell, R.id.w_pc_name, if (due) Role.ON_ACCENT else Role.SUB)
            cell.setTextViewText(R.id.w_pc_time, t.time)
            kit.textColor(cell, R.id.w_pc_time, if (due) Role.ON_ACCENT else Role.TEXT)
            cells.addView(R.id.w_box, cell)
        }
        kit.add(cells)
        kit.add(kit.gap(8))
        val nextLabel = d.s(R.string.w_prayer_next, name) +
            if (tomorrow) " (${d.s(R.string.w_prayer_tomorrow)})" else ""
        val footer = kit.hbox(
            kit.inline(nextLabel + " · " + d.s(R.string.w_prayer_in), Role.SUB, 12f),
            kit.gap(6),
            kit.chrono(next.ms, true, false, Role.ACCENT),
        )
        kit.center(footer, Gravity.CENTER_VERTICAL)
        kit.add(footer)
    }

    class PrayerTime(val dayIso: String, val key: String, val ms: Long, val time: String)

    /**
     * Flattens the per-day lists into one list ordered by timestamp across all days.
     */
    private fun prayerTimes(d: WidgetData): List<PrayerTime> {
        val p = d.x.optJSONObject("prayer") ?: return emptyList()
        val out = mutableListOf<PrayerTime>()
        for (day in objects(p.optJSONArray("days"))) {
            val iso = day.optString("iso")
            for (t in objects(day.optJSONArray("list"))) {
                val ms = t.optLong("ms", 0L)
                // Entries without a positive timestamp are dropped; times are passed through
                // digits for the display language.
                if (ms > 0) out += PrayerTime(iso, t.optString("k"), ms, d.digits(t.optString("t")))
            }
        }
        return out.sortedBy { it.ms }
    }

    /**
     * During Ramadan, the day number and a countdown to the next fast boundary; before it, the
     * days left.
     */
    private fun ramadan(kit: Kit) {
        val d = kit.data
        if (!d.hasSnapshot) { kit.stale(); return }
        val r = d.x.optJSONObject("ramadan") ?: return kit.stale()
        val pick = kit.routeIntent(r.optString("r").ifEmpty { null }, "ramadan")
        kit.onTap(pick)
        // A missing or unreadable start date gives 0 here, and 0 is treated as day 1.
        val left = d.daysUntil(r.optString("startIso")) ?: 0L
        val length = r.optInt("length", 30)
        // Days until start of -4 gives day 5, 0 gives day 1, and 3 gives 0, which falls to the
        // countdown branch.
        val day = if (left <= 0) (-left + 1).toInt() else 0
        if (day in 1..length) {
            val now = System.currentTimeMillis()
            val times = prayerTimes(d)
            // Only fajr and maghrib matter here; the first of them still ahead is the next
            // boundary.
            val start = times.firstOrNull { it.ms > now && (it.key == "fajr" || it.key == "maghrib") }
            kit.add(kit.hbox(kit.icon(R.drawable.wi_prayer, size = 16), kit.gap(6),
                kit.inline(d.s(R.string.w_ramadan_day, d.n(day)), Role.ACCENT, 12f)))
            kit.add(kit.vflex())
            if (start == null) {
                kit.add(kit.caption(d.s(R.string.w_prayer_off), Role.SUB, lines = 2))
                return
            }
            // When the next boundary is maghrib, the caption uses the to-iftar text and the iftar
            // chip is highlighted; when it is fajr, the sahar ones.
            val sahur = start.key == "maghrib"
            kit.add(kit.caption(d.s(if (sahur) R.string.w_ramadan_to_iftar else R.string.w_ramadan_to_sahar), Role.SUB))
            kit.add(kit.chrono(start.ms, true, kit.w >= 170, Role.TEXT))
            kit.add(kit.gap(4))
            if (kit.wide) {
                // Both times come from the boundary's own day, with a dash when that day lacks
                // one.
                val fajr = times.firstOrNull { it.key == "fajr" && it.dayIso == start.dayIso }?.time
                val mag = times.firstOrNull { it.key == "maghrib" && it.dayIso == start.dayIso }?.time
                kit.add(kit.hbox(
                    kit.chip(d.s(R.string.w_ramadan_sahar) + " " + (fajr ?: "—"), !sahur),
                    kit.gap(6),
                    kit.chip(d.s(R.string.w_ramadan_iftar) + " " + (mag ?: "—"), sahur),
                ))
            } else {
                kit.add(kit.caption(d.s(if (sahur) R.string.w_ramadan_iftar else R.string.w_ramadan_sahar) + " " + start.time, Role.ACCENT))
            }
            return
        }
        kit.centerBody()
        val label = kit.hbox(kit.icon(R.drawable.wi_prayer, size = 16), kit.gap(4),
            kit.inline(d.s(R.string.w_ramadan_label), Role.ACCENT, 13f))
        kit.center(label)
        kit.add(label)
        kit.add(kit.gap(4))
        // After Ramadan ends, days until start is negative, so the count is clamped to 0; e.g. 35
        // days past a 30-day month shows 0.
        kit.add(kit.display(d.n(left.coerceAtLeast(0).toInt()), Role.TEXT, Gravity.CENTER))
        kit.add(kit.caption(d.s(R.string.w_ramadan_in_days), Role.SUB, Gravity.CENTER))
        if (kit.h >= 176) { kit.add(kit.gap(6)); kit.add(kit.center(kit.hbox(kit.chip(r.optString("start"))))) }
    }

    /**
     * Upcoming exams in snapshot order; narrow tiles show only the first as a big day count.
     */
    private fun exams(kit: Kit) {
        val d = kit.data
        if (!d.hasSnapshot) { kit.stale(); return }
        // An exam without a readable date counts as 0 days, so it is kept and shown as today.
        val list = objects(d.x.optJSONArray("exams")).map { it to (d.daysUntil(it.optString("iso")) ?: 0L) }
            .filter { it.second >= 0 }
        val open = kit.routeIntent(d.route("exams"), "exams")
        if (list.isEmpty()) {
            kit.add(kit.header(R.drawable.wi_quiz, d.s(R.string.w_exams_label), action = open))
            kit.message(R.drawable.wi_quiz, d.s(R.string.w_exams_empty), null, open); return
        }
        if (kit.w < 200) {
            val (e, days) = list.first()
            kit.add(kit.hbox(kit.icon(R.drawable.wi_quiz, size = 16), kit.gap(6),
                kit.inline(d.s(R.string.w_next_exam), Role.ACCENT, 12f)))
            kit.add(kit.vflex())
            // An exam today shows "!" and the today caption instead of a number.
            kit.add(kit.display(if (days == 0L) "!" else d.n(days.toInt()), Role.ACCENT))
            kit.add(kit.caption(d.s(if (days == 0L) R.string.w_today_word else R.string.w_days_left)))
            kit.add(kit.gap(4))
            kit.add(kit.title(e.optString("title")))
            // The tile opens the exam only when it has an id.
            e.optString("id").let { if (it.isNotEmpty()) kit.onTap(kit.itemIntent(it, null)) }
            return
        }
        kit.add(kit.header(R.drawable.wi_quiz, d.s(R.string.w_exams_label), d.n(list.size), action = open))
        kit.add(kit.gap(8))
        for ((i, pair) in list.take(fit(kit, 44, 40)).withIndex()) {
            val (e, days) = pair
            if (i > 0) kit.add(kit.gap(4))
            val r = WidgetItem(e.optString("id"), e.optString("id"), null, "", e.optString("title"), e.optString("date"),
                colorOf(e, kit.palette.accent), false, false, 0L, 0L, d.todayIso)
            val row = kit.row(r, null, kit.itemIntent(r.itemId, null), countdownLabel(kit, days))
            // Exams three days away or fewer get the BAD color on their trailing label.
            kit.textColor(row, R.id.w_row_trail, if (days <= 3) Role.BAD else Role.ACCENT)
            kit.add(row)
        }
    }

    /**
     * Days left to one exam date, with today's study time or the date on taller tiles.
     */
    private fun konkur(kit: Kit) {
        val d = kit.data
        if (!d.hasSnapshot) { kit.stale(); return }
        val k = d.x.optJSONObject("konkur")
        val open = kit.routeIntent(d.route("konkur"), "konkur")
        // A missing object or date gives null days, which joins a past date in the none message
        // below.
        val days = d.daysUntil(k?.optString("iso"))
        kit.centerBody()
        if (k == null || days == null || days < 0) {
            kit.message(R.drawable.wi_emoji_events, d.s(R.string.w_konkur_none), null, open); return
        }
        val label = kit.hbox(kit.icon(R.drawable.wi_emoji_events, size = 16), kit.gap(6),
            kit.inline(d.s(R.string.w_konkur_label), Role.ACCENT, 12f))
        kit.center(label)
        kit.add(label)
        kit.add(kit.gap(2))
        val count = kit.display(d.n(days.toInt()), Role.TEXT, Gravity.CENTER)
        // Tall tiles enlarge the day count to 60.
        if (kit.tall) count.setTextViewTextSize(R.id.w_text, TypedValue.COMPLEX_UNIT_DIP, 60f)
        kit.add(count)
        kit.add(kit.caption(d.s(R.string.w_days_to_go), Role.SUB, Gravity.CENTER))
        if (kit.h >= 176) {
            val studied = k.optString("today")
            kit.add(kit.gap(8)); kit.add(kit.center(kit.hbox(kit.chip(
            if (studied.isNotEmpty()) d.s(R.string.w_studied_today, studied) else k.optString("date"), true)))) }
        kit.onTap(open)
    }

    /**
     * One progress bar per project; a project with its own route opens it on tap.
     */
    private fun projects(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("projects"))
        val open = kit.routeIntent(d.route("work"), "work")
        kit.add(kit.header(R.drawable.wi_work, d.s(R.string.w_projects_label),
            if (all.isEmpty()) null else d.n(all.size), action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_work, d.s(R.string.w_projects_empty), null, open); return }
        kit.add(kit.gap(8))
        // Bars are taller than rows, so fit uses 34 per item with a 10 gap between them.
        for ((i, o) in all.take(fit(kit, 34, 40)).withIndex()) {
            if (i > 0) kit.add(kit.gap(10))
            val row = kit.progress(o.optString("title"), o.optString("sub"), o.optDouble("p", 0.0).toFloat(),
                kit.itemColor(colorOf(o, kit.palette.accent)))
            val route = o.optString("r").ifEmpty { null }
            if (route != null) row.setOnClickPendingIntent(R.id.w_pr, kit.routeIntent(route, "project|${o.optString("id")}"))
            kit.add(row)
        }
    }

    /** The next item of one agenda list (meetings or shifts); tall tiles list the ones after it. */
    private fun agendaNext(kit: Kit, kind: String, title: Int, icon: Int, empty: Int, route: String) {
        val d = kit.data
        // Needs fresh data because which entry is next depends on the clock.
        if (!d.fresh) { kit.stale(); return }
        val now = System.currentTimeMillis()
        // An entry with no end (0) is always kept; others only while their end is ahead.
        val upcoming = d.rows(d.x.optJSONArray(kind)).filter { it.end == 0L || it.end > now }
        val open = kit.routeIntent(d.route(route), kind)
        val next = upcoming.firstOrNull()
        if (next == null) {
            kit.add(kit.header(icon, d.s(title), action = open))
            kit.message(icon, d.s(empty), null, open); return
        }
        // A start of 0 never counts as live, because the range begins at 1.
        val live = next.start in 1..now
        // Today's entries say today in place of their sub text; e.g. a meeting today at 14:00
        // gives today · 14:00.
        val sub = listOf(if (next.date == d.todayIso) d.s(R.string.w_today_word) else next.sub, next.time)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        if (kit.short) {
            kit.centerBody(Gravity.CENTER_VERTICAL)
            val label = kit.hcell(kit.caption(if (live) d.s(R.string.w_now) else sub, Role.ACCENT), kit.title(next.title))
            label.setInt(R.id.w_box, "setGravity", Gravity.START)
            kit.add(kit.hbox(kit.badge(icon, kit.itemColor(next.color)), kit.gap(10), label))
            kit.onTap(kit.itemIntent(next.itemId, next.occurrence)); return
        }
        kit.add(kit.hbox(kit.icon(icon, size = 16), kit.gap(6), kit.inline(d.s(title), Role.ACCENT, 12f)))
        kit.add(kit.gap(6))
        kit.add(kit.lg(next.title, lines = if (kit.wide) 1 else 2))
        kit.add(kit.gap(2))
        kit.add(kit.caption(if (live) "${d.s(R.string.w_now)} · ${next.time}" else sub))
        kit.add(kit.vflex())
        if (!live) {
            val remaining = next.start - now
            // The countdown shows only for starts between 1 ms and 24 hours away; its base is
            // offset by the remaining time as in next().
            if (remaining >= 1L && remaining < 24L * 3600_000L) {
                kit.add(kit.chrono(next.start, true, false, Role.ACCENT).also {
                    it.setChronometer(R.id.w_chrono, SystemClock.elapsedRealtime() + remaining,
                        d.s(R.string.w_starts_in), true)
                })
            }
        }
        if (kit.tall) {
            // Tall tiles list the following entries, with fit reserving 150 above them.
            for (r in upcoming.drop(1).take(fit(kit, 44, 150))) {
                kit.add(kit.gap(4))
                kit.add(kit.row(r, null, kit.itemIntent(r.itemId, r.occurrence), r.time, if (r.date == d.todayIso) null else r.sub))
            }
        }
        kit.onTap(kit.itemIntent(next.itemId, next.occurrence))
    }

    /**
     * Today's classes as rows; each row opens that class's attendance route.
     */
    private fun teachToday(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONObject("teaching")?.optJSONArray("today"))
        val open = kit.routeIntent(d.route("teaching"), "teaching")
        kit.add(kit.header(R.drawable.wi_co_present, d.s(R.string.w_teach_today_label),
            if (all.isEmpty()) null else d.n(all.size), action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_co_present, d.s(R.string.w_teach_empty), null, open); return }
        kit.add(kit.gap(8))
        val now = System.currentTimeMillis()
        // Class rows are a little taller, so fit uses 48 each below a 44 header.
        val limit = fit(kit, 48, 44)
        for ((i, o) in all.take(limit).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            val r = classItem(kit, o)
            // A class is live when its start is set and past and its end is still ahead; its
            // trailing time becomes the now label in the accent color.
            val live = r.start in 1..now && r.end > now
            val row = kit.row(r, null, kit.routeIntent(o.optString("attendance").ifEmpty { null }, "att|${r.key}"),
                if (live) d.s(R.string.w_now) else r.time)
            if (live) kit.textColor(row, R.id.w_row_trail, Role.ACCENT)
            kit.add(row)
        }
        val more = more(kit, all.size - limit)
        if (more != null) {
            kit.add(kit.gap(4))
            kit.add(more)
        }
    }

    /**
     * The next class with shortcuts; wide tiles get attendance, gradebook and roster buttons,
     * others attendance alone.
     */
    private fun teachNext(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val n = d.x.optJSONObject("teaching")?.optJSONObject("next")
        val open = kit.routeIntent(d.route("teaching"), "teaching")
        if (n == null) {
            kit.add(kit.header(R.drawable.wi_how_to_reg, d.s(R.string.w_teach_next_label), action = open))
            kit.message(R.drawable.wi_co_present, d.s(R.string.w_teach_none), null, open); return
        }
        val r = classItem(kit, n)
        val now = System.currentTimeMillis()
        val live = r.start in 1..now && r.end > now
        kit.add(kit.hbox(kit.icon(R.drawable.wi_co_present, size = 16), kit.gap(6),
            kit.inline(if (live) d.s(R.string.w_now) else
                listOf(if (r.date == d.todayIso) d.s(R.string.w_today_word) else n.optString("day"), r.time)
                    .filter { it.isNotEmpty() }.joinToString(" · "), Role.ACCENT, 12f)))
        kit.add(kit.gap(4))
        kit.add(kit.lg(r.title))
        if (r.sub.isNotEmpty()) kit.add(kit.caption(r.sub))
        kit.add(kit.vflex())
        val att = kit.routeIntent(n.optString("attendance").ifEmpty { null }, "att")
        val grades = kit.routeIntent(n.optString("gradebook").ifEmpty { null }, "grades")
        val roster = kit.routeIntent(n.optString("roster").ifEmpty { null }, "roster")
        kit.add(if (kit.wide) kit.hbox(
            kit.button(R.layout.w_btn, R.drawable.wi_how_to_reg, d.s(R.string.w_attendance), att, true),
            kit.gap(6), kit.button(R.layout.w_btn, R.drawable.wi_grading, d.s(R.string.w_gradebook), grades),
            kit.gap(6), kit.button(R.layout.w_btn, R.drawable.wi_people, d.s(R.string.w_roster), roster),
        ) else kit.hbox(kit.button(R.layout.w_btn, R.drawable.wi_how_to_reg, d.s(R.string.w_attendance), att, true)))
        // The tile itself opens the class by its class id with no occurrence.
        kit.onTap(kit.itemIntent(r.itemId, null))
    }

    /** Builds the row item for one teaching class. */
    private fun classItem(kit: Kit, o: JSONObject): WidgetItem {
        // The sub line joins the student count (only when above 0) and the room, e.g. 24 students
        // and room B gives both joined with a dot.
        val d = kit.data
        val students = o.optInt("students")
        val room = listOf(
            if (students > 0) d.s(R.string.w_students, d.n(students)) else "",
            o.optString("room"),
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        // The item id is the class id, not the row key, so taps open the class; the date defaults
        // to today when absent.
        return WidgetItem(o.optString("key"), o.optString("classId"), o.optLong("occ").takeIf { o.has("occ") },
            o.optString("time"), o.optString("title"), room, colorOf(o, -15293622),
            false, false, o.optLong("start"), o.optLong("end"),
            o.optString("date", d.todayIso))
    }

    /**
     * The timetable rows that have not ended, with live ones marked.
     */
    private fun timetable(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = d.rows(d.x.optJSONArray("timetable"))
        val open = kit.routeIntent(d.route("timetable"), "timetable")
        kit.add(kit.header(R.drawable.wi_school, d.s(R.string.w_timetable_title),
            if (all.isEmpty()) null else d.n(all.size), action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_school, d.s(R.string.w_timetable_empty), null, open); return }
        kit.add(kit.gap(8))
        val now = System.currentTimeMillis()
        // When every row has ended, all rows are shown instead, so the tile is not empty late in
        // the day.
        val shown = all.filter { it.end == 0L || it.end > now }.ifEmpty { all.toList() }
        val limit = fit(kit, 44, 40)
        for ((i, r) in shown.take(limit).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            // Live means started (start at least 1) and not yet ended.
            val live = r.start in 1..now && r.end > now
            val row = kit.row(r, null, kit.itemIntent(r.itemId, r.occurrence),
                if (live) d.s(R.string.w_now) else r.time)
            if (live) kit.textColor(row, R.id.w_row_trail, Role.ACCENT)
            kit.add(row)
        }
        // The overflow count is taken from the shown rows, not from all rows.
        val more = more(kit, shown.size - limit)
        if (more != null) {
            kit.add(kit.gap(4))
            kit.add(more)
        }
    }

    /**
     * Recent notes as rows with a pinned mark, plus a new-note button in the header.
     */
    private fun notes(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("notes"))
        val open = kit.routeIntent(d.route("notes"), "notes")
        kit.add(kit.header(R.drawable.wi_sticky_note_2, d.s(R.string.w_notes_label), null,
            R.drawable.wi_add, kit.routeIntent(d.route("newNote"), "newNote"), open))
        if (all.isEmpty()) {
            kit.message(R.drawable.wi_edit_note, d.s(R.string.w_notes_empty), null,
                kit.routeIntent(d.route("newNote"), "newNote")); return
        }
        kit.add(kit.gap(8))
        for ((i, o) in all.take(fit(kit, 50, 40)).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            // Pinned notes get a pin prefix on their title.
            val r = WidgetItem(o.optString("id"), o.optString("id"), null, "", (if (o.optBoolean("pinned")) "📌 " else "") + o.optString("title"),
                o.optString("snip"), colorOf(o, kit.palette.accent), false, false, 0L, 0L, d.todayIso)
            // A color stripe is passed only when the note has its own color; otherwise null.
            kit.add(kit.row(r, null, kit.routeIntent(o.optString("r"), "note|${r.key}"),
                o.optString("when"), color = if (o.has("color")) r.color else null))
        }
    }

    /**
     * One note in full; id picks it, otherwise the first entry of the "note" object.
     */
    private fun note(kit: Kit, id: String?) {
        val d = kit.data
        if (!d.hasSnapshot) { kit.stale(); return }
        val all = d.x.optJSONObject("note")
        // Falls back to the first key when id is null or not present.
        val o = id?.let { all?.optJSONObject(it) }
            ?: all?.keys()?.asSequence()?.firstOrNull()?.let { all.optJSONObject(it) }
            ?: run {
                kit.message(R.drawable.wi_push_pin, d.s(R.string.w_note_none), null,
                    kit.routeIntent(d.route("notes"), "notes")); return
            }
        kit.add(kit.hbox(kit.icon(R.drawable.wi_push_pin, size = 16), kit.gap(6),
            kit.inline(o.optString("when"), Role.SUB, 11f)))
        kit.add(kit.gap(6))
        kit.add(kit.lg(o.optString("title"), lines = 2))
        kit.add(kit.gap(4))
        // Body lines fill the height left after the header and title at 19 per line, at least 1;
        // an inner height of 160 gives (160 - 84) / 19 = 4 lines.
        val lines = ((kit.innerH - 84) / 19).coerceAtLeast(1)
        kit.add(kit.body(o.optString("body"), Role.SUB, lines = lines))
        kit.onTap(kit.routeIntent(o.optString("r"), "note"))
    }

    /**
     * Today's mood as five tappable faces; a tap records its value for today.
     */
    private fun mood(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        // A missing object or value gives 0, which means no mood set: the header asks and no face
        // is highlighted.
        val today = d.x.optJSONObject("mood")?.optInt("v", 0) ?: 0
        val open = kit.routeIntent(d.route("mood"), "mood")
        kit.add(kit.header(R.drawable.wi_mood,
            d.s(if (today in 1..5) MOOD_LABELS[today - 1] else R.string.w_mood_ask),
            if (today in 1..5) d.s(R.string.w_mood_saved) else null,
            action = open, tint = Role.ACCENT))
        kit.add(kit.vflex())
        val row = kit.hbox()
        for (v in 1..5) {
            val cell = kit.rv(R.layout.w_emoji)
            cell.setTextViewText(R.id.w_emoji_text, MOODS[v - 1])
            kit.tint(cell, R.id.w_emoji_bg, if (v == today) Role.ACCENT else Role.SURFACE)
            // Fades the moods that were not picked.
            if (today in 1..5 && v != today)
                kit.textArgb(cell, R.id.w_emoji_text, 0x73000000)
            // Faces are smaller on tiles narrower than 200.
            cell.setTextViewTextSize(R.id.w_emoji_text, TypedValue.COMPLEX_UNIT_DIP, if (kit.w < 200) 18f else 24f)
            // Each face's action carries its own value and today's date.
            cell.setOnClickPendingIntent(R.id.w_emoji, kit.action("mood|$v") {
                it.putExtra("t", "mood").putExtra("v", v).putExtra("date", d.todayIso)
            })
            cell.setContentDescription(R.id.w_emoji, d.s(MOOD_LABELS[v - 1]))
            row.addView(R.id.w_box, cell)
        }
        kit.add(row)
        kit.add(kit.vflex())
    }

    /**
     * One habit as a large ring cell, centered; id picks it, else the first habit.
     */
    private fun habit(kit: Kit, id: String?) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("habits"))
        val o = all.firstOrNull { it.optString("id") == id } ?: all.firstOrNull() ?: run {
            kit.message(R.drawable.wi_local_fire_department, d.s(R.string.w_habits_empty), null,
                kit.routeIntent(d.route("habits"), "habits")); return
        }
        kit.centerBody()
        // On tiles at least 140 high, 40 is kept for the name and streak lines; the diameter is
        // clamped to 48..120.
        val dia = minOf(kit.innerW, kit.innerH - (if (kit.h >= 140) 40 else 0)).coerceIn(48, 120)
        val cell = habitCell(kit, o, dia)
        // Short tiles hide the streak line to leave room for the ring.
        if (kit.h < 140) cell.setViewVisibility(R.id.w_hb_streak, View.GONE)
        kit.add(kit.hbox(kit.hflex(), cell, kit.hflex()))
    }

    /**
     * Habits due today in a grid of ring cells, with done over total in the header.
     */
    private fun habits(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        // A habit without a "due" flag counts as due.
        val all = objects(d.x.optJSONArray("habits")).filter { it.optBoolean("due", true) }
        val open = kit.routeIntent(d.route("habits"), "habits")
        val done = all.count { it.optBoolean("done") }
        kit.add(kit.header(R.drawable.wi_local_fire_department, d.s(R.string.w_habits_label),
            if (all.isEmpty()) null else "${d.n(done)}/${d.n(all.size)}", action = open))
        if (all.isEmpty()) {
            kit.message(R.drawable.wi_local_fire_department, d.s(R.string.w_habits_empty), null, open); return
        }
        kit.add(kit.vflex())
        val dia = if (kit.tall) 52 else 44
        // One column per 66 of width, held to 2..6; an inner width of 300 gives 4 columns.
        val per = (kit.innerW / 66).coerceIn(2, 6)
        // A second row appears only on tiles at least 230 high; habits beyond the shown rows are
        // not listed.
        val rows = if (kit.h >= 230) 2 else 1
        for (r in 0 until rows) {
            val slice = all.drop(r * per).take(per)
            if (slice.isEmpty()) break
            if (r > 0) kit.add(kit.gap(10))
            val row = kit.hbox()
            for (o in slice) row.addView(R.id.w_box, habitCell(kit, o, dia))
            // The last row is padded with empty cells so every row has the same columns and cell
            // widths.
            repeat(per - slice.size) { row.addView(R.id.w_box, kit.hcell()) }
            kit.add(row)
        }
        kit.add(kit.vflex())
    }

    /**
     * Builds one habit cell: progress ring, check or emoji, name, streak, and a tap that toggles
     * or opens the habit.
     */
    private fun habitCell(kit: Kit, o: JSONObject, dia: Int): RemoteViews {
        val d = kit.data
        val views = kit.rv(R.layout.w_habit)
        val color = kit.itemColor(colorOf(o, kit.palette.accent))
        val done = o.optBoolean("done")
        // A done habit always draws a full ring, whatever its stored progress.
        val frac = if (done) 1f else o.optDouble("p", 0.0).toFloat()
        val size = dia.toFloat()
        // Ring stroke is a tenth of the diameter, held to 4..7; a 52 ring gets 5.2.
        views.setImageViewBitmap(R.id.w_hb_ring, kit.ringBitmap(dia, (size / 10f).coerceIn(4f, 7f), frac, color, kit.ringTrack()))
        if (done) {
            views.setViewVisibility(R.id.w_hb_check, View.VISIBLE); views.setViewVisibility(R.id.w_hb_icon, View.GONE)
            kit.tintArgb(views, R.id.w_hb_check, color)
            // The check mark is sized to 45% of the ring; per-view layout sizes are set only on
            // Android 12 (API 31) and later.
            val inner = size * 0.45f
            val px = (kit.ctx.resources.displayMetrics.density * inner).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setViewLayoutWidth(R.id.w_hb_check, inner, TypedValue.COMPLEX_UNIT_DIP)
                views.setViewLayoutHeight(R.id.w_hb_check, inner, TypedValue.COMPLEX_UNIT_DIP)
            } else if (px > 0) views.setViewPadding(R.id.w_hb_check, 0, 0, 0, 0)
        } else {
            views.setTextViewText(R.id.w_hb_icon, o.optString("emoji").ifEmpty { "•" })
            kit.textArgb(views, R.id.w_hb_icon, color)
            // The emoji is sized to the ring; a 52 ring gives about 18.6.
            views.setTextViewTextSize(R.id.w_hb_icon, TypedValue.COMPLEX_UNIT_DIP, size / 2.8f)
        }
        views.setTextViewText(R.id.w_hb_name, o.optString("name"))
        kit.textColor(views, R.id.w_hb_name, Role.TEXT)
        val streak = o.optInt("streak")
        views.setTextViewText(R.id.w_hb_streak, if (streak > 0) "🔥 ${d.n(streak)}" else " ")
        kit.textColor(views, R.id.w_hb_streak, Role.SUB)
        val id = o.optString("id")
        // Habits are binary unless the snapshot says otherwise; binary ones toggle in place to the
        // opposite state, others open their route or the habits route.
        val action = if (o.optBoolean("binary", true))
            kit.action("habit|$id|${!done}") {
                it.putExtra("t", "habit").putExtra("id", id).putExtra("date", d.todayIso).putExtra("done", !done)
            }
        else kit.routeIntent(o.optString("r").ifEmpty { d.route("habits") }, "habit|$id")
        views.setOnClickPendingIntent(R.id.w_hb, action)
        views.setContentDescription(R.id.w_hb, o.optString("name"))
        return views
    }

    /**
     * Goals as progress bars with a rounded percent label.
     */
    private fun goals(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("goals"))
        val open = kit.routeIntent(d.route("goals"), "goals")
        kit.add(kit.header(R.drawable.wi_flag, d.s(R.string.w_goals_label),
            if (all.isEmpty()) null else d.n(all.size), action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_flag, d.s(R.string.w_goals_empty), null, open); return }
        kit.add(kit.gap(8))
        for ((i, o) in all.take(fit(kit, 34, 40)).withIndex()) {
            if (i > 0) kit.add(kit.gap(10))
            val p = o.optDouble("p", 0.0).toFloat()
            val title = o.optString("title")
            // p of 0.375 gives 38 with the Persian percent sign, swapped for % when the language
            // is English; digits then localizes the numerals.
            var v = (100f * p).roundToInt().toString() + "٪"
            if (d.lang == "en") v = v.replace("٪", "%")
            val row = kit.progress(title, d.digits(v), p, kit.itemColor(colorOf(o, kit.palette.accent)))
            val route = o.optString("r").ifEmpty { null }
            // Only goals with their own route get a per-row tap; the rest fall to the tile-wide
            // goals tap.
            if (route != null) row.setOnClickPendingIntent(R.id.w_pr, kit.routeIntent(route, "goal|${o.optString("id")}"))
            kit.add(row)
        }
        kit.onTap(open)
    }

    /**
     * Routines with steps done over total and a percent.
     */
    private fun routines(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val all = objects(d.x.optJSONArray("routines"))
        val open = kit.routeIntent(d.route("routines"), "routines")
        kit.add(kit.header(R.drawable.wi_autorenew, d.s(R.string.w_routines_label), action = open))
        if (all.isEmpty()) { kit.message(R.drawable.wi_autorenew, d.s(R.string.w_routines_empty), null, open); return }
        kit.add(kit.gap(8))
        for ((i, o) in all.take(fit(kit, 44, 40)).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            val steps = o.optInt("steps"); val already = o.optInt("done")
            // A routine counts as done only when it has steps and all are done.
            val r = WidgetItem(o.optString("id"), o.optString("id"), null, "", o.optString("name"),
                if (steps > 0) d.s(R.string.w_steps, d.n(already), d.n(steps)) else "",
                colorOf(o, kit.palette.accent), steps > 0 && already >= steps,
                false, 0L, 0L, d.todayIso)
            val pct = if (steps > 0) {
                // Integer division truncates: 2 of 3 steps gives 66, not 67.
                val raw = (already * 100 / steps).toString() + "٪"
                d.digits(if (d.lang == "en") raw.replace("٪", "%") else raw)
            } else null
            kit.add(kit.row(r, null, kit.routeIntent(o.optString("r").ifEmpty { d.route("routines") }, "routine|${r.key}"),
                pct))
        }
    }

    /**
     * A weekly bar chart of completed items, with done, focus and habit stats on tall tiles.
     */
    private fun reports(kit: Kit) {
        val d = kit.data
        val o = d.x.optJSONObject("reports") ?: return kit.stale()
        val days = objects(o.optJSONArray("days"))
        val open = kit.routeIntent(d.route("reports"), "reports")
        // The rate is shown only when present; -1 marks it absent.
        val rate = o.optInt("rate", -1)
        kit.add(kit.header(R.drawable.wi_bar_chart, d.s(R.string.w_reports_title),
            if (rate >= 0) d.s(R.string.w_rate, d.digits(rate.toString())) else null, action = open, tint = Role.ACCENT))
        kit.add(kit.gap(8))
        val values = days.map { it.optInt("done").toFloat() }
        // Same height rule as the focus week chart: 34 plus 84 on tall tiles or 22 otherwise is
        // reserved.
        val bh = (kit.innerH - 34 - (if (kit.tall) 84 else 22)).coerceIn(28, 140)
        kit.add(kit.image(kit.barsBitmap(kit.innerW, bh, values, days.size - 1)))
        kit.add(kit.gap(4))
        val labels = kit.hbox()
        for (day in days) {
            val cell = kit.rv(R.layout.w_day_cell)
            cell.setTextViewText(R.id.w_dc_text, day.optString("wd"))
            kit.textColor(cell, R.id.w_dc_text, Role.SUB)
            cell.setTextViewTextSize(R.id.w_dc_text, TypedValue.COMPLEX_UNIT_DIP, 10f)
            labels.addView(R.id.w_box, cell)
        }
        kit.add(labels)
        if (kit.tall) {
            kit.add(kit.vflex())
            kit.add(kit.hbox(
                kit.stat(d.n(o.optInt("done")), d.s(R.string.w_stat_done)),
                kit.gap(8), kit.stat(o.optString("focus").ifEmpty { "—" }, d.s(R.string.w_stat_focus)),
                kit.gap(8), kit.stat(d.n(o.optInt("habits")), d.s(R.string.w_stat_habits)),
            ))
        }
        kit.onTap(open)
    }

    /**
     * Days to one countdown entry, with the date on tall tiles; list, icon and empty text let the
     * occasion tile reuse it.
     */
    private fun countdown(kit: Kit, id: String?, list: String = "countdowns", icon: Int = R.drawable.wi_hourglass_top, empty: Int = R.string.w_countdown_none) {
        val d = kit.data
        // Past entries are dropped; an entry without a readable date counts as 0 days and is kept.
        val all = objects(d.x.optJSONArray(list)).filter { (d.daysUntil(it.optString("iso")) ?: 0L) >= 0 }
        val o = all.firstOrNull { it.optString("id") == id } ?: all.firstOrNull()
        if (o == null) {
            // The stale view is used only when there is no snapshot; with one, an empty list gets
            // the none message.
            if (!d.hasSnapshot) { kit.stale(); return }
            kit.centerBody()
            kit.message(icon, d.s(empty), null, kit.launch("today", "today"))
            return
        }
        val days = d.daysUntil(o.optString("iso")) ?: 0L
        kit.centerBody()
        val label = kit.hbox(
            kit.icon(icon, size = 16), kit.gap(4),
            kit.inline(o.optString("title"), Role.TEXT, 13f),
        )
        kit.center(label)
        kit.add(label)
        kit.add(kit.gap(4))
        // The target day itself shows a today banner instead of a number.
        if (days == 0L) kit.add(kit.hero(d.s(R.string.w_today_word) + " 🎉", Role.ACCENT, Gravity.CENTER))
        else {
            kit.add(kit.display(d.n(Math.abs(days).toInt()), Role.ACCENT, Gravity.CENTER))
            kit.add(kit.caption(d.s(if (days > 0) R.string.w_days_left else R.string.w_days_since), Role.SUB, Gravity.CENTER))
        }
        if (kit.h >= 176) { kit.add(kit.gap(6)); kit.add(kit.center(kit.hbox(kit.chip(o.optString("date"))))) }
        // Both taps are set in this order: the item first, then the entry's own route when it has
        // one.
        o.optString("id").takeIf { it.isNotEmpty() }?.let { kit.onTap(kit.itemIntent(it, null)) }
        o.optString("r").takeIf { it.isNotEmpty() }?.let { kit.onTap(kit.routeIntent(it, "$list|r")) }
    }

    /**
     * A list tile: one row per item, with an add button in the header.
     * [view] is the key of the list this shows.
     */
    private fun list(kit: Kit, view: String, title: Int, icon: Int, empty: Int, footer: RemoteViews? = null, change: PendingIntent? = null) {
        // listsUsable gates the whole list; without it a tile that has no picker shows stale, and
        // a switchable tile keeps its picker and asks to open or set up the app.
        val d = kit.data
        if (!d.listsUsable) {
            if (change == null) { kit.stale(); return }
            kit.add(kit.header(icon, d.s(title), pickAction = change))
            // The open-app text is used when a snapshot exists, the setup text when none does.
            kit.message(icon, d.s(if (d.hasSnapshot) R.string.w_open_app else R.string.w_setup_app), null,
                kit.launch("today", "stale"))
            return
        }
        val f = d.x.optJSONObject("lists")?.optJSONObject(view)
        // The list's own title and route from the snapshot win over the passed defaults.
        val label = f?.optString("title")?.ifEmpty { null } ?: d.s(title)
        val open = f?.optString("route")?.ifEmpty { null } ?: d.route(view)
        val go = kit.routeIntent(open, "list|$view")
        // No entry for this view in "lists" gets an open-app message instead of an empty list.
        if (f == null) {
            kit.add(kit.header(icon, label, action = go, pickAction = change))
            kit.message(icon, d.s(R.string.w_open_app), null, go); return
        }
        val all = WidgetViews.rows(d, view) ?: emptyList()
        // The larger of the stated count and the rows actually sent, so the header shows the full
        // total when the rows are cut short.
        val count = maxOf(f.optInt("count", all.size), all.size)
        // The overdue list tints its header count with the BAD role when it has any items.
        val overdue = view == "overdue"
        kit.add(kit.header(icon, label,
            if (count > 0) d.n(count) else null,
            R.drawable.wi_add, kit.launch("quickAdd", "add|$view"), go,
            if (overdue && count > 0) Role.BAD else Role.SUB,
            change))
        kit.add(kit.gap(8))
        // An empty list with a footer shows the footer centered between spacers instead of the
        // empty message.
        if (all.isEmpty()) {
            if (footer != null) {
                kit.add(kit.vflex()); kit.add(footer); kit.add(kit.vflex())
            } else kit.message(R.drawable.wi_celebration, d.s(empty), null, go)
            return
        }
        kit.scrollList(view, all) { it.time.ifEmpty { null } }
        // A stated count of 12 with 5 rows sent gives a caption for 7 more, which opens the list
        // on tap.
        val more = more(kit, count - all.size)
        if (more != null) {
            kit.add(kit.gap(4))
            more.setOnClickPendingIntent(R.id.w_text, go)
            kit.add(more)
        }
        if (footer != null) { kit.add(kit.gap(6)); kit.add(footer) }
    }

    /**
     * Colors are read as longs and narrowed to Int, so an unsigned ARGB value above Int.MAX_VALUE
     * keeps its bits: 4294901760 becomes -65536.
     */
    private fun colorOf(o: JSONObject, fallback: Int): Int =
        (o.optLong("color", fallback.toLong())).toInt()

    /**
     * Nothing is added for zero or negative overflow.
     */
    private fun more(kit: Kit, count: Int): RemoteViews? {
        if (count <= 0) return null
        return kit.caption(kit.data.s(R.string.w_more, kit.data.n(count)), Role.SUB, Gravity.CENTER)
    }

    private fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        // Entries that are not JSON objects are skipped, so indices in the result may not match
        // the array.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * 0 gives today, 1 tomorrow, larger values in-N-days, and negative values N days ago using the
     * absolute count.
     */
    private fun countdownLabel(kit: Kit, days: Long): String = when {
        days == 0L -> kit.data.s(R.string.w_today_word)
        days == 1L -> kit.data.s(R.string.w_tomorrow)
        days > 0 -> kit.data.s(R.string.w_in_days, kit.data.n(days.toInt()))
        else -> kit.data.s(R.string.w_days_ago, kit.data.n((-days).toInt()))
    }

    /**
     * A ring of today's done over total items.
     */
    private fun progress(kit: Kit) {
        val d = kit.data
        // Only a missing item list is stale; an empty one shows a dash.
        if (d.items == null) { kit.stale(); return }
        val total = d.total
        val frac = if (total == 0) 0f else d.done.toFloat() / total
        val pct = (100f * frac).roundToInt()
        kit.centerBody()
        kit.add(kit.ring(
            minOf(kit.innerW, kit.innerH - (if (kit.h >= 150) 34 else 0)).coerceIn(64, 150), frac,
            if (total == 0) "—" else d.digits("$pct٪".replace("٪", if (d.lang == "en") "%" else "٪")),
            d.s(R.string.w_done_word)))
        if (kit.h >= 150) {
            kit.add(kit.gap(8))
            kit.add(kit.caption(d.progressLabel ?: d.s(R.string.w_empty_today), Role.SUB, Gravity.CENTER))
        }
        kit.onTap(kit.launch("today", "today"))
    }

    /**
     * Shortcuts to add a task, event or note, or start focus, sized to the tile.
     */
    private fun quickAdd(kit: Kit) {
        val d = kit.data
        val task = kit.launch("quickAdd", "task")
        val event = kit.routeIntent(d.route("newEvent"), "event")
        val note = kit.routeIntent(d.route("newNote"), "note")
        val focus = kit.routeIntent(d.route("focus"), "focus")
        // Tiles under 150 wide get only a round add-task button.
        if (kit.w < 150) {
            kit.centerBody()
            kit.add(kit.center(kit.hbox(kit.button(VoiceRenderers.roundButtonFor(kit), R.drawable.wi_add,
                d.s(R.string.w_add), task, true))))
            kit.onTap(task)
            return
        }
        // A short tile gets one bar: the add-task button, plus event and note icons when wide and
        // a focus icon from 320 wide.
        if (kit.short) {
            kit.centerBody(Gravity.CENTER_VERTICAL)
            val row = kit.hbox(kit.button(R.layout.w_btn, R.drawable.wi_add, d.s(R.string.w_add_task_hint), task, true))
            if (kit.wide) {
                row.addView(R.id.w_box, kit.gap(8))
                row.addView(R.id.w_box, kit.button(R.layout.w_iconbtn, R.drawable.wi_event, d.s(R.string.w_add_event), event))
                row.addView(R.id.w_box, kit.gap(6))
                row.addView(R.id.w_box, kit.button(R.layout.w_iconbtn, R.drawable.wi_edit_note, d.s(R.string.w_add_note), note))
                if (kit.w >= 320) {
                    row.addView(R.id.w_box, kit.gap(6))
                    row.addView(R.id.w_box, kit.button(R.layout.w_iconbtn, R.drawable.wi_timer, d.s(R.string.w_focus_label), focus))
                }
            }
            kit.add(row)
            return
        }
        kit.add(kit.header(R.drawable.wi_add_circle, d.s(R.string.w_quick_add_label)))
        kit.add(kit.gap(8))
        val tiles = kit.hfill(
            kit.button(R.layout.w_tile, R.drawable.wi_add_task, d.s(R.string.w_add_task), task, true),
            kit.gap(8),
            kit.button(R.layout.w_tile, R.drawable.wi_event, d.s(R.string.w_add_event), event),
            kit.gap(8),
            kit.button(R.layout.w_tile, R.drawable.wi_edit_note, d.s(R.string.w_add_note), note),
        )
        // Only wide tiles add the focus tile to the row.
        if (kit.wide) {
            tiles.addView(R.id.w_box, kit.gap(8))
            tiles.addView(R.id.w_box, kit.button(R.layout.w_tile, R.drawable.wi_timer, d.s(R.string.w_focus_label), focus))
        }
        kit.add(tiles)
    }

    /**
     * Glasses of water against a goal with an add-a-glass button.
     */
    private fun water(kit: Kit) {
        val d = kit.data
        val o = d.x.optJSONObject("water") ?: return kit.stale()
        if (!d.fresh) { kit.stale(); return }
        val glasses = o.optInt("n")
        // The goal defaults to 8 and is kept at least 1 for the ring fraction.
        val goal = o.optInt("goal", 8).coerceAtLeast(1)
        // The action key includes today's count, so it changes after each added glass; the extras
        // carry only the type and date.
        val add = kit.action("water|${d.todayIso}|$glasses") {
            it.putExtra("t", "water").putExtra("date", d.todayIso)
        }
        val open = kit.routeIntent(d.route("water"), "water")
        val label = "${d.n(glasses)}/${d.n(goal)}"
        // Wide but short tiles get a row layout; all others fall to the ring below.
        if (kit.wide && kit.h < 200) {
            kit.add(kit.header(R.drawable.wi_water_drop, d.s(R.string.w_water_label),
                d.s(R.string.w_water_ml, d.n(o.optInt("ml", 250) * glasses)), action = open))
            kit.add(kit.vflex())
            val count = kit.hcell(kit.hero(label), kit.caption(d.s(R.string.w_glasses)))
            count.setInt(R.id.w_box, "setGravity", Gravity.START)
            kit.add(kit.hbox(count, kit.button(R.layout.w_iconbtn_big, R.drawable.wi_add, d.s(R.string.w_water_add), add, true)))
            kit.add(kit.gap(8))
            kit.add(kit.image(kit.dotsBitmap(kit.innerW, 8, glasses, goal)))
            kit.onTap(open)
            return
        }
        kit.centerBody()
        // The ring takes the smaller of width and height minus 64 for the button, clamped to
        // 52..120.
        val dia = minOf(kit.innerW, kit.innerH - 64).coerceIn(52, 120)
        kit.add(kit.ring(dia, glasses.toFloat() / goal, label, d.s(R.string.w_glasses),
            icon = R.drawable.wi_water_drop, thickness = (dia / 5.5f).coerceIn(12f, 22f)))
        kit.add(kit.gap(8))
        kit.add(kit.center(kit.hbox(kit.button(R.layout.w_btn_wrap, R.drawable.wi_add, d.s(R.string.w_water_add), add, true))))
        kit.onTap(open)
    }

    /** A date tile with the weekday, number, month, and, when room allows, the other calendars and holiday. */
    private fun date(kit: Kit) {
        val d = kit.data
        val day = d.day
        kit.centerBody()
        val tint = if (day.isOff) Role.BAD else Role.TEXT
        // Short or narrow tiles show only the weekday and number.
        if (kit.short || kit.w < 120) {
            kit.add(kit.caption(day.weekday, Role.ACCENT, Gravity.CENTER))
            kit.add(kit.hero(day.dayNumber, tint, Gravity.CENTER))
        } else {
            kit.add(kit.eyebrow(day.weekday, Role.ACCENT, Gravity.CENTER))
            kit.add(kit.gap(2))
            kit.add(kit.display(day.dayNumber, tint, Gravity.CENTER).also {
                // Larger number on big tiles.
                if (kit.tall && kit.w >= 200) it.setTextViewTextSize(R.id.w_text,
                    TypedValue.COMPLEX_UNIT_DIP, 64f)
            })
            kit.add(kit.gap(2))
            kit.add(kit.title(day.monthYear, Role.TEXT, Gravity.CENTER))
            // At heights 172 to 189 the other calendars fit on one line; from 190 they are split
            // onto two lines at the separator.
            if (kit.h in 172..189 && day.others.isNotBlank()) {
                kit.add(kit.gap(2))
                kit.add(kit.caption(day.others.trim(), Role.SUB, Gravity.CENTER))
            } else if (kit.h >= 190 && day.others.isNotBlank()) {
                kit.add(kit.gap(4))
                kit.add(kit.caption(day.others.replace(" · ", "\n"), Role.SUB, Gravity.CENTER, 2))
            }
            // The holiday chip needs at least 180 of height.
            if (kit.h >= 180 && day.holiday.isNotBlank()) {
                kit.add(kit.gap(6)); kit.add(kit.center(kit.hbox(kit.chip(day.holiday.trim(), color = kit.palette.bad))))
            }
        }
        // The accessibility description is the day's full title in every layout.
        kit.describe(day.title)
        kit.onTap(kit.routeIntent(d.route("calendar"), "calendar"))
    }

    /** The weekday over the date, with the other calendars and holiday when room allows. */
    private fun dateMinimal(kit: Kit) {
        val d = kit.data
        val day = d.day
        kit.centerBody(Gravity.CENTER_VERTICAL)
        kit.add(kit.xl(day.weekday))
        kit.add(kit.gap(2))
        kit.add(kit.title("${day.dayNumber} ${day.monthYear}", Role.TEXT))
        // The meta line needs at least 112 of height, and turns BAD on a day off.
        if (kit.h >= 112) {
            val meta = listOf(day.others, day.holiday).filter(String::isNotBlank).joinToString(" · ")
            if (meta.isNotEmpty()) {
                kit.add(kit.gap(4)); kit.add(kit.caption(meta, if (day.isOff) Role.BAD else Role.SUB))
            }
        }
        kit.describe(day.title)
        kit.onTap(kit.routeIntent(d.route("calendar"), "calendar"))
    }

    /**
     * The weekday and day number on one side; the month, the other calendars
     * and the holiday beside them.
     */
    private fun dateTriple(kit: Kit) {
        val d = kit.data
        val day = d.day
        kit.centerBody(Gravity.CENTER_VERTICAL)
        val start = kit.hcellWrap(
            kit.eyebrow(day.weekday, Role.ACCENT, Gravity.CENTER),
            kit.display(day.dayNumber, if (day.isOff) Role.BAD else Role.TEXT, Gravity.CENTER),
        )
        val end = kit.hcell().also { col ->
            col.setInt(R.id.w_box, "setGravity", Gravity.START or Gravity.CENTER_VERTICAL)
            col.addView(R.id.w_box, kit.lg(day.monthYear))
            // Each other calendar form is one part of the joined string; tiles at least 140 high
            // show two of them, others one.
            val forms = day.others.split(" · ").filter { !it.isBlank() }
            val many = if (kit.h >= 140) 2 else 1
            for (text in forms.take(many)) {
                col.addView(R.id.w_box, kit.gap(4))
                col.addView(R.id.w_box, kit.hbox(
                    kit.icon(R.drawable.wi_today, Role.SUB, 16), kit.gap(6),
                    kit.inline(text, Role.SUB, 12f)))
            }
            // The holiday chip needs at least 120 of height.
            if (day.holiday.isNotBlank() && kit.h >= 120) {
                col.addView(R.id.w_box, kit.gap(6))
                col.addView(R.id.w_box, kit.hbox(kit.chip(day.holiday.trim(), color = kit.palette.bad)))
            }
        }
        kit.add(kit.hbox(start, kit.gap(14), end))
        kit.describe(day.title)
        kit.onTap(kit.routeIntent(d.route("calendar"), "calendar"))
    }

    /** The week as a row of day numbers, with dots for what is filed there. */
    private fun week(kit: Kit) {
        val d = kit.data
        val days = objects(d.x.optJSONArray("week"))
        val open = kit.routeIntent(d.route("calendar"), "calendar")
        // The week must have exactly seven days and include today; otherwise the snapshot is
        // treated as stale.
        if (days.size != 7 || days.isEmpty() || days.none { it.optString("iso") == d.todayIso }) {
            kit.stale(); return
        }
        // A header is added only on tiles at least 110 high; shorter tiles just center the row.
        if (kit.h >= 110) {
            kit.add(kit.header(R.drawable.wi_view_week, d.day.monthYear, d.progressLabel, action = open))
            kit.add(kit.vflex())
        } else kit.centerBody(Gravity.CENTER_VERTICAL)
        val row = kit.hbox()
        for (day in days) {
            val cell = kit.rv(R.layout.w_week_cell)
            val today = day.optString("iso") == d.todayIso
            // ISO dates compare as strings in date order, so this marks days before today.
            val past = day.optString("iso") < d.todayIso
            cell.setTextViewText(R.id.w_wc_wd, day.optString("wd"))
            kit.textColor(cell, R.id.w_wc_wd, if (today) Role.ACCENT else Role.SUB)
            cell.setTextViewText(R.id.w_wc_day, day.optString("day"))
            if (today) {
                cell.setViewVisibility(R.id.w_wc_bg, View.VISIBLE); kit.tint(cell, R.id.w_wc_bg, Role.ACCENT)
                kit.textColor(cell, R.id.w_wc_day, Role.ON_ACCENT)
            } else kit.textColor(cell, R.id.w_wc_day, when {
                day.optBoolean("off") -> Role.BAD
                past -> Role.SUB
                else -> Role.TEXT
            })
            val n = day.optInt("n")
            // Up to three dots per day; 5 items show three.
            cell.setTextViewText(R.id.w_wc_count, if (n > 0) "•".repeat(minOf(n, 3)) else " ")
            kit.textColor(cell, R.id.w_wc_count, if (today) Role.ACCENT else Role.SUB)
            // A day opens its own route only when it has one; otherwise the tile-wide calendar tap
            // applies.
            day.optString("r").ifEmpty { null }?.let {
                cell.setOnClickPendingIntent(R.id.w_wc, kit.routeIntent(it, "day|${day.optString("iso")}"))
            }
            row.addView(R.id.w_box, cell)
        }
        kit.add(row)
        if (kit.h >= 110) kit.add(kit.vflex())
        kit.onTap(open)
    }

    /** The month on a day grid; a day with a route opens it on tap. */
    private fun month(kit: Kit) {
        val d = kit.data
        // Picks the month whose first and last ISO dates bracket today; none gives the stale view.
        val current = objects(d.x.optJSONArray("months"))
            .firstOrNull { it.optString("first") <= d.todayIso && d.todayIso <= it.optString("last") }
            ?: run { kit.stale(); return }
        val open = kit.routeIntent(d.route("calendar"), "calendar")
        kit.add(kit.header(R.drawable.wi_calendar_month, current.optString("title"),
            d.day.weekday, action = open, tint = Role.ACCENT))
        kit.add(kit.gap(4))
        val wds = current.optJSONArray("wds")
        val heads = kit.hbox()
        for (col in 0 until 7) {
            val cell = kit.rv(R.layout.w_day_cell)
            // A missing weekday array leaves the header cells empty.
            cell.setTextViewText(R.id.w_dc_text, wds?.optString(col) ?: "")
            kit.textColor(cell, R.id.w_dc_text, Role.SUB)
            cell.setTextViewTextSize(R.id.w_dc_text, TypedValue.COMPLEX_UNIT_DIP, 10f)
            heads.addView(R.id.w_box, cell)
        }
        kit.add(heads)
        kit.add(kit.gap(2))
        val cells = objects(current.optJSONArray("cells"))
        // Rounds up to whole weeks: 35 cells give 5 rows, 36 give 6.
        val weeks = (cells.size + 6) / 7
        val grid = kit.vfill()
        for (w in 0 until weeks) {
            val line = kit.rv(R.layout.w_hfill)
            for (col in 0 until 7) {
                val cell = cells.getOrNull(w * 7 + col)
                val view = kit.rv(R.layout.w_day_cell)
                val day = cell?.optString("d") ?: ""
                view.setTextViewText(R.id.w_dc_text, day)
                // Cells beyond the array or without a day number stay blank with no color or tap.
                if (cell != null && day.isNotEmpty()) {
                    val iso = cell.optString("iso")
                    val today = iso == d.todayIso
                    if (today) {
                        view.setViewVisibility(R.id.w_dc_bg, View.VISIBLE); kit.tint(view, R.id.w_dc_bg, Role.ACCENT)
                        kit.textColor(view, R.id.w_dc_text, Role.ON_ACCENT)
                    } else {
                        kit.textColor(view, R.id.w_dc_text, when {
                            cell.optBoolean("off") -> Role.BAD
                            iso < d.todayIso -> Role.SUB
                            else -> Role.TEXT
                        })
                    }
                    // Event dots need a tile at least 220 high and are not shown on today.
                    if (cell.optInt("n") > 0 && !today && kit.h >= 220) {
                        view.setViewVisibility(R.id.w_dc_dot, View.VISIBLE); kit.tint(view, R.id.w_dc_dot, Role.ACCENT)
                    }
                    cell.optString("r").ifEmpty { null }?.let {
                        view.setOnClickPendingIntent(R.id.w_dc, kit.routeIntent(it, "day|$iso"))
                    }
                }
                line.addView(R.id.w_box, view)
            }
            grid.addView(R.id.w_box, line)
        }
        kit.add(grid)
        kit.onTap(open)
    }

    /** Renders the view picked for a switchable tile: today or one of the lists. */
    private fun switchable(kit: Kit, viewId: String?) {
        // The stored view id is resolved against the tile's kind before anything is drawn.
        val view = WidgetViews.viewOf(kit.kind, viewId)
        val pick = WidgetViews.pickIntent(kit.ctx, kit.widgetId)
        // The today view also gets the picker, so the user can switch back to a list.
        if (view == "today") { today(kit, pick); return }
        val meta = WidgetViews.meta(view)
        list(kit, view, meta.title, meta.icon, meta.empty, change = pick)
    }

    /**
     * The next payment and, on wide tiles, a list of upcoming ones.
     */
    private fun money(kit: Kit) {
        val d = kit.data
        if (!d.fresh) { kit.stale(); return }
        val o = d.x.optJSONObject("money") ?: return kit.stale()
        val open = kit.routeIntent(o.optString("r").ifEmpty { null }, "money")
        // Any unit other than rial is shown as toman.
        val unit = d.s(if (o.optString("unit") == "rial") R.string.w_money_rial else R.string.w_money_toman)
        val next = o.optJSONObject("next")
        if (next == null) {
            kit.add(kit.header(R.drawable.wi_payments, d.s(R.string.w_money_label), action = open))
            kit.message(R.drawable.wi_celebration, d.s(R.string.w_money_none), null, open)
            return
        }
        val overdue = next.optBoolean("overdue")
        // The next payment's own route wins; otherwise the money route.
        val pick = kit.routeIntent(next.optString("r").ifEmpty { null } ?: o.optString("r"), "money|next")

        if (!kit.wide) {
            kit.add(kit.hbox(kit.icon(R.drawable.wi_payments, size = 16), kit.gap(6),
                kit.inline(d.s(R.string.w_money_next), Role.ACCENT, 12f)))
            kit.add(kit.vflex())
            // The when-caption turns BAD for an overdue payment.
            kit.add(kit.caption(next.optString("when"), if (overdue) Role.BAD else Role.SUB))
            kit.add(kit.lg(next.optString("title"), lines = if (kit.h >= 150) 2 else 1))
            kit.add(kit.gap(4))
            kit.add(kit.hbox(
                kit.inline(next.optString("amount"), if (next.optBoolean("in")) Role.GOOD else Role.TEXT, 17f),
                kit.gap(4), kit.inline(unit, Role.SUB, 11f),
            ))
            kit.onTap(pick)
            return
        }
        val overdueCount = o.optInt("overdue")
        kit.add(kit.header(R.drawable.wi_payments, d.s(R.string.w_money_label),
            if (overdueCount > 0) d.s(R.string.w_money_overdue, d.n(overdueCount))
            else o.optString("net30").ifEmpty { null },
            action = open,
            tint = when {
                overdueCount > 0 -> Role.BAD
                o.optBoolean("netIn") -> Role.GOOD
                else -> Role.SUB
            }))
        kit.add(kit.gap(8))
        // An overdue next payment is placed first; rows with the same id and date appear once.
        val rows = ((if (overdue) listOf(next) else emptyList()) + objects(o.optJSONArray("upcoming")))
            .distinctBy { it.optString("id") + it.optString("iso") }
        val limit = fit(kit, 44, 54)
        for ((i, row) in rows.take(limit).withIndex()) {
            if (i > 0) kit.add(kit.gap(4))
            val item = moneyItem(row)
            val view = kit.row(item, null,
                kit.routeIntent(row.optString("r").ifEmpty { null } ?: o.optString("r"), "money|${row.optString("id")}"))
            if (row.optBoolean("overdue")) kit.textColor(view, R.id.w_row_trail, Role.BAD)
            kit.add(view)
        }
        // The limit is capped at the row count so the overflow is never negative.
        val more = more(kit, rows.size - minOf(limit, rows.size))
        if (more != null) {
            kit.add(kit.gap(4))
            kit.add(more)
        }
    }

    /**
     * The key joins id and date, so repeats of one payment on different dates stay separate rows.
     */
    private fun moneyItem(o: JSONObject) = WidgetItem(
        "${o.optString("id")}@${o.optString("iso")}", o.optString("id"), null,
        o.optString("amount"), o.optString("title"), o.optString("when"),
        if (o.optBoolean("in")) -14498466 else -1750963, false,
        false, 0L, 0L, o.optString("iso"),
    )

    /** How many rows of height [each] fit below a header of [headerHeight]. */
    private fun fit(kit: Kit, each: Int, headerHeight: Int = 34): Int =
        ((kit.innerH - headerHeight + 4) / (each - 2)).coerceAtLeast(1)
}
