/*
 * Exercises OngoingChannel directly, without an engine, by passing it MethodCalls with a kind, a
 * plan and an empty channelId and capturing the reply. It then checks the active notifications,
 * the tick alarms held by AlarmManager and the RemoteViews those notifications inflate to. A plan
 * is a JSON array of posts, each with a notification id, a start time at, a title and optional
 * fields. Sync shows the post that started last, or the first when none has started, and arms an
 * alarm for the next one. Alarm firings and time or boot broadcasts are handled on the receiver's
 * own thread, so await polls while also idling the main looper.
 */
package ir.seltalix.app.ongoing

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.seltalix.app.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Dart's calls on ir.seltalix.app/ongoing, the tick alarm and the system broadcasts. */
@RunWith(RobolectricTestRunner::class)
class OngoingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Taken once when the test class is built; tests that sleep toward later times take a fresh
     * start instead.
     */
    private val now = System.currentTimeMillis()

    private fun call(method: String, kind: String?, posts: String? = null): Any? {
        var out: Any? = "no reply"
        // The reply starts as "no reply" so a missing answer shows, and an error keeps only its
        // code.
        OngoingChannel(app).onMethodCall(MethodCall(method, mapOf("kind" to kind, "posts" to posts, "channelId" to "")),
            object : MethodChannel.Result {
                override fun success(result: Any?) { out = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { out = errorCode }
                override fun notImplemented() { out = "notImplemented" }
            })
        return out
    }

    private fun post(id: Int, at: Long, title: String, vararg fields: Pair<String, Any>) =
        JSONObject(mapOf("id" to id, "at" to at, "title" to title) + fields)

    private fun plan(vararg posts: JSONObject) = JSONArray(posts.toList()).toString()

    private fun shown(id: Int) = nm.activeNotifications.firstOrNull { it.id == id }?.notification

    private fun titleOf(id: Int) = shown(id)?.extras?.getString("android.title")

    /**
     * Inflates the RemoteViews into a throwaway parent so its views can be looked up.
     */
    private fun inflate(views: RemoteViews): View = views.apply(app, FrameLayout(app))

    /** Waits for the receiver's own thread. */
    private fun await(what: () -> Boolean) {
        // Gives up after 5 seconds, and idles the main looper on each 20 ms round so work posted
        // back to it also runs.
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Sleeps real time until the given wall-clock moment, or not at all if it has passed.
     */
    private fun sleepUntil(time: Long) = Thread.sleep(maxOf(0L, time - System.currentTimeMillis()))

    /**
     * Three cells with the middle one marked next.
     */
    private val cells = JSONArray(listOf(mapOf("label" to "Fajr", "time" to "04:30"),
        mapOf("label" to "Dhuhr", "time" to "12:10", "next" to true), mapOf("label" to "Asr", "time" to "15:40")))

    @Test
    fun syncShowsThePostDueNowAndArmsTheNext() {
        // Given out of order: the one that started last is shown, the next one armed.
        val next = now + 3_600_000
        // Posts start at +1 h, −2 h and −1 min; the last one to have started is the −1 min post,
        // so Dhuhr next is shown and the alarm is set for +1 h.
        val sent = call("sync", "prayer", plan(post(71, next, "Asr next"), post(71, now - 7_200_000, "old"),
            post(71, now - 60_000, "Dhuhr next", "rtl" to true, "headline" to "Asr in 2h", "cells" to cells)))
        assertEquals(true, sent)
        assertEquals("Dhuhr next", titleOf(71))
        assertEquals(true, call("isShown", "prayer"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(next, alarm.triggerAtTime)
        // The prayer kind's alarm uses request code 2656, as the boot test also pins.
        assertEquals(2656, shadowOf(alarm.operation).requestCode)
        assertNotNull(nm.getNotificationChannel("ongoing_prayer.v1"))
        // RTL: cells in reverse with a divider between each two; the headline only when expanded.
        val big = inflate(shown(71)!!.bigContentView)
        val row = big.findViewById<ViewGroup>(R.id.n_cells)
        // Three cells plus a divider between each two gives 5, and the RTL reversal puts Asr
        // first.
        assertEquals(5, row.childCount)
        assertEquals("Asr", row.getChildAt(0).findViewById<TextView>(R.id.n_label).text.toString())
        assertEquals("Asr in 2h", big.findViewById<TextView>(R.id.n_headline).text.toString())
        assertEquals(View.GONE, inflate(shown(71)!!.contentView).findViewById<View>(R.id.n_headline).visibility)
    }

    @Test
    fun tickMovesToTheNextPostAndAnExpiredLastPostEndsTheKind() {
        val items = JSONArray((1..3).map { mapOf("text" to "day $it", "off" to (it == 2)) })
        val start = System.currentTimeMillis()
        call("sync", "occasions", plan(post(80, start - 1000, "first", "items" to items),
            post(80, start + 1000, "second", "until" to start + 3000)))
        assertEquals(2, (inflate(shown(80)!!.contentView) as ViewGroup).childCount)
        assertEquals(3, (inflate(shown(80)!!.bigContentView) as ViewGroup).childCount)
        // The OS fires the tick alarm when the second post starts.
        sleepUntil(start + 1000)
        // The second post is the last one, so once it is shown no further alarm is armed.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        await { titleOf(80) == "second" }
        assertEquals(0, alarms.scheduledAlarms.size)
        // A time change after the last post's end: the kind ends and its plan is gone.
        sleepUntil(start + 3000)
        // By now the second post's until time, start + 3000, has passed, so the time-changed
        // broadcast ends the kind.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        await { shown(80) == null }
        assertEquals(false, call("isShown", "occasions"))
    }

    @Test
    fun tickTakesThePassedPostUnderAnotherIdOutOfTheBar() {
        val start = System.currentTimeMillis()
        // The two posts have different ids, so moving on to 82 must also remove 81.
        call("sync", "prayer", plan(post(81, start - 1000, "Asr next"), post(82, start + 1000, "Maghrib next")))
        sleepUntil(start + 1000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        await { titleOf(82) == "Maghrib next" }
        assertNull(shown(81))
    }

    @Test
    fun bootRebuildsEveryKindWithOneAlarmEach() {
        for ((i, kind) in listOf("prayer", "occasions", "date").withIndex()) {
            // Each kind gets its own id (60, 61, 62); prayer is then synced again with a new plan.
            call("sync", kind, plan(post(60 + i, now - 1000, kind, "day" to "3"), post(60 + i, now + 600_000, "later")))
        }
        call("sync", "prayer", plan(post(60, now - 1000, "again"), post(60, now + 900_000, "later")))
        val codes = alarms.scheduledAlarms.associate {
            shadowOf(it.operation).savedIntent.getStringExtra("kind") to shadowOf(it.operation).requestCode
        }
        // Each kind has its own request code, in the order prayer, occasions, date.
        assertEquals(mapOf("prayer" to 2656, "occasions" to 2657, "date" to 2658), codes)
        nm.cancelAll()
        // With every notification cleared, boot rebuilds each kind from its stored plan, and
        // prayer shows its latest sync's post.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { listOf(60, 61, 62).all { shown(it) != null } }
        assertEquals("again", titleOf(60))
    }

    @Test
    fun badKindEmptyPlanAndCancel() {
        // An unknown or null kind answers bad_kind, refresh is not implemented, and a plan whose
        // row is not an object answers ongoing_error.
        assertEquals("bad_kind", call("sync", "weather", "[]"))
        assertEquals("bad_kind", call("isShown", null))
        assertEquals("notImplemented", call("refresh", "date"))
        assertEquals("ongoing_error", call("sync", "date", "[1]"))
        // Nothing started yet: the first post shows.
        call("sync", "date", plan(post(90, now + 60_000, "soon"), post(90, now + 120_000, "later")))
        assertEquals("soon", titleOf(90))
        // An empty plan answers false, removes the notification and leaves no alarm.
        assertEquals(false, call("sync", "date", "[]"))
        assertNull(shown(90))
        assertEquals(0, alarms.scheduledAlarms.size)
        // A post starting exactly now counts as started.
        call("sync", "date", plan(post(90, now, "today"), post(90, now + 120_000, "later")))
        assertEquals(true, call("cancel", "date"))
        assertEquals(false, call("isShown", "date"))
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun datePostDrawsTheDayAndPicksItsLayouts() {
        // A day text is drawn into a bitmap small icon, rtl picks the RTL layouts and off picks
        // the off badge; no subtitle is given, so it is hidden.
        call("sync", "date", plan(post(91, now, "Friday", "day" to "۱۲", "off" to true, "rtl" to true, "icon" to "ic_stat_event")))
        val n = shown(91)!!
        assertEquals(Icon.TYPE_BITMAP, n.smallIcon.type)
        assertEquals(R.layout.n_date_small_rtl, n.contentView.layoutId)
        assertEquals(R.layout.n_date_big_rtl, n.bigContentView.layoutId)
        val big = inflate(n.bigContentView)
        val day = big.findViewById<TextView>(R.id.n_day)
        assertEquals("۱۲", day.text.toString())
        assertEquals(R.drawable.n_badge_off, shadowOf(day.background).createdFromResId)
        assertEquals(View.GONE, big.findViewById<View>(R.id.n_subtitle).visibility)
        // No day to draw: the named icon, or the prayer icon for an unknown name.
        call("sync", "date", plan(post(91, now, "x", "icon" to "ic_stat_event")))
        assertEquals(R.drawable.ic_stat_event, shown(91)!!.smallIcon.resId)
        assertEquals(R.layout.n_date_small_ltr, shown(91)!!.contentView.layoutId)
        call("sync", "date", plan(post(91, now, "x", "icon" to "nope")))
        assertEquals(R.drawable.ic_stat_prayer, shown(91)!!.smallIcon.resId)
    }

    @Test
    fun dayIconTextLimits() {
        // Empty, blank and four-character texts give no icon; one to three digits give one, after
        // trimming and with Persian digits too.
        for (bad in listOf("", "   ", "1234")) assertNull(bad, DayIcon.INSTANCE.small(app, bad))
        for (good in listOf("7", " 31 ", "۱۲۳")) assertNotNull(good, DayIcon.INSTANCE.small(app, good))
    }
}
