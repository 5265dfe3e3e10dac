/*
 * Shows a lock-screen alarm screen built from a JSON entry in the intent extra, with dismiss and
 * snooze buttons that call SoundAlarmService and then finish. bind fills the views and starts a
 * watch that, after three seconds, checks once a second whether the service still plays and closes
 * the screen when it does not. onNewIntent rebinds in place, a static weak reference lets closeAll
 * finish the current instance, and persianDigits is shared with the adhan screen for RTL clocks.
 */
package ir.seltalix.app.prayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import ir.seltalix.app.R
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import unnamed.DispatchRunnable

/**
 * Full-screen alarm UI shown over the lock screen. Renders the strings and
 * flags carried in the delivered entry blob, falling back to the current time
 * and default button labels where they are missing.
 *
 * Shows over the lock screen and turns the screen on (setShowWhenLocked /
 * setTurnScreenOn + FLAG_SHOW_WHEN_LOCKED). Hosts a Dismiss button and a
 * Snooze button (visible only when snoozeMin > 0 in the entry blob). Both call
 * SoundAlarmService.stop/snooze; once the service is no longer playing, the
 * view closes itself.
 */
class PrayerAlarmActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private val watch = object : Runnable {
        override fun run() {
            // The loop reschedules only while playing, so finish ends it.
            if (!SoundAlarmService.playing) {
                finish()
                return
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screen must light and the chrome must float over the lock screen.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        setContentView(R.layout.n_alarm_activity)
        // Set before bind so closeAll reaches this instance at once; a newer instance replaces the
        // reference.
        current = WeakReference(this)
        bind(intent)
    }

    private fun bind(intent: Intent?) {
        // A missing or malformed extra yields an empty entry: the current time, default labels and
        // a visible snooze button.
        val entry = try {
            JSONObject(intent?.getStringExtra(EXTRA_ENTRY) ?: "{}")
        } catch (e: Exception) { JSONObject() }
        val rtl = entry.optBoolean("rtl")
        findViewById<View>(R.id.n_alarm_root).layoutDirection =
            if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        // Big time readout: the entry's timeText, else the current time.
        var timeText = entry.optString("timeText")
        if (timeText.isEmpty()) {
            // Device time in 24-hour form, e.g. "07:30", converted to Persian digits when RTL.
            timeText = SimpleDateFormat("HH:mm", Locale.US).format(Date())
            if (rtl) timeText = persianDigits(timeText)
        }
        findViewById<TextView>(R.id.n_alarm_time).text = timeText

        findViewById<TextView>(R.id.n_alarm_title).text = entry.optString("title")
        val body = findViewById<TextView>(R.id.n_alarm_body)
        body.text = entry.optString("body")
        // Only the body hides when empty; the title view always stays visible.
        body.visibility = if (body.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        // A missing snoozeMin counts as 10, so the button shows unless the entry sets zero or
        // less.
        val snoozeMin = entry.optInt("snoozeMin", 10)
        findViewById<Button>(R.id.n_alarm_snooze).apply {
            // A blob without the snoozeText field falls back to snoozeLabel,
            // then "Snooze".
            text = entry.optString("snoozeText")
                .ifEmpty { entry.optString("snoozeLabel") }
                .ifEmpty { "Snooze" }
            visibility = if (snoozeMin > 0) View.VISIBLE else View.GONE
            setOnClickListener { snooze() }
        }
        findViewById<Button>(R.id.n_alarm_dismiss).apply {
            text = entry.optString("dismissLabel").ifEmpty { "Dismiss" }
            setOnClickListener { dismiss() }
        }

        // Self-close once the service is no longer playing.
        handler.removeCallbacks(watch)
        // The first check waits 3000 ms so the service can start playing; removing first keeps
        // onNewIntent from running two watch loops.
        handler.postDelayed(watch, 3000)
    }

    private fun dismiss() {
        SoundAlarmService.stop(this)
        finish()
    }

    private fun snooze() {
        SoundAlarmService.snooze(this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bind(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    // Volume keys snooze the alarm rather than changing the volume.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Either key goes through snooze, which tells the service and finishes; returning true
            // keeps the volume unchanged.
            snooze()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val EXTRA_ENTRY = "entry"

        @Volatile
        private var current: WeakReference<PrayerAlarmActivity>? = null

        /** Finish the visible firing UI. */
        fun closeAll() {
            current?.get()?.let { a -> a.runOnUiThread(DispatchRunnable(12, a)) }
        }

        fun finishActivity(activity: PrayerAlarmActivity) {
            activity.finish()
        }

        fun intent(context: Context, entry: JSONObject): Intent =
            Intent(context, PrayerAlarmActivity::class.java)
                .putExtra(EXTRA_ENTRY, entry.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)

        /** Replaces ASCII digits with Persian (extended Arabic-Indic) digits. */
        fun persianDigits(s: String): String = s.map { c ->
            if (c in '0'..'9') ('\u06F0' + (c - '0')) else c
        }.joinToString("")
    }
}
