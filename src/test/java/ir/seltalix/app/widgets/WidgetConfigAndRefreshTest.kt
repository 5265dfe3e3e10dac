/*
 * Drives WidgetConfigActivity as a user would and checks the widget refresh alarm, with
 * WidgetBench supplying stored snapshots, placement and rendered texts. The configure test binds
 * widget 42 to TodayWidgetProvider on the shadow manager, taps labels found in the view tree, and
 * after Save reads the theme and selection back through WidgetConfig. The refresh test watches the
 * single AlarmManager alarm move from just after midnight to just after a prayer slot, and
 * disappear once the last widget is disabled.
 */
package ir.seltalix.app.widgets

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The configure screen (WidgetConfigActivity) and the refresh alarm (WidgetUpdateReceiver). */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigAndRefreshTest {
    /**
     * A bench per test; its init replaces DartExecutor's Dart side.
     */
    private val b = WidgetBench()

    /**
     * Flattens the view tree depth-first, each parent before its children, so last() finds the
     * matching label that comes latest.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The user tapping the control labelled [text] (the last such label: the preview comes first). */
    private fun Activity.tapLabel(text: String) {
        var v: View = views(window.decorView).last { it is TextView && it.text.toString() == text }
        // Labels sit inside clickable containers, so the loop climbs to the nearest ancestor that
        // has a click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    @Test
    fun saveKeepsTheChosenThemeAndListAndRedraws() {
        val upcoming = JSONObject().put("title", "Upcoming")
            .put("items", JSONArray().put(JSONObject().put("key", "k1").put("id", "t1").put("title", "Milk")))
        // The snapshot holds one list, upcoming, with a single item, and one list choice, work
        // with sub 3, which the screen shows as "Work · 3".
        b.store(JSONObject().put("lists", JSONObject().put("upcoming", upcoming))
            .put("choices", JSONObject().put("lists", JSONArray().put(JSONObject().put("id", "work").put("title", "Work").put("sub", "3")))))
        val id = 42
        // Binds widget 42 to TodayWidgetProvider without a launcher placement, so the screen can
        // find the widget's kind from its id.
        shadowOf(b.manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(b.ctx, TodayWidgetProvider::class.java) })
        val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val shown = WidgetBench.texts(screen.window.decorView)
        // On failure, the message prints every text shown.
        assertTrue(shown.toString(), shown.containsAll(listOf("Widget settings", "Dark", "Today", "Work · 3", "Save")))

        screen.tapLabel("Dark")
        screen.tapLabel("Upcoming")
        // The preview follows the choice: a list tile headed by its title.
        assertEquals(2, WidgetBench.texts(screen.window.decorView).count { it == "Upcoming" })
        screen.tapLabel("Save")
        assertEquals(WidgetTheme.DARK, WidgetConfig.INSTANCE.theme(b.ctx, id, WidgetKind.TODAY))
        assertEquals("upcoming", WidgetConfig.INSTANCE.selection(b.ctx, id))
        // The screen returns RESULT_OK with the widget id, as AppWidgetManager's configure
        // protocol requires.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(screen.isFinishing)
        // Saving redraws the placed widget with the chosen list.
        assertTrue(b.texts(id).toString(), "Upcoming" in b.texts(id))
    }

    @Test
    fun theRefreshAlarmFollowsMidnightOrThePrayerSlotAndGoesWithTheLastWidget() {
        val alarms = shadowOf(b.ctx.getSystemService(AlarmManager::class.java))
        fun water(n: Int) = JSONObject().put("water", JSONObject().put("n", n).put("goal", 8))
        b.store(water(1))
        val water = b.place(WaterWidgetProvider::class.java)
        // The start of tomorrow in the default zone, plus five seconds.
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 5000
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(midnight, alarm.triggerAtMs)
        assertEquals(HomeWidgets.ACTION_MIDNIGHT, shadowOf(alarm.operation).savedIntent.action)

        // The alarm and a change of date redraw the cards.
        b.store(water(2))
        // fireAlarm sends the pending intent, and idle lets the resulting redraw run.
        alarms.fireAlarm(alarm)
        b.idle()
        assertTrue("2/8" in b.texts(water))
        b.store(water(3))
        // A date change also redraws, with no alarm involved.
        b.ctx.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        b.idle()
        assertTrue("3/8" in b.texts(water))

        // With a prayer card, just after its slot ends when that comes first.
        val slot = (System.currentTimeMillis() + midnight) / 2
        // A prayer day for today with one entry whose time is slot.
        b.store(water(3).put("prayer", JSONObject().put("days", JSONArray().put(JSONObject().put("iso", b.today)
            .put("list", JSONArray().put(JSONObject().put("k", "asr").put("ms", slot).put("t", "15:00")))))))
        val prayer = b.place(PrayerWidgetProvider::class.java)
        // Still a single alarm, moved to one second after the slot.
        assertEquals(slot + 1000, alarms.scheduledAlarms.single().triggerAtMs)

        b.remove(water); b.remove(prayer)
        // onDisabled is called by hand after both widgets are dropped, and it cancels the alarm.
        PrayerWidgetProvider().onDisabled(b.ctx)
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
