/*
 * Checks that every widget kind, drawn from the fixture snapshot, shows a text taken from its own
 * part of that snapshot. Each test saves one snapshot and then places a new widget per kind, so
 * kinds never share a drawn view. The expected strings trace back to values in
 * WidgetFixture.snapshot. The last test removes the snapshot and checks that each kind either
 * falls back to the local date or shows its label with the setup message.
 */
package ir.seltalix.app.widgets

import ir.seltalix.app.R
import ir.seltalix.app.widgets.WidgetFixture.obj
import ir.seltalix.app.widgets.WidgetKind.*
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each kind, placed at its default size on a snapshot, draws its own texts; grouped by renderer file. */
@RunWith(RobolectricTestRunner::class)
class WidgetKindsTest {
    /**
     * A kind that appears in more than one test, such as REVIEWS, is placed anew each time. The
     * failure message lists every text drawn, so a missing text shows what appeared instead.
     */
    private fun draws(vararg expected: Pair<WidgetKind, String>) {
        // The teaching kinds are drawn with their gate open; WidgetRulesTest covers them closed.
        WidgetFixture.save(WidgetFixture.snapshot(x = arrayOf("gates" to obj("teacher" to true))))
        for ((kind, text) in expected) {
            val texts = WidgetFixture.texts(WidgetFixture.place(kind))
            assertTrue("${kind.key} shows \"$text\" in $texts", texts.contains(text))
        }
    }

    /**
     * The expected values follow from the fixture: "33%" from done 1 of total 3, KONKUR "90" from
     * a date 90 days ahead, and WATER "3/8" from n 3 of goal 8.
     */
    @Test fun widgetRenderersKinds() = draws(
        TODAY to "Buy flowers", INBOX to "Call the plumber", OVERDUE to "Pay the rent", LIST to "Dentist visit",
        NEXT to "Call grandma", PROGRESS to "33%", QUICK_ADD to "Add a task…", DATE to "Monday",
        DATE_TRIPLE to "19 Esfand 1405", DATE_MINIMAL to "1 March 2027", WEEK to "March 2027", MONTH to "This month",
        COUNTDOWN to "Holiday trip", OCCASION to "Mum's birthday", HABITS to "Read", HABIT to "Read",
        GOALS to "Run 100 km", ROUTINES to "Morning routine", MOOD to "Good", FOCUS to "Today: 50m",
        FOCUS_WEEK to "4h 40m", REPORTS to "80%", NOTES to "Shopping", NOTE to "Milk, eggs and bread", WATER to "3/8",
        MEDS to "Vitamin D", NUTRITION to "1200", WEIGHT to "71.8", TIMETABLE to "Chemistry", EXAMS to "Physics final",
        KONKUR to "90", PROJECTS to "Garden shed", MEETING to "Budget review", SHIFT to "Night ward",
        TEACH_TODAY to "Algebra 7B", TEACH_NEXT to "Algebra 7B", PRAYER to "04:30", REVIEWS to "Review chapter 3",
        ASSIGNED to "Draft the report", MONEY to "Internet", RAMADAN to "days until Ramadan",
    )

    @Test fun signalsRenderersKinds() = draws(
        QAZA to "10", DHIKR to "Subhan Allah", CHORES to "Take out the bins", NEXT_SHIFT to "Night shift",
        BOOKINGS to "Haircut", GRADES to "17.5", TIMETABLE_WEEK to "Maths",
    )

    /**
     * REVIEWS is expected to show the flashcards count of 12 here, while the renderer test expects
     * its review row; both come from the same snapshot.
     */
    @Test fun learningRenderersKinds() = draws(READING to "12 / 20", REVIEWS to "12 flashcards due")

    @Test fun newsRenderersKind() = draws(NEWS to "Rain expected this weekend")

    @Test fun voiceRenderersKind() {
        WidgetFixture.save(WidgetFixture.snapshot())
        // At 250×110 the voice card is expected to show exactly this one text and nothing else.
        assertEquals(listOf("Say what to add"), WidgetFixture.texts(WidgetFixture.place(VOICE, 250, 110)))
    }

    /** Without a snapshot every kind that needs one shows its setup card; the date kinds use the local date. */
    @Test fun everyKindWithoutSnapshot() {
        // Removes the stored snapshot entirely, rather than storing an empty one.
        WidgetFixture.save(null)
        // The full English weekday name of the local date, such as "Tuesday"; with no snapshot,
        // the date kinds can only use this.
        val weekday = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        val app = WidgetFixture.app
        for (kind in WidgetKind.entries) {
            // Every kind is placed at the small size of 110×110 dp.
            val texts = WidgetFixture.texts(WidgetFixture.place(kind, 110, 110))
            when (kind) {
                DATE, DATE_TRIPLE, DATE_MINIMAL -> assertTrue("${kind.key}: $texts", texts.contains(weekday))
                TODAY -> assertTrue(texts.contains(app.getString(R.string.w_open_app)))
                // These two kinds are placed but nothing is asserted about what they show.
                QUICK_ADD, VOICE -> {}
                // The list tile is titled by its view, "upcoming" until one is picked.
                else -> assertEquals(kind.key, listOf(app.getString(if (kind == LIST) R.string.w_list_upcoming else kind.label),
                    app.getString(R.string.w_setup_app)), texts)
            }
        }
    }
}
