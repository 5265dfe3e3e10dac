/*
 * Builds learning widget content from the app's snapshot JSON. It can produce a compact flashcards
 * row that is returned for a caller to place, or fill the whole reading widget. Each path reads
 * its section of `kit.data.x` and gives up when that section or the snapshot is missing: the
 * footer returns null and the reading widget calls `kit.stale()`. Taps go through
 * `kit.routeIntent`, which gets the stored route or null, plus a fallback target string. The
 * reading widget shows only a ring on narrow sizes. When wide, it shows a header, then the ring
 * beside per-book progress rows, trimmed to fit the height.
 */
package ir.seltalix.app.widgets

import android.view.Gravity
import android.widget.RemoteViews
import ir.seltalix.app.R
import org.json.JSONArray
import org.json.JSONObject

object LearningRenderers {
    /** The JSON objects of [array], skipping other entries; empty for null. */
    private fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        // `optJSONObject` gives null for entries that are not objects, so `mapNotNull` drops
        // numbers, strings and nulls instead of throwing.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /** A compact flashcards footer row: the due count, opening the deck when
     *  exactly one deck is due, otherwise the flashcards route. Null when
     *  nothing is due or no snapshot exists. */
    fun flashcardsFooter(kit: Kit): RemoteViews? {
        if (!kit.data.hasSnapshot) return null
        val fc = kit.data.x.optJSONObject("flashcards") ?: return null
        val count = fc.optInt("count", 0)
        if (count <= 0) return null
        val decksWithDue = objects(fc.optJSONArray("decks")).filter { it.optInt("due", 0) > 0 }
        // With exactly one due deck, that deck's route is used; with none or several,
        // `singleOrNull` is null and the section route applies. A missing deck route comes back as
        // "" rather than null and is turned into null on the next line.
        val singleRoute = decksWithDue.singleOrNull()?.optString("route") ?: fc.optString("route")
        val intent = kit.routeIntent(singleRoute.ifEmpty { null }, "flashcards")
        val line = kit.data.s(R.string.w_flashcards_due, kit.data.n(count))
        val singleTitle = decksWithDue.singleOrNull()?.optString("title").orEmpty()
        return kit.hbox(
            kit.icon(R.drawable.wi_quiz, size = 16),
            kit.gap(8),
            // Deck name beside the count when one deck is due and there is room.
            if (singleTitle.isNotEmpty() && kit.wide)
                kit.hcellFill(
                    kit.body(line, Role.TEXT),
                    kit.caption(singleTitle),
                )
            else
                kit.hcellFill(kit.body(line, Role.TEXT)),
            kit.icon(R.drawable.wi_chevron_right, Role.SUB, 16),
        ).also { it.setOnClickPendingIntent(R.id.w_box, intent) }
    }

    fun reading(kit: Kit) {
        val data = kit.data
        if (!data.hasSnapshot) { kit.stale(); return }
        val reading = data.x.optJSONObject("reading")
        if (reading == null) { kit.stale(); return }
        val route = reading.optString("route").ifEmpty { null }
        val open = kit.routeIntent(route, "reading")
        val pagesToday = reading.optInt("pagesToday", 0)
        val goal = reading.optInt("pagesGoal", 0)
        val books = reading.optInt("booksThisYear", 0)
        val target = reading.optInt("booksGoal", 0)
        val booksLine = if (target > 0) data.s(R.string.w_reading_year_of,
            data.n(books), data.n(target))
            else data.s(R.string.w_reading_year, data.n(books))
        val rows = objects(reading.optJSONArray("books"))

        val ringLabel = if (goal > 0) "${data.n(pagesToday)} / ${data.n(goal)}" else data.n(pagesToday)
        // The ratio is capped at 1, so overshooting the goal still draws a full ring: 30 of 20
        // pages gives 1.0, and 12 of 20 gives 0.6. A goal of 0 or less draws no fill.
        val ringFraction = if (goal > 0) (pagesToday.toFloat() / goal).coerceAtMost(1f) else 0f
        // True only for a positive goal that has been met, for example goal 20 with 20 pages read.
        // Goal 0 is never done.
        val ringDone = goal in 1..pagesToday
        val accentColor = if (ringDone) kit.color(Role.GOOD) else kit.palette.accent

        if (!kit.wide) {
            kit.centerBody()
            // The ring side is the smaller of the inner width and the inner height less 40,
            // clamped to 52..110. For example, 150 by 130 gives 90, and the label font is 90/5.5 ≈
            // 16.4sp.
            val size = minOf(kit.innerW, kit.innerH - 40).coerceIn(52, 110)
            kit.add(kit.ring(size, ringFraction, ringLabel,
                sub = data.s(R.string.w_reading_pages),
                color = accentColor, fontSizeSp = (size / 5.5f).coerceIn(11f, 20f)))
            if (kit.h >= 140) {
                kit.add(kit.gap(6))
                kit.add(kit.caption(booksLine, Role.SUB, Gravity.CENTER))
            }
            kit.onTap(open)
            return
        }

        kit.add(kit.header(R.drawable.wi_menu_book, data.s(R.string.w_reading_label), booksLine,
            action = open))
        kit.add(kit.gap(8))

        if (rows.isEmpty()) {
            kit.message(R.drawable.wi_menu_book, data.s(R.string.w_reading_none), null, open)
            return
        }

        // Left column: the pages ring over today's caption.
        val ring = kit.ring(56, ringFraction, ringLabel, sub = null,
            color = accentColor, fontSizeSp = 11f)
        // This is the width left for the book rows beside the 56dp ring and 12dp gap, never below
        // 80.
        val rowWidth = maxOf(80, kit.innerW - 68)

        // One progress line per book; tapping a title opens that book.
        val maxRows = maxOf(1, minOf(rows.size, (kit.innerH - 40) / 34))
        val progressRows = ArrayList<RemoteViews>()
        rows.take(maxRows).forEachIndexed { index, book ->
            if (index > 0) progressRows.add(kit.gap(6))
            val cTotal = book.optInt("pages", 0)
            val cPage = book.optInt("page", 0)
            val vitals = if (cTotal > 0) "${data.n(cPage)} / ${data.n(cTotal)}"
                else data.n(cPage)
            // The bar uses the stored "progress" clamped to 0..1, not page divided by pages. A
            // book without that field shows an empty bar.
            val bookFraction = if (book.has("progress")) book.optDouble("progress").toFloat().coerceIn(0f, 1f) else 0f
            val rowView = kit.progress(book.optString("title"), vitals, bookFraction,
                widthDp = rowWidth)
            val bookRoute = book.optString("route").ifEmpty { null }
            val bookOpen = kit.routeIntent(bookRoute, "reading|${book.optString("id")}")
            rowView.setOnClickPendingIntent(R.id.w_pr_title, bookOpen)
            progressRows.add(rowView)
        }
        val progress = kit.hcellFill(*progressRows.toTypedArray())
        val labelLine = kit.caption(data.s(R.string.w_reading_today), Role.SUB, Gravity.CENTER)
        val stats = kit.hcellWrap(ring, kit.gap(2), labelLine)
        kit.add(kit.hbox(kit.center(stats), kit.gap(12), progress))
        // The count of hidden books appears only when the list was cut and the widget is at least
        // 170 high.
        if (rows.size > maxRows && kit.h >= 170) {
            kit.add(kit.gap(4))
            kit.add(kit.caption(data.s(R.string.w_more,
                data.n(rows.size - maxRows)), Role.SUB, Gravity.CENTER))
        }
        kit.onTap(open)
    }
}
