package ir.seltalix.app

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.TimeZone

/** Dart's calls on ir.seltalix.app/system through MainActivity's engine, and the lock screen. */
@RunWith(RobolectricTestRunner::class)
class SystemChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    private val details get() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null))

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun call(activity: MainActivity, method: String, args: Map<String, Any?>? = null): Any? {
        var out: Any? = "no reply"
        activity.flutterEngine.dartExecutor.callFromDart(SystemChannelHandler.CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { out = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { out = "error $errorCode" }
            override fun notImplemented() { out = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return out
    }

    /** The last activity the app tried to start, and forgets the others. */
    private fun lastStarted(activity: MainActivity): Intent? {
        var last: Intent? = null
        while (true) last = shadowOf(activity).nextStartedActivity ?: return last
    }

    /** Only the intents given here open; everything else is missing on the device. */
    private fun only(vararg intents: Intent) {
        shadowOf(app).checkActivities(true)
        for (intent in intents) {
            val component = intent.component
            if (component != null) shadowOf(app.packageManager).addActivityIfNotPresent(component)
            else shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Screen" }
            })
        }
    }

    @Test
    fun settingsScreensFallBack() {
        val a = launch()
        // A blank channel id opens the app-wide page; a channel id opens that channel's page.
        assertEquals(true, call(a, "openNotificationChannelSettings", mapOf("channelId" to "")))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, lastStarted(a)?.action)
        assertEquals(true, call(a, "openNotificationChannelSettings", mapOf("channelId" to "news")))
        lastStarted(a)!!.let {
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, it.action)
            assertEquals("news", it.getStringExtra(Settings.EXTRA_CHANNEL_ID))
            assertEquals(pkg, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // None of the screens opens: false.
        only()
        assertEquals(false, call(a, "openAppDetails"))
        // Only the main settings screen opens: every screen ends there.
        only(Intent(Settings.ACTION_SETTINGS))
        for (method in listOf("openAppDetails", "openAppNotificationSettings", "openNotificationChannelSettings",
            "openExactAlarmSettings", "openBatteryOptimizationSettings", "openFullScreenIntentSettings")) {
            assertEquals(method, true, call(a, method, mapOf("channelId" to "news")))
            assertEquals(method, Settings.ACTION_SETTINGS, lastStarted(a)?.action)
        }
        // The app details page is preferred to the main settings screen.
        only(details)
        assertEquals(true, call(a, "openExactAlarmSettings"))
        assertEquals(details.data, lastStarted(a)?.data)
    }

    @Test
    fun autostartOpensTheMakersScreenThenAppDetails() {
        val a = launch()
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        val samsung = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        onlyComponents(miui, samsung)
        assertEquals("oem", call(a, "openAutostartSettings", mapOf("manufacturer" to " Xiaomi ")))
        assertEquals(miui, lastStarted(a)?.component)
        // Samsung's first screen is missing on this device: its second one opens.
        assertEquals("oem", call(a, "openAutostartSettings", mapOf("manufacturer" to "samsung")))
        assertEquals(samsung, lastStarted(a)?.component)
        // An unknown maker gets the app details page; with none of them, null.
        assertEquals(null, call(a, "openAutostartSettings", mapOf("manufacturer" to "Nokia")))
        only(details)
        assertEquals("app_details", call(a, "openAutostartSettings", mapOf("manufacturer" to "Nokia")))
        // A blank argument reads the device's own maker.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("oem", call(a, "openAutostartSettings", mapOf("manufacturer" to "")))
    }

    private fun onlyComponents(vararg components: ComponentName) = only(*components.map { Intent().setComponent(it) }.toTypedArray())

    @Test
    fun storeReviewTriesThePackageThenAnyHandler() {
        val a = launch()
        assertEquals(false, call(a, "openStoreReview", mapOf("uri" to " ", "package" to "com.android.vending")))
        assertEquals(null, lastStarted(a))
        val uri = "market://details?id=$pkg"
        assertEquals(true, call(a, "openStoreReview", mapOf("uri" to uri, "package" to "com.android.vending")))
        assertEquals("com.android.vending", lastStarted(a)?.`package`)
        // The store app is missing: any handler of the uri opens it.
        only(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        assertEquals(true, call(a, "openStoreReview", mapOf("uri" to uri, "package" to "com.android.vending", "action" to "")))
        lastStarted(a)!!.let { assertEquals(null, it.`package`); assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    @Test
    fun deviceFactsAndKeepScreenOn() {
        ShadowBuild.setManufacturer("samsung")
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
        val a = launch()
        assertEquals("samsung", (call(a, "getDeviceInfo") as Map<*, *>)["manufacturer"])
        try {
            assertEquals("Asia/Tehran", call(a, "getSystemTimeZone"))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals(true, call(a, "isIgnoringBatteryOptimizations"))
        assertTrue(call(a, "canUseFullScreenIntent") is Boolean)
        assertEquals("ic_stat_seltalix", call(a, "getStatusIconName"))
        (call(a, "getBundledRawSounds") as List<*>).let { assertEquals(listOf("chime", "alarm_urgent"), listOf(it.first(), it.last())) }
        assertEquals("notImplemented", call(a, "noSuchMethod"))
        val flags = { a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        call(a, "setKeepScreenOn", mapOf("enabled" to true))
        assertTrue(flags() != 0)
        // Anything but true turns it off.
        call(a, "setKeepScreenOn", mapOf("enabled" to "yes"))
        assertEquals(0, flags())
    }

    private fun keyguard(locked: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)

    private val tapped get() = Intent(app, MainActivity::class.java).setAction("SELECT_NOTIFICATION")

    @Test
    fun notificationTapShowsOverLockedKeyguardUntilUnlocked() {
        keyguard(true)
        val a = launch(tapped)
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        // The alarm screen is showing: a touch does not ask to unlock.
        call(a, "setAlarmScreenShowing", mapOf("showing" to true))
        a.onUserInteraction()
        assertTrue(shadowOf(a).showWhenLocked)
        // unlockForApp asks to dismiss the keyguard; once it goes, the activity leaves the lock screen.
        assertEquals(null, call(a, "unlockForApp"))
        keyguard(false)
        assertFalse(shadowOf(a).showWhenLocked)
        assertEquals(false, call(a, "alarmAnswered"))
    }

    @Test
    fun answeredAlarmGoesBackBehindTheKeyguard() {
        keyguard(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        // A plain launch stays off the lock screen; a tap arriving later shows it there.
        assertFalse(shadowOf(a).showWhenLocked)
        controller.newIntent(tapped)
        assertTrue(shadowOf(a).showWhenLocked)
        assertEquals(true, call(a, "alarmAnswered"))
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(shadowOf(a).showWhenLocked)
        // Unlocked, a tap does not show over the keyguard at all.
        keyguard(false)
        val b = launch(tapped)
        assertFalse(shadowOf(b).showWhenLocked)
        assertEquals(false, call(b, "alarmAnswered"))
    }
}
