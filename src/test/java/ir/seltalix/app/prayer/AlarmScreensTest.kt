/*
 * Runs SoundAlarmService and its two screens, PrayerAlarmActivity and AdhanPlayingActivity, under
 * Robolectric, with ShadowMediaPlayer reporting a two-minute clip. play starts the service for an
 * entry and keeps its controller so end can destroy it, and show builds the matching screen from
 * the same entry. The screens follow the service's static state through playing and live: when the
 * sound stops they close, and their buttons, the volume keys and the seek bar act on the service.
 * idle advances the main looper's clock to drive the screens' periodic ticks and checks.
 */
package ir.seltalix.app.prayer

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import ir.seltalix.app.MainActivity
import ir.seltalix.app.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var player: ShadowMediaPlayer? = null
    private val services = ArrayList<ServiceController<SoundAlarmService>>()

    @Before
    fun media() {
        // Every source reports a 120_000 ms duration, shown as 2:00, and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        // Keeps the newest player's shadow so the tests can read its volume.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    }

    @After
    fun end() {
        // Destroys every started service so its static playing state does not carry into the next
        // test.
        services.forEach { it.destroy() }
    }

    private fun play(entry: JSONObject) {
        // Starts with flags 0 and start id 1.
        services.add(Robolectric.buildService(SoundAlarmService::class.java, SoundAlarmService.intent(app, entry))
            .create().startCommand(0, 1))
    }

    private inline fun <reified A : Activity> show(entry: JSONObject): A {
        // Each screen has its own intent factory, chosen here by the requested activity type.
        val intent = if (A::class == AdhanPlayingActivity::class) AdhanPlayingActivity.intent(app, entry)
            else PrayerAlarmActivity.intent(app, entry)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun theAlarmScreen() {
        // snoozeMin 0 hides the snooze button, and with no body given the body view is hidden.
        val entry = JSONObject().put("key", "wake").put("title", "Fajr alarm").put("timeText", "05:10")
            .put("snoozeMin", 0).put("dismissLabel", "Off")
        play(entry)
        val screen = show<PrayerAlarmActivity>(entry)
        assertEquals("05:10", screen.text(R.id.n_alarm_time))
        assertEquals("Fajr alarm", screen.text(R.id.n_alarm_title))
        assertFalse(screen.shown(R.id.n_alarm_body))
        assertFalse(screen.shown(R.id.n_alarm_snooze))
        assertEquals("Off", screen.text(R.id.n_alarm_dismiss))
        // While the sound plays, 5 seconds pass without the screen closing itself.
        idle(5_000)
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.n_alarm_dismiss).performClick()
        assertFalse(SoundAlarmService.playing)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun volumeKeysSnoozeAndTheAlarmScreenFollowsTheSound() {
        val entry = JSONObject().put("key", "wake").put("rtl", true)
        play(entry)
        val screen = show<PrayerAlarmActivity>(entry)
        // No timeText: the current time, in Persian digits when RTL.
        assertTrue(screen.text(R.id.n_alarm_time).matches(Regex("[\u06F0-\u06F9]{2}:[\u06F0-\u06F9]{2}")))
        assertEquals("Snooze", screen.text(R.id.n_alarm_snooze))
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        // Volume down is consumed and snoozes: the screen closes, the sound stops, and the entry
        // is still listed under its key.
        assertTrue(screen.dispatchKeyEvent(key))
        assertTrue(screen.isFinishing)
        assertFalse(SoundAlarmService.playing)
        assertEquals(listOf("wake"), SoundAlarms.entries(app).map { it.optString("key") })

        // Stopped from Dart: closeAll finishes the screen at once.
        play(entry)
        val second = show<PrayerAlarmActivity>(entry)
        SoundAlarmService.stop(app)
        assertTrue(second.isFinishing)

        // Shown with nothing playing: it closes itself after its first check.
        val third = show<PrayerAlarmActivity>(entry)
        // Still open at 2 seconds, closed by 3.5, so its first check falls between them.
        idle(2_000)
        assertFalse(third.isFinishing)
        idle(1_500)
        assertTrue(third.isFinishing)
    }

    /**
     * Volume 60 is the seek bar's starting position.
     */
    private val adhan = JSONObject().put("key", "maghrib").put("group", "adhan").put("title", "Maghrib")
        .put("dateText", "1 Farvardin").put("voiceName", "Voice A").put("muteLabel", "Mute")
        .put("openLabel", "Open").put("route", "/prayer/today").put("volume", 60)

    @Test
    fun theAdhanScreen() {
        play(adhan)
        val screen = show<AdhanPlayingActivity>(adhan)
        assertEquals("Maghrib", screen.text(R.id.n_adhan_title))
        assertFalse(screen.shown(R.id.n_adhan_body))
        assertEquals("Voice A", screen.text(R.id.n_adhan_voice))
        assertEquals("Stop", screen.text(R.id.n_adhan_stop))
        idle(5_000)
        // The half-second tick shows the service's position against its two-minute duration.
        val position = SoundAlarmService.live!!.get()!!.positionMs()
        assertTrue(position >= 5_000)
        val elapsed = screen.text(R.id.n_adhan_elapsed)
        // After 5 seconds the position is at least 5_000 ms; the elapsed text reads m:ss and may
        // trail it by up to one second.
        assertTrue(elapsed, elapsed.matches(Regex("0:\\d\\d")) && position / 1000 - elapsed.substring(2).toInt() in 0..1)
        assertEquals("2:00", screen.text(R.id.n_adhan_total))
        // Progress runs from 0 to 1000 over the clip, so 5_000 ms is about 41, within 5 of the
        // bar.
        assertTrue(position * 1000 / 120_000 - screen.findViewById<ProgressBar>(R.id.n_adhan_progress).progress in 0..5)
        val volume = screen.findViewById<SeekBar>(R.id.n_adhan_volume)
        assertEquals(60, volume.progress)
        // Moving the bar to 30 sets the service's volume to 30 and the player's to 0.3.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 30, true)
        assertEquals(30, SoundAlarmService.live!!.get()!!.volume)
        assertEquals(0.3f, player!!.leftVolume, 0.001f)

        screen.findViewById<View>(R.id.n_adhan_open).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("seltalix://app/prayer/today", open.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun adhanStopMuteAndEnd() {
        play(adhan)
        val muted = show<AdhanPlayingActivity>(adhan)
        // Mute closes the screen but keeps playing at volume 0.
        muted.findViewById<View>(R.id.n_adhan_mute).performClick()
        assertTrue(muted.isFinishing)
        assertTrue(SoundAlarmService.playing)
        assertEquals(0f, player!!.leftVolume, 0f)

        val stopped = show<AdhanPlayingActivity>(adhan)
        stopped.findViewById<View>(R.id.n_adhan_stop).performClick()
        assertTrue(stopped.isFinishing)
        assertFalse(SoundAlarmService.playing)

        // The adhan ends by itself: the screen closes with it.
        play(adhan)
        // put also changes adhan for the rest of this test; an empty muteLabel hides the mute
        // button.
        val ended = show<AdhanPlayingActivity>(adhan.put("muteLabel", ""))
        assertFalse(ended.shown(R.id.n_adhan_mute))
        // Ends the clip as the player would, and the screen closes with it.
        player!!.invokeCompletionListener()
        assertTrue(ended.isFinishing)
    }
}
