/*
 * Checks the rules shared by all cards. A snapshot dated any day other than today is stale: TODAY
 * may use a matching "ahead" entry, lists survive up to a week, and other cards show their label
 * with the open-app text. A row toggle goes through WidgetClickActivity, updates counts and is
 * ignored when it changes nothing or is for another day. Gated kinds lock and route to a paywall,
 * and a failed build falls back to a label card. Theme and language come from the widget's saved
 * theme, the night qualifier and the snapshot's lang and rtl.
 */
package ir.seltalix.app.widgets

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ir.seltalix.app.R
import ir.seltalix.app.widgets.WidgetFixture.app
import ir.seltalix.app.widgets.WidgetFixture.arr
import ir.seltalix.app.widgets.WidgetFixture.day
import ir.seltalix.app.widgets.WidgetFixture.obj
import ir.seltalix.app.widgets.WidgetFixture.place
import ir.seltalix.app.widgets.WidgetFixture.row
import ir.seltalix.app.widgets.WidgetFixture.save
import ir.seltalix.app.widgets.WidgetFixture.snapshot
import ir.seltalix.app.widgets.WidgetFixture.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules every card rests on: freshness and look-ahead, pending taps, gates, fallback, theme and language. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    /**
     * The open-app text that stale and fallback cards show under their label.
     */
    private val refresh get() = app.getString(R.string.w_open_app)

    /**
     * A snapshot from yesterday: TODAY takes the look-ahead entry dated today and no longer shows
     * the snapshot's own items.
     */
    @Test fun staleSnapshotUsesLookAheadAndKeepsListsForAWeek() {
        val ahead = obj("date" to day(), "done" to 0, "total" to 1, "items" to arr(row("a1", "Look-ahead task")))
        // "ahead" holds per-day entries shaped like the snapshot's top level; only the one dated
        // today is expected to be used.
        save(snapshot(day(-1)).put("ahead", arr(ahead)))
        val today = texts(place(WidgetKind.TODAY))
        assertTrue(today.toString(), "Look-ahead task" in today && "Buy flowers" !in today)
        // Cards that need today's data show the stale card; lists stay for a week.
        assertEquals(listOf(app.getString(R.string.w_meds_label), refresh), texts(place(WidgetKind.MEDS)))
        assertTrue("Call the plumber" in texts(place(WidgetKind.INBOX)))

        // Eight days old is past the week lists are kept, so even INBOX shows the open-app text
        // instead of its rows.
        save(snapshot(day(-8)))
        assertTrue(refresh in texts(place(WidgetKind.TODAY)))
        val inbox = texts(place(WidgetKind.INBOX))
        assertTrue(inbox.toString(), refresh in inbox && "Call the plumber" !in inbox)
        // A snapshot dated after today is no more usable than an old one.
        save(snapshot(day(1)))
        val future = place(WidgetKind.INBOX)
        assertFalse("Call the plumber" in texts(future))
    }

    /** A tap on a list row's check goes through WidgetClickActivity to the receiver; the redraw counts it once. */
    @Test fun pendingTogglesRedrawTheCards() {
        save(snapshot())
        val today = place(WidgetKind.TODAY)
        val progress = place(WidgetKind.PROGRESS)
        assertTrue("33%" in texts(progress))
        // Climbs from the row's title through its parents until one holds the row's check view,
        // then clicks that check.
        generateSequence(WidgetFixture.find(WidgetFixture.view(today), "Buy flowers")) { it.parent as? View }
            .firstNotNullOf { it.findViewById<View>(R.id.w_row_check) }.performClick()
        // The click is expected to start WidgetClickActivity rather than change anything directly.
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(WidgetClickActivity::class.java.name, tap.component?.className)
        // Creating the activity is what records the toggle; afterwards progress goes from 1 of 3
        // (33%) to 2 of 3 (67%).
        Robolectric.buildActivity(WidgetClickActivity::class.java, tap).create()
        assertTrue(texts(progress).toString(), "67%" in texts(progress))
        assertTrue("2 of 3 done" in texts(today))

        // A toggle equal to the snapshot's state, or one for another day, changes no count.
        fun send(vararg extras: Pair<String, Any>) = WidgetActionReceiver().onReceive(app,
            Intent(WidgetActionReceiver.ACTION).apply { extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, "$v") } })
        // t2 is already done in the snapshot, so a done=true toggle matches its state and changes
        // no count.
        send("t" to "toggle", "key" to "t2", "id" to "t2", "date" to day(), "done" to true)
        // Dated yesterday, so it does not apply to today's snapshot.
        send("t" to "toggle", "key" to "t3", "id" to "t3", "date" to day(-1), "done" to true)
        assertTrue("67%" in texts(progress))
    }

    @Test fun gatedKindsLockWithoutTheirGate() {
        // No teacher gate is set, but a paywall route is given for the locked card's tap.
        save(snapshot(x = arrayOf("routes" to obj("paywallTeacher" to "/paywall/teacher"))))
        val id = place(WidgetKind.TEACH_TODAY)
        val locked = texts(id)
        assertTrue(locked.toString(), app.getString(R.string.w_pro_body) in locked && "Algebra 7B" !in locked)
        // Tapping the locked card's root is expected to start an activity carrying the paywall
        // route.
        WidgetFixture.view(id).findViewById<View>(R.id.w_root).performClick()
        assertEquals("/paywall/teacher", shadowOf(app).nextStartedActivity.getStringExtra("ir.seltalix.app.widgets.ROUTE"))
        // Without a fresh snapshot the gated card is stale, not locked.
        save(snapshot(day(-1)))
        assertEquals(listOf(app.getString(R.string.w_teach_next_label), refresh), texts(place(WidgetKind.TEACH_NEXT)))
        // Only the two teaching kinds report a gate in the catalogue; every other kind maps to
        // null and is filtered out.
        val gates = AppHomeWidgetsHost.INSTANCE.catalogue(app, "en").associate { it["kind"] to it["gate"] }
        assertEquals(mapOf("teachToday" to "teacher", "teachNext" to "teacher"), gates.filterValues { it != null })
    }

    @Test fun aFailingBuildShowsTheFallbackCard() {
        save(snapshot())
        val data = WidgetData.load(app)
        // Any access to resources throws, which makes the build fail.
        val broken = object : ContextWrapper(app) {
            override fun getResources(): Resources = throw IllegalStateException("no resources")
        }
        val views = HomeWidgets.safeBuild(broken, data, WidgetKind.HABITS, WidgetTheme.AUTO, false, 250, 180, 1, null)
        // safeBuild is expected to catch the failure and return the fallback layout, showing the
        // kind's label and the open-app text.
        assertEquals(R.layout.w_fallback, views.layoutId)
        assertEquals(listOf(app.getString(R.string.w_habits_label), refresh), texts(views.apply(app, FrameLayout(app))))
    }

    @Test fun chosenThemeAndSnapshotLanguage() {
        save(snapshot())
        fun title(id: Int) = WidgetFixture.view(id).findViewById<TextView>(R.id.w_h_title).currentTextColor
        val id = place(WidgetKind.HABITS)
        // With the default AUTO theme and no night qualifier, the title uses the light palette.
        assertEquals(LIGHT_P.text, title(id))
        // Saving a theme alone does not redraw anything; updateAll must run before the new color
        // shows.
        WidgetConfig.INSTANCE.save(app, id, WidgetTheme.MIDNIGHT, null)
        HomeWidgets.updateAll(app)
        assertEquals(WidgetTheme.MIDNIGHT.palette(app, false).text, title(id))

        // With lang "fa" and rtl true, PROGRESS shows 33% in Persian digits and its root is laid
        // out right to left.
        save(snapshot().put("lang", "fa").put("rtl", true))
        val fa = place(WidgetKind.PROGRESS)
        assertTrue(texts(fa).toString(), "۳۳٪" in texts(fa))
        assertEquals(View.LAYOUT_DIRECTION_RTL, WidgetFixture.view(fa).findViewById<View>(R.id.w_root).layoutDirection)
    }

    /**
     * Runs under the night resource qualifier, so the AUTO theme is expected to pick the dark
     * palette.
     */
    @Config(qualifiers = "night")
    @Test fun autoThemeFollowsTheNight() {
        save(snapshot())
        val title = WidgetFixture.view(place(WidgetKind.HABITS)).findViewById<TextView>(R.id.w_h_title)
        assertEquals(DARK_P.text, title.currentTextColor)
    }
}
