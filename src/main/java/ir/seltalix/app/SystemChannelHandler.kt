/*
 * Serves a Flutter method channel that lets Dart open Android settings screens, query permission
 * and battery state, read device build fields and pass alarm-screen state to MainActivity. attach
 * registers this handler on a messenger and detach unregisters it. Calls arriving in between go
 * through onMethodCall, which dispatches on the method name. Every settings opener goes through
 * launch, which turns start failures into false, so openers chain fallbacks with || toward the app
 * details page or the main settings screen. Window and MainActivity work is posted to the UI
 * thread, and only alarmAnswered waits for that work before replying.
 */
package ir.seltalix.app

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import java.util.TimeZone
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import unnamed.DispatchRunnable

/**
 * Handles the "ir.seltalix.app/system" channel: system settings screens, device info
 * and alarm screen state.
 */
class SystemChannelHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Read from the activity on each access; this context serves system services and the package
     * name, while starting activities and changing window flags use the activity itself.
     */
    private val context get() = activity.applicationContext
    private val packageName get() = context.packageName

    /**
     * Non-null only between attach and detach, so detach does nothing if attach never ran.
     */
    private var channel: MethodChannel? = null

    companion object {
        const val CHANNEL = "ir.seltalix.app/system"
        private const val TAG = "SeltalixSystem"

        /** The runnable `unlockForApp` posts (DispatchRunnable's last case). */
        @JvmStatic
        fun unlockMainActivity(handler: SystemChannelHandler) {
            (handler.activity as? MainActivity)?.unlockForApp()
        }
    }

    fun attach(messenger: BinaryMessenger) {
        val methodChannel = MethodChannel(messenger, CHANNEL)
        methodChannel.setMethodCallHandler(this)
        channel = methodChannel
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Any Exception thrown while dispatching is logged and sent to Dart as error code system_error
     * with the exception message, rather than propagating out of the handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "openAutostartSettings" ->
                    result.success(openAutostartSettings(call.argument("manufacturer")))
                "openExactAlarmSettings" -> result.success(openExactAlarmSettings())
                "isIgnoringBatteryOptimizations" ->
                    result.success(isIgnoringBatteryOptimizations())
                "openBatteryOptimizationSettings" ->
                    result.success(openBatteryOptimizationSettings())
                "openAppDetails" -> result.success(openAppDetails())
                "openAppNotificationSettings" -> result.success(openAppNotificationSettings())
                "openNotificationChannelSettings" ->
                    result.success(
                        openNotificationChannelSettings(call.argument<String>("channelId")),
                    )
                "getSystemTimeZone" -> result.success(TimeZone.getDefault().id)
                "getBundledRawSounds" ->
                    result.success(NotificationResources.INSTANCE.rawSoundNames(context))
                "getStatusIconName" -> result.success(NotificationResources.INSTANCE.statusIconName(context))
                "restyleNotifications" -> {
                    NotificationTypography.restyleSoon(context, 300L)
                    result.success(null)
                }
                "getDeviceInfo" -> result.success(deviceInfo())
                "openStoreReview" -> result.success(
                    openStoreReview(
                        call.argument("uri"),
                        call.argument("action"),
                        call.argument("package"),
                    ),
                )
                "setKeepScreenOn" -> {
                    // Only a Boolean true enables; a missing argument, null or a non-Boolean value
                    // such as the string "true" or the number 1 clears the flag instead.
                    setKeepScreenOn(call.argument<Any?>("enabled") == true)
                    result.success(null)
                }
                // Fullscreen-intent permission (Android 14+).
                "canUseFullScreenIntent" -> result.success(canUseFullScreenIntent())
                "openFullScreenIntentSettings" -> result.success(openFullScreenIntentSettings())
                // Alarm screen state, forwarded to MainActivity on the UI thread.
                "setAlarmScreenShowing" -> {
                    // Same strict check as setKeepScreenOn: anything other than Boolean true
                    // counts as not showing.
                    val showing = call.argument<Any?>("showing") == true
                    activity.runOnUiThread { (activity as? MainActivity)?.setAlarmScreenShowing(showing) }
                    result.success(null)
                }
                "alarmAnswered" -> activity.runOnUiThread {
                    // Unlike the neighbouring cases, the reply is sent from inside the posted
                    // block, so Dart waits for the UI thread; it is false when the activity is not
                    // a MainActivity.
                    result.success((activity as? MainActivity)?.alarmAnswered() ?: false)
                }
                "unlockForApp" -> {
                    // Replies null right away, so Dart learns only that the unlock was posted, not
                    // that it ran.
                    activity.runOnUiThread(DispatchRunnable(16, this))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            Log.w(TAG, "${call.method} failed", error)
            result.error("system_error", error.message, null)
        }
    }

    /** Whether full-screen intents may be posted; always true below Android 14. */
    private fun canUseFullScreenIntent(): Boolean {
        // UPSIDE_DOWN_CAKE is API 34, the level where NotificationManager.canUseFullScreenIntent
        // exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        // With no NotificationManager the answer is false rather than an error.
        val notificationManager = context.getSystemService(NotificationManager::class.java)
            ?: return false
        return notificationManager.canUseFullScreenIntent()
    }

    /**
     * Routes to the most specific available screen: the dedicated full-screen-intent
     * page on Android 14+, else the app's notification settings.
     */
    private fun openFullScreenIntentSettings(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val dedicated = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                packageUri(),
            )
            // If the dedicated page cannot be started, control falls through to the notification
            // settings chain.
            if (launch(dedicated)) return true
        }
        return openAppNotificationSettings()
    }

    /** Starts [intent]; returns false when no activity handles it or it may not be opened. */
    private fun launch(intent: Intent): Boolean {
        // ActivityNotFoundException, SecurityException and IllegalArgumentException are all
        // RuntimeException subclasses, so they must be caught before the last clause. Only
        // SecurityException and the general case are logged, and every case returns false so
        // callers can try the next screen.
        return try {
            activity.startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            false
        } catch (error: SecurityException) {
            // Some components are not exported / not permitted from our context.
            Log.i(TAG, "not allowed to open ${intent.component ?: intent.action}")
            false
        } catch (error: IllegalArgumentException) {
            // Malformed component or URI.
            false
        } catch (error: RuntimeException) {
            Log.w(TAG, "could not open ${intent.component ?: intent.action}", error)
            false
        }
    }

    /**
     * Produces a package-scheme URI carrying this app's package name, the data the per-app
     * settings actions use to pick the app.
     */
    private fun packageUri(): Uri = Uri.fromParts("package", packageName, null)

    /** The app details page, falling back to the main settings screen. */
    private fun openAppDetails(): Boolean {
        // The || short-circuits, so the main settings screen is tried only when the details page
        // fails; false means both failed.
        return launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()))
            || launch(Intent(Settings.ACTION_SETTINGS))
    }

    private fun openAppNotificationSettings(): Boolean {
        // API 26, where ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE were added; older
        // devices go straight to app details.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            if (launch(intent)) return true
        }
        return openAppDetails()
    }

    private fun openNotificationChannelSettings(channelId: String?): Boolean {
        // A null or empty channel id, or a device below API 26, skips the channel page. For
        // example, channelId "" opens the app-level notification screen.
        if (channelId.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return openAppNotificationSettings()
        }
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // A failed channel page falls back to the app-level chain, which can itself end at app
        // details or main settings.
        return launch(intent) || openAppNotificationSettings()
    }

    private fun openExactAlarmSettings(): Boolean {
        // API 31 introduced the exact-alarm permission screen; below it, or when it fails, app
        // details opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri())
            if (launch(intent)) return true
        }
        return openAppDetails()
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // A missing PowerManager is reported as false, so Dart treats optimizations as still
        // active.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    private fun openBatteryOptimizationSettings(): Boolean {
        // Opens the system-wide battery optimization list, not a per-app request, then app details
        // as the fallback.
        return launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            || openAppDetails()
    }

    /** Build fields of the device; missing strings become empty. */
    private fun deviceInfo(): Map<String, Any> = mapOf(
        "manufacturer" to (Build.MANUFACTURER ?: ""),
        "brand" to (Build.BRAND ?: ""),
        "model" to (Build.MODEL ?: ""),
        "sdkInt" to Build.VERSION.SDK_INT,
        "release" to (Build.VERSION.RELEASE ?: ""),
        "incremental" to (Build.VERSION.INCREMENTAL ?: ""),
        "display" to (Build.DISPLAY ?: ""),
    )

    /**
     * Opens [uri] with [action] (VIEW when blank), first restricted to [pkg] when one
     * is given, then unrestricted, then as a plain VIEW.
     */
    private fun openStoreReview(uri: String?, action: String?, pkg: String?): Boolean {
        // A null or blank URI returns false without attempting any launch.
        if (uri.isNullOrBlank()) return false
        val data = Uri.parse(uri)
        val baseAction = if (action.isNullOrBlank()) Intent.ACTION_VIEW else action
        // Example: with action blank and pkg set to a store's package, the order is VIEW
        // restricted to that package, then VIEW unrestricted, then VIEW again. The last two are
        // identical when action is blank.
        if (!pkg.isNullOrBlank() && launch(Intent(baseAction, data).setPackage(pkg))) {
            return true
        }
        return launch(Intent(baseAction, data)) || launch(Intent(Intent.ACTION_VIEW, data))
    }

    /** Sets or clears FLAG_KEEP_SCREEN_ON on the activity window, on the UI thread. */
    private fun setKeepScreenOn(enabled: Boolean) {
        // Window flags are changed on the UI thread; the Dart call has already been answered by
        // then.
        activity.runOnUiThread {
            if (enabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun openAutostartSettings(manufacturer: String?): String? {
        // A null or blank argument falls back to Build.MANUFACTURER; for example "  " becomes the
        // device's own manufacturer.
        val maker = manufacturer?.ifBlank { null } ?: Build.MANUFACTURER
        // Candidate intents are tried in the order forDevice returns them, and the first one that
        // starts yields "oem".
        for (intent in OemSettingsIntents.INSTANCE.forDevice(maker, Build.BRAND, packageName)) {
            if (launch(intent)) return "oem"
        }
        if (launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()))) {
            return "app_details"
        }
        // null means neither an OEM screen nor app details opened; unlike the other openers, there
        // is no main-settings fallback here.
        return null
    }
}
