package ir.seltalix.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import ir.seltalix.app.device.DevicePlugin
import ir.seltalix.app.ongoing.OngoingChannel
import ir.seltalix.app.prayer.SoundAlarmsChannel
import ir.seltalix.app.widgets.AppHomeWidgetsHost
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import unnamed.EncoderBase
import unnamed.HomeWidgetsPlugin

@Suppress("unused")
class MainActivity : FlutterActivity() {
    private var systemChannel: SystemChannelHandler? = null
    private var soundAlarmsChannel: SoundAlarmsChannel? = null
    private var ongoingChannel: OngoingChannel? = null

    /** The activity is shown over the keyguard through the lock-screen flags. */
    private var overKeyguard = false

    /** `requestDismissKeyguard` was issued and its outcome has not landed yet. */
    private var dismissRequested = false

    /** The alarm screen is showing; user interaction then does not ask to dismiss the keyguard. */
    private var alarmScreenShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a launch intent with SELECT_NOTIFICATION, arriving while the keyguard is locked,
        // puts the activity over the keyguard.
        showOverKeyguardFor(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification tapped while the activity already runs is checked the same way, so a
        // locked device shows it again.
        showOverKeyguardFor(intent)
    }

    override fun onResume() {
        super.onResume()
        // Restyle the active notifications shortly after coming to the front.
        NotificationTypography.restyleSoon(this, 500L)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Each handler is detached and dropped so the next configureFlutterEngine attaches fresh
        // ones rather than stacking a second set.
        systemChannel?.detach()
        systemChannel = null
        soundAlarmsChannel?.detach()
        soundAlarmsChannel = null
        ongoingChannel?.detach()
        ongoingChannel = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EncoderBase.homeWidgetsHost = AppHomeWidgetsHost.INSTANCE
        systemChannel = SystemChannelHandler(this).also {
            it.attach(flutterEngine.dartExecutor)
        }
        soundAlarmsChannel = SoundAlarmsChannel(applicationContext).also {
            it.attach(flutterEngine.dartExecutor)
        }
        ongoingChannel = OngoingChannel(applicationContext).also {
            it.attach(flutterEngine.dartExecutor)
        }
        // Register the device plugin only once per engine.
        if (!flutterEngine.plugins.has(DevicePlugin::class.java)) {
            flutterEngine.plugins.add(DevicePlugin())
        }
        if (!flutterEngine.plugins.has(HomeWidgetsPlugin::class.java)) {
            flutterEngine.plugins.add(HomeWidgetsPlugin())
        }
    }

    override fun onStop() {
        super.onStop()
        // Not for a configuration change such as a rotation.
        if (!isChangingConfigurations) leaveKeyguard()
    }

    /** Clears the lock-screen flags and the keyguard state. */
    private fun leaveKeyguard() {
        // Repeated calls do nothing: onStop and each of the three dismiss outcomes may all land,
        // but the flags are cleared once.
        if (!overKeyguard) return
        overKeyguard = false
        dismissRequested = false
        alarmScreenShowing = false
        setLockScreenFlags(this, false)
    }

    /** Asks the system to dismiss the keyguard and leaves it whatever the answer. */
    private fun requestUnlock() {
        // onUserInteraction fires on every touch; while a dismiss request is pending, later
        // touches must not issue another one.
        if (dismissRequested) return
        // requestDismissKeyguard exists from API 26; below that the flags are simply cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            leaveKeyguard()
            return
        }
        // Without a KeyguardManager nothing changes and dismissRequested stays false, so a later
        // touch tries again.
        val km = getSystemService(KeyguardManager::class.java) ?: return
        if (!km.isKeyguardLocked) {
            leaveKeyguard()
            return
        }
        // Set before the request; only leaveKeyguard, reached from every outcome, clears it.
        dismissRequested = true
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = leaveKeyguard()
            override fun onDismissError() = leaveKeyguard()
            override fun onDismissCancelled() = leaveKeyguard()
        })
    }

    private fun showOverKeyguardFor(intent: Intent?) {
        if (intent?.action != SELECT_NOTIFICATION) return
        val km = getSystemService(KeyguardManager::class.java) ?: return
        if (!km.isKeyguardLocked) return
        overKeyguard = true
        // Showing for a new intent drops any pending request so the next touch can ask again.
        dismissRequested = false
        setLockScreenFlags(this, true)
    }

    /**
     * The alarm screen was answered.
     *
     * Returns true when the task was sent to the back because the keyguard is still locked.
     */
    fun alarmAnswered(): Boolean {
        alarmScreenShowing = false
        if (!overKeyguard) return false
        // A null KeyguardManager is treated as still locked.
        val km = getSystemService(KeyguardManager::class.java)
        // Unlocked: just leave the keyguard state.
        if (km != null && !km.isKeyguardLocked) {
            leaveKeyguard()
            return false
        }
        // Still locked: go back behind the keyguard.
        leaveKeyguard()
        // The flags are cleared first, so the task goes behind the keyguard instead of staying
        // over it.
        moveTaskToBack(true)
        return true
    }

    fun setAlarmScreenShowing(alarmScreenShowing: Boolean) {
        this.alarmScreenShowing = alarmScreenShowing
    }

    /** The app itself, not the alarm, was opened: ask for the keyguard to be dismissed. */
    fun unlockForApp() {
        alarmScreenShowing = false
        if (overKeyguard) requestUnlock()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // A touch outside the alarm screen asks to unlock.
        if (overKeyguard && !alarmScreenShowing) requestUnlock()
    }

    private companion object {
        // Action of the intents that may show this activity over the keyguard.
        const val SELECT_NOTIFICATION = "SELECT_NOTIFICATION"

        /** Shows the activity over the keyguard and turns the screen on, or undoes both. */
        fun setLockScreenFlags(activity: Activity, on: Boolean) {
            // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases use the
            // window flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on)
                activity.setTurnScreenOn(on)
            } else if (on) {
                @Suppress("DEPRECATION")
                activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                @Suppress("DEPRECATION")
                activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
    }
}
