/*
 * Shows a lock-screen adhan screen filled from a JSON entry passed as an intent extra, and mirrors
 * SoundAlarmService while it plays. bind parses the entry, fills texts and buttons, and restarts a
 * half-second tick that reads position, duration and volume from the service and closes the screen
 * once playback ends. Stop and mute call the service and finish; the open link hands off to
 * MainActivity by deep link. A static weak reference lets closeAll finish the latest instance, and
 * onDestroy stops the tick and the looping animators.
 */
package ir.seltalix.app.prayer

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import ir.seltalix.app.MainActivity
import ir.seltalix.app.R
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject
import unnamed.AdhanClickListener
import unnamed.DispatchRunnable

/**
 * Full-screen adhan player.
 *
 * Renders the strings and actions carried in the entry extra; playback is
 * driven by [SoundAlarmService], whose state this view follows (progress bar,
 * volume seek).
 */
class AdhanPlayingActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private val animators = mutableListOf<ValueAnimator>()
    private var entry = JSONObject()
    private var rtl = false
    /**
     * True while the user holds the volume bar, so the tick does not move the thumb under the
     * finger.
     */
    private var dragging = false

    private val tick = object : Runnable {
        override fun run() {
            val service = SoundAlarmService.live?.get()
            val playing = SoundAlarmService.playing && service != null
            // When not playing, the screen stays up only until 4000 ms after createdAt, which is
            // set once per instance, so onNewIntent does not extend the grace; a service not yet
            // started keeps the screen open meanwhile.
            if (playing) {
                val pos = service!!.positionMs()
                val dur = service.durationMs()
                findViewById<ProgressBar>(R.id.n_adhan_progress)
                    .progress = if (dur > 0) (pos * 1000L / dur).toInt() else 0
                findViewById<TextView>(R.id.n_adhan_elapsed).text = clock(pos)
                findViewById<TextView>(R.id.n_adhan_total)
                    .text = if (dur > 0) clock(dur) else ""
                if (!dragging) {
                    findViewById<SeekBar>(R.id.n_adhan_volume).progress = service.volume
                }
            } else if (System.currentTimeMillis() - createdAt > 4000L) {
                // playback is over and the start-up grace period has passed
                finish()
                return
            }
            // The loop reschedules only here, so finishing ends it; bind removes any pending tick
            // before posting, so onNewIntent never runs two loops.
            handler.postDelayed(this, 500)
        }
    }
    private val createdAt = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags plus, on API 27 and later, setShowWhenLocked and setTurnScreenOn make the
        // screen wake and show over the keyguard on both older and newer releases.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        setContentView(R.layout.n_adhan_activity)
        // Set before bind so closeAll reaches this instance at once; a newer instance replaces the
        // reference.
        current = WeakReference(this)
        bind(intent)
        animate()
    }

    private fun bind(intent: Intent?) {
        // A missing or malformed extra yields an empty entry, so every field below takes its
        // default or is hidden.
        entry = try {
            JSONObject(intent?.getStringExtra(EXTRA_ENTRY) ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        rtl = entry.optBoolean("rtl")
        val root = findViewById<View>(R.id.n_adhan_root)
        root.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        text(R.id.n_adhan_title, entry.optString("title"))
        text(R.id.n_adhan_body, entry.optString("body"))
        text(R.id.n_adhan_date, entry.optString("dateText"))
        text(R.id.n_adhan_voice, entry.optString("voiceName"))

        findViewById<Button>(R.id.n_adhan_stop).apply {
            text = entry.optString("stopLabel").ifEmpty { "Stop" }
            setOnClickListener(AdhanClickListener(this@AdhanPlayingActivity, 0))
        }
        findViewById<Button>(R.id.n_adhan_mute).apply {
            val label = entry.optString("muteLabel")
            visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
            text = label
            setOnClickListener(AdhanClickListener(this@AdhanPlayingActivity, 1))
        }
        findViewById<TextView>(R.id.n_adhan_open).apply {
            val label = entry.optString("openLabel")
            visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
            text = label
            setOnClickListener(AdhanClickListener(this@AdhanPlayingActivity, 2))
        }

        val seek = findViewById<SeekBar>(R.id.n_adhan_volume)
        val service = SoundAlarmService.live?.get()
        // The bar starts from the live service volume if there is one, else the entry's volume,
        // else 80.
        seek.progress = service?.volume ?: entry.optInt("volume", 80)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(b: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user moves are forwarded, so the tick's own writes to progress never feed
                // back into the service.
                if (fromUser) SoundAlarmService.live?.get()?.volume = progress
            }
            override fun onStartTrackingTouch(b: SeekBar) {
                dragging = true
            }
            override fun onStopTrackingTouch(b: SeekBar) {
                dragging = false
            }
        })

        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    // ---------- actions ----------

    /** Open the app on the entry's deep link route, dismissing the keyguard first if it is locked. */
    private fun openApp() {
        val route = entry.optString("route").ifEmpty { "/prayer" }
        val go = {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("seltalix://app$route"))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            finish() // the player hands off to the app
        }
        val km = getSystemService(KeyguardManager::class.java)
        // Before O, or when the keyguard is not locked, the app opens at once; if dismissal is
        // cancelled or fails, go never runs and the player stays.
        if (km != null && km.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = go()
            })
        } else go()
    }

    // ---------- animations ----------

    private fun animate() {
        val mosque = findViewById<View>(R.id.n_adhan_mosque)
        val glow = findViewById<View>(R.id.n_adhan_glow)
        // breathe — the mosque scales ~4%
        ObjectAnimator.ofPropertyValuesHolder(
            mosque,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.04f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.04f),
        ).loop(4200L)
        // glow pulse — opacity + scale
        ObjectAnimator.ofPropertyValuesHolder(
            glow,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.45f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1.1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1.1f),
        ).loop(4200L)
        // twinkling stars with staggered delays
        val stars = listOf(R.id.n_star1, R.id.n_star2, R.id.n_star3, R.id.n_star4)
        // Star i starts 700*i ms late and runs 2600+500*i ms per pass, so the fourth star waits
        // 2100 ms and runs 4100 ms, keeping the four out of step.
        stars.forEachIndexed { i, id ->
            val star = findViewById<View>(id)
            ObjectAnimator.ofPropertyValuesHolder(
                star,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.15f, 0.9f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -6f),
            ).apply {
                startDelay = 700L * i
            }.loop(2600L + 500L * i)
        }
    }

    /**
     * Runs the animator forever back and forth with ease-in-out timing and keeps it for onDestroy
     * to cancel; since it starts here, callers must set startDelay before calling loop.
     */
    private fun ObjectAnimator.loop(ms: Long) {
        duration = ms
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        start()
        animators.add(this)
    }

    /**
     * Truncates to whole seconds: 125400 ms gives "2:05", in Persian digits when RTL; minutes do
     * not roll into hours, so 3700000 ms gives "61:40".
     */
    private fun clock(ms: Int): String {
        val total = ms / 1000
        val s = "%d:%02d".format(Locale.US, total / 60, total % 60)
        return if (rtl) PrayerAlarmActivity.persianDigits(s) else s
    }

    private fun text(id: Int, value: String) {
        findViewById<TextView>(id).apply {
            text = value
            visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    // ---------- lifecycle ----------

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the entry now shown; bind repaints everything and
        // restarts the tick.
        setIntent(intent)
        bind(intent)
    }

    override fun onDestroy() {
        // Clearing all callbacks ends the tick loop, and cancelling stops the infinite animators;
        // current is cleared only if it still points here, so a newer instance keeps its
        // reference.
        handler.removeCallbacksAndMessages(null)
        animators.forEach { it.cancel() }
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    // hardware volume keys adjust the adhan stream (alarm or notification)
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val am = getSystemService(android.media.AudioManager::class.java)
            // A missing alarmStream flag means the alarm stream; returning true consumes the key
            // so the system applies no default volume change of its own.
            val stream = if (entry.optBoolean("alarmStream", true))
                android.media.AudioManager.STREAM_ALARM else android.media.AudioManager.STREAM_NOTIFICATION
            am?.adjustStreamVolume(
                stream,
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    android.media.AudioManager.ADJUST_RAISE
                else android.media.AudioManager.ADJUST_LOWER,
                android.media.AudioManager.FLAG_SHOW_UI,
            )
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val EXTRA_ENTRY = "entry"

        @Volatile
        private var current: WeakReference<AdhanPlayingActivity>? = null

        /** Finish the visible player. */
        fun closeAll() {
            // The finish is posted to the UI thread so this can be called from any thread; it does
            // nothing when no instance is alive.
            current?.get()?.let { a -> a.runOnUiThread(DispatchRunnable(1, a)) }
        }

        fun finishActivity(activity: AdhanPlayingActivity) {
            activity.finish()
        }

        @JvmStatic
        fun stopClick(activity: AdhanPlayingActivity, view: View) {
            SoundAlarmService.stop(activity)
            activity.finish()
        }

        @JvmStatic
        fun muteClick(activity: AdhanPlayingActivity, view: View) {
            SoundAlarmService.mute(activity)
            activity.finish()
        }

        @JvmStatic
        fun openAppClick(activity: AdhanPlayingActivity, view: View) {
            activity.openApp()
        }

        /**
         * NEW_TASK allows launching from a non-activity context such as a service; NO_USER_ACTION
         * marks the launch as not user-initiated.
         */
        fun intent(context: Context, entry: JSONObject): Intent =
            Intent(context, AdhanPlayingActivity::class.java)
                .putExtra(EXTRA_ENTRY, entry.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
    }
}
