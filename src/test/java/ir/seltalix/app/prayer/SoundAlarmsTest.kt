/*
 * Exercises the stored sound-alarm list under Robolectric, from scheduling to ringing. Tests add
 * entries, JSON objects with a key, a time "at" and a group, either through SoundAlarms or through
 * the Dart channel. They then check the single AlarmManager alarm, which follows the soonest
 * entry. Firing calls SoundAlarmReceiver by hand, takes the service intent it started and drives
 * SoundAlarmService through a ServiceController kept in a field, so that end() can destroy it
 * after each test. media() installs a create listener before each test, so assertions can read the
 * shadow player's source, attributes, looping and state.
 */
package ir.seltalix.app.prayer

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundAlarmsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the shadow AlarmManager again, and scheduledAlarms shows what
     * is pending at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Set by the create listener in media(). Both stay null until something creates a player, so
     * tests that dereference them with !! must fire an alarm first.
     */
    private var player: ShadowMediaPlayer? = null
    private var media: MediaPlayer? = null
    /**
     * Set by fire() only when the receiver started a service. end() destroys it so that a ringing
     * service does not outlive its test.
     */
    private var service: ServiceController<SoundAlarmService>? = null

    @Before
    fun media() {
        // Robolectric plays any source as a two-minute sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        // Each MediaPlayer the code under test creates is captured together with its shadow. A
        // later creation overwrites the earlier one, so the fields hold the most recent player.
        ShadowMediaPlayer.setCreateListener { mp, shadow -> media = mp; player = shadow }
    }

    @After
    fun end() {
        // Null when the test fired nothing or the receiver started no service.
        service?.destroy()
    }

    /**
     * Builds the stored entry shape. The default empty group is how a test leaves the group unset,
     * and tests chain further puts (sound, title, snoozeMin) onto the result.
     */
    private fun entry(key: String, at: Long, group: String = "") =
        JSONObject().put("key", key).put("at", at).put("group", group)

    /**
     * Keys in the order SoundAlarms.entries returns them. Tests compare exact lists, so order
     * matters.
     */
    private fun keys() = SoundAlarms.entries(app).map { it.optString("key") }

    /**
     * Records the channel's answer. Errors and notImplemented become strings, so a single equality
     * check covers every outcome.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        override fun success(result: Any?) { value = result }
        /**
         * Only the error code is kept, e.g. "error sound_alarms_error".
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Test
    fun dartSchedulesThroughTheChannel() {
        // A bare executor: callFromDart hands a call to the handler attached here, as Dart would.
        val dart = DartExecutor()
        SoundAlarmsChannel(app).attach(dart)
        val now = System.currentTimeMillis()
        // Reads the reply right after the call, so it only sees answers given synchronously; an
        // unanswered call yields null.
        fun call(method: String, args: Any?) = Reply().also { dart.callFromDart(SoundAlarmsChannel.CHANNEL, method, args, it) }.value

        // An entry travels as a JSON string under "entry", and put answers true.
        assertEquals(true, call("put", mapOf("entry" to entry("late", now + 120_000).toString())))
        assertEquals(true, call("put", mapOf("entry" to entry("soon", now + 60_000).toString())))
        // One alarm, for the soonest entry, aimed at the receiver.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(now + 60_000, alarm.triggerAtMs)
        // savedIntent is the Intent inside the PendingIntent, so its action and component show
        // what the OS would deliver.
        val fire = shadowOf(alarm.operation).savedIntent
        assertEquals(SoundAlarms.ACTION_FIRE, fire.action)
        assertEquals(SoundAlarmReceiver::class.java.name, fire.component!!.className)

        // Without a group the entries go into "adhan", replacing that group only.
        val group = JSONArray().put(entry("fajr", now + 90_000)).put(entry("dhuhr", now + 100_000)).toString()
        // Answers the number of entries stored for the group, here 2.
        assertEquals(2, call("replaceGroup", mapOf("entries" to group)))
        assertEquals(listOf("fajr", "dhuhr"), call("keys", mapOf("group" to "adhan")))
        assertEquals(true, call("remove", mapOf("key" to "soon")))
        // With soon removed, the store holds late (+120 s), fajr (+90 s) and dhuhr (+100 s), so
        // the alarm moves to fajr at now + 90_000.
        assertEquals(now + 90_000, alarms.scheduledAlarms.single().triggerAtMs)
        val status = call("status", null) as Map<*, *>
        // count 3 is late, fajr and dhuhr; nextKey is the soonest of them.
        assertEquals(3, status["count"])
        assertEquals("fajr", status["nextKey"])
        // No service has started in this test, so nothing is playing.
        assertEquals(false, status["playing"])
        // Unparsable entry JSON comes back as a channel error rather than an exception.
        assertEquals("error sound_alarms_error", call("put", mapOf("entry" to "{bad")))
        // A method name the handler does not know gets notImplemented.
        assertEquals("notImplemented", call("snoozeAll", null))
    }

    @Test
    fun dueWindowAndStaleness() {
        // Stored while all are fresh, taken a minute later.
        val now = System.currentTimeMillis() + 60_000
        for (e in listOf(entry("early", now + 4_000), entry("later", now + 6_000),
                entry("late", now - 170_000), entry("stale", now - 181_000))) {
            SoundAlarms.put(app, e)
        }
        // takeDue gets the time explicitly, so the window is measured from the shifted now, not
        // from the clock.
        val due = SoundAlarms.takeDue(app, now).map { it.optString("key") }
        // Claimed within five seconds ahead; over three minutes late is dropped without playing.
        assertEquals(listOf("late", "early"), due)
        // Taking removes both the claimed and the stale entries from the store.
        assertEquals(listOf("later"), keys())
    }

    @Test
    fun rearmingDropsStaleEntriesAndCancelsWhenEmpty() {
        val now = System.currentTimeMillis()
        // Ten minutes past, far beyond the three-minute limit.
        SoundAlarms.put(app, entry("stale", now - 10 * 60_000))
        SoundAlarms.put(app, entry("overdue", now - 60_000))
        // A fresh entry already past its time fires shortly rather than at a past time.
        assertEquals(listOf("overdue"), keys())
        val trigger = alarms.scheduledAlarms.single().triggerAtMs
        // The trigger lands between half a second and five seconds ahead, not at now - 60_000.
        assertTrue(trigger >= now + 500 && trigger < now + 5_000)
        SoundAlarms.remove(app, "overdue")
        // Removing the last entry cancels the alarm instead of leaving one pending.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun replaceGroupKeepsOtherGroups() {
        val now = System.currentTimeMillis()
        SoundAlarms.put(app, entry("wake", now + 50_000, "alarm"))
        SoundAlarms.put(app, entry("old", now + 60_000, "adhan"))
        val fresh = entry("new", now + 70_000)
        // Only the adhan group is replaced: old goes, wake in group alarm stays, and fresh, given
        // no group, is stored under adhan.
        SoundAlarms.replaceGroup(app, "adhan", listOf(fresh))
        assertEquals(listOf("wake", "new"), keys())
        assertEquals("adhan", SoundAlarms.entries(app).last().optString("group"))
    }

    /** The OS fires the alarm: the receiver starts the service, which plays and shows the screen. */
    private fun fire(vararg stored: JSONObject): Intent? {
        // The entries are stored first, so the receiver finds them as it would after a real alarm.
        stored.forEach { SoundAlarms.put(app, it) }
        // onReceive is called directly with the fire action, in place of the OS delivering the
        // alarm.
        SoundAlarmReceiver().onReceive(app, Intent(app, SoundAlarmReceiver::class.java).setAction(SoundAlarms.ACTION_FIRE))
        // If no service was started, the receiver found nothing to ring and fire returns null.
        // aStaleEntryDoesNotRing relies on this.
        val start = shadowOf(app).nextStartedService ?: return null
        // create, then startCommand with start id 1. The controller is kept in the field so that
        // later steps and end() reach the same service.
        service = Robolectric.buildService(SoundAlarmService::class.java, start).create().startCommand(0, 1)
        return start
    }

    @Test
    fun anAlarmFires() {
        val now = System.currentTimeMillis()
        // wake is due now and rings; next is an hour away, so it stays stored and gets the alarm.
        fire(entry("wake", now).put("sound", "chime").put("title", "Wake up"), entry("next", now + 3_600_000))
        assertTrue(SoundAlarmService.playing)
        assertEquals(listOf("next"), keys())
        assertEquals(now + 3_600_000, alarms.scheduledAlarms.single().triggerAtMs)
        val p = player!!
        // The sound name chime resolves to the app package's raw resource URI.
        assertEquals("android.resource://${app.packageName}/${ir.seltalix.app.R.raw.chime}", p.sourceUri.toString())
        assertEquals(AudioAttributes.USAGE_ALARM, p.audioAttributes.usage)
        // This ringing loops until it is stopped, unlike the adhan case below.
        assertTrue(media!!.isLooping)
        // Left volume 0.8, compared with a 0.001 tolerance for the float.
        assertEquals(0.8f, p.leftVolume, 0.001f)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Wake up", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.CATEGORY_ALARM, note.category)
        assertEquals(PrayerAlarmActivity::class.java.name,
            shadowOf(note.fullScreenIntent).savedIntent.component!!.className)
        // The screen is both attached as the full-screen intent and started directly.
        assertEquals(PrayerAlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The notification's action stops it all.
        note.actions.single().actionIntent.send()
        val stop = shadowOf(app).nextStartedService
        // Delivered to the same running service with start id 2.
        service!!.withIntent(stop).startCommand(0, 2)
        assertFalse(SoundAlarmService.playing)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // END means the player was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, p.state)
    }

    @Test
    fun aMissingSoundFallsBackAndAnAdhanPlaysOnce() {
        val now = System.currentTimeMillis()
        // A file URI that does not exist, with alarmStream false.
        fire(entry("fajr", now, "adhan").put("sound", "file:/nowhere/adhan.mp3").put("alarmStream", false))
        val p = player!!
        // The missing file falls back to the raw alarm_classic_bell sound.
        assertTrue(p.sourceUri.toString().endsWith("/${ir.seltalix.app.R.raw.alarm_classic_bell}"))
        // With alarmStream false the player uses notification usage instead of alarm.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, p.audioAttributes.usage)
        assertFalse(media!!.isLooping)
        assertEquals(AdhanPlayingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Simulated end of playback: completion alone stops the service, with no user action.
        p.invokeCompletionListener()
        assertFalse(SoundAlarmService.playing)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun aStaleEntryDoesNotRing() {
        // Four minutes late is past the three-minute limit, so no service starts and fire returns
        // null.
        assertNull(fire(entry("missed", System.currentTimeMillis() - 4 * 60_000)))
        // The stale entry is also removed from the store.
        assertTrue(keys().isEmpty())
    }

    @Test
    fun snoozeStoresTheEntryAgainAndStops() {
        val now = System.currentTimeMillis()
        // snoozeMin 5, plus a timeText that snoozing must not carry over.
        fire(entry("wake", now).put("snoozeMin", 5).put("timeText", "07:00"))
        SoundAlarmService.snooze(app)
        assertFalse(SoundAlarmService.playing)
        val again = SoundAlarms.entries(app).single()
        assertEquals("wake", again.optString("key"))
        // 300_000 to 310_000 ms: five minutes after now, with ten seconds of slack for the time
        // the test takes.
        assertTrue(again.optLong("at") - now in 300_000L..310_000L)
        assertFalse(again.has("timeText"))
        // The alarm is rearmed at the snoozed time.
        assertEquals(again.optLong("at"), alarms.scheduledAlarms.single().triggerAtMs)

        // Snoozing with snoozeMin 0 only stops.
        fire(entry("once", System.currentTimeMillis()).put("snoozeMin", 0))
        SoundAlarmService.snooze(app)
        // Only wake is left, because once was taken when it rang and was not stored again.
        assertEquals(listOf("wake"), keys())
    }

    @Test
    fun aSoundPlayingTooLongEnds() {
        fire(entry("wake", System.currentTimeMillis()))
        // Advancing the main looper to one second short of MAX_PLAY_MS does not yet trigger the
        // time-out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SoundAlarmService.MAX_PLAY_MS - 1_000))
        assertTrue(SoundAlarmService.playing)
        // Two more seconds pass the limit, and the time-out stops both playback and the service.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2_000))
        assertFalse(SoundAlarmService.playing)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
