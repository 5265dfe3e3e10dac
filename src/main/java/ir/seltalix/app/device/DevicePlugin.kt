/*
 * Bridges a Flutter method channel to Android location status, last known position, geofences,
 * settings, speech recognition and background job scheduling. Calls arrive in onMethodCall, which
 * needs the application context saved when the plugin attaches to the engine. Permission requests
 * and speech capture also need an attached activity, whose binding routes the answers back through
 * onRequestPermissionsResult and onActivityResult. Each of those two flows keeps one pending
 * Result, so a second call while one is waiting gets a busy error, and the matching callback
 * clears the slot before replying. Attaching to the engine also re-applies the stored
 * server-events schedule.
 */
package ir.seltalix.app.device

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import org.json.JSONArray
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

/** مجموعهٔ کانال‌های platform مربوط به سخت‌افزار: GPS، ژئوفنس و گفتار. */
class DevicePlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    ActivityResultListener, RequestPermissionsResultListener {

    /**
     * Set when the plugin attaches to the engine and cleared on detach; while it is null,
     * onMethodCall answers every method with an unavailable error.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Slots for the one outstanding speech or permission call; the matching activity callback
     * replies through the slot and clears it.
     */
    private var pendingSpeech: Result? = null
    private var pendingPermission: Result? = null

    private val activity: Activity?
        get() = activityBinding?.activity

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        // Restores the saved server-events schedule each time the app's engine starts.
        ServerEventsJob.ensure(binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * A configuration change removes the listeners from the old binding, and the reattach adds
     * them to the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // No branch can run without a context, so every method fails the same way here.
        val ctx = context ?: return result.error("unavailable", null, null)
        when (call.method) {
            "locationStatus" -> result.success(locationStatus(ctx))
            "requestLocation" -> requestLocation(
                ctx,
                call.argument<Boolean>("background") == true,
                result
            )
            "currentLocation" -> result.success(lastKnown(ctx)?.let {
                // Latitude and longitude are in degrees, accuracy is widened from Float to Double
                // for the channel, and at is the fix time in epoch milliseconds; the whole value
                // is null when no fix is cached.
                mapOf(
                    "lat" to it.latitude, "lng" to it.longitude,
                    "accuracy" to it.accuracy.toDouble(), "at" to it.time
                )
            })
            "setGeofences" -> result.success(
                Geofences.INSTANCE.replace(ctx, JSONArray(call.argument<String>("fences") ?: "[]"))
            )
            "geofenceCount" -> result.success(Geofences.INSTANCE.count(ctx))
            "openLocationSettings" -> {
                // Opens this app's own details screen, not the system location toggle; NEW_TASK
                // lets the intent start from the application context when no activity is attached.
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If the settings screen cannot be started, the failure is ignored and the call
                // still reports success.
                try {
                    (activity ?: ctx).startActivity(intent)
                } catch (_: Exception) {
                }
                result.success(null)
            }
            "speechAvailable" ->
                result.success(speechIntent("fa-IR").resolveActivity(ctx.packageManager) != null)
            "listen" -> listen(call.argument<String>("locale") ?: "fa-IR", call.argument("prompt"), result)
            "scheduleServerEvents" -> {
                // enabled counts as true unless it is explicitly false, and minutes defaults to
                // 30; schedule raises any value below 15.
                ServerEventsJob.schedule(
                    ctx,
                    call.argument<Boolean>("enabled") != false,
                    (call.argument<Int>("minutes") ?: 30).toLong()
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun granted(ctx: Context, permission: String) =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the newest cached fix among the GPS, network and passive providers, compared by
     * timestamp; no new fix is requested, so the result may be old or null.
     */
    private fun lastKnown(ctx: Context): Location? {
        // Either coarse or fine permission is enough; with neither, null is returned before the
        // location manager is touched.
        if (!(granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION))
        ) return null
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).mapNotNull { provider ->
            try {
                // A provider the device lacks throws IllegalArgumentException and a missing
                // permission throws SecurityException; in both cases only that provider is
                // dropped.
                manager.getLastKnownLocation(provider)
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }.maxByOrNull { it.time }
    }

    private fun locationStatus(ctx: Context): Map<String, Any> {
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // isLocationEnabled needs API 28, so older devices count location as on when the network
        // or GPS provider is enabled.
        val servicesOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager?.isLocationEnabled == true
        } else {
            manager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true ||
                manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        }
        val fine = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine permission implies coarse, so coarse reports true whenever fine is granted.
        val coarse = fine || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Below API 29 there is no separate background permission, so background simply mirrors
        // coarse.
        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else coarse
        return mapOf(
            "fine" to fine,
            "coarse" to coarse,
            "background" to background,
            "enabled" to servicesOn,
            "sdk" to Build.VERSION.SDK_INT,
            "backgroundSeparate" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        )
    }

    /** درخواست مجوز موقعیت؛ از Android 10 به بعد مجوز پس‌زمینه جداگانه درخواست می‌شود. */
    private fun requestLocation(ctx: Context, background: Boolean, result: Result) {
        // With no activity to show a permission dialog, the current status is returned instead of
        // an error.
        val activity = this.activity ?: run {
            result.success(locationStatus(ctx))
            return
        }
        if (pendingPermission != null) return result.error("busy", null, null)
        // On API 29 and later a background request asks for background location alone; otherwise
        // fine and coarse are requested together.
        val permissions = if (background && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
        // The slot is filled before the request is sent, so onRequestPermissionsResult can find
        // it.
        pendingPermission = result
        activity.requestPermissions(permissions, REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ): Boolean {
        // Returning false for other request codes leaves them to other listeners.
        if (requestCode != REQUEST_LOCATION) return false
        // An answer for this code is consumed even when no call is pending.
        val pending = pendingPermission ?: return true
        pendingPermission = null
        val ctx = context
        // The reply is a freshly built status map, not grantResults, so it shows what is granted
        // now; a null context yields null.
        pending.success(ctx?.let { locationStatus(it) })
        // Geofences are re-registered after every answer, whether or not permission was granted.
        ctx?.let { Geofences.INSTANCE.reregister(it) }
        return true
    }

    /** تبدیل گفتار به متن با RecognizerIntent. */
    private fun listen(locale: String, prompt: String?, result: Result) {
        val activity = this.activity ?: return result.error("no_activity", null, null)
        if (pendingSpeech != null) return result.error("busy", null, null)
        // Filled before launching so onActivityResult can see it, and cleared again if no
        // recognizer handles the intent.
        pendingSpeech = result
        try {
            activity.startActivityForResult(speechIntent(locale, prompt), REQUEST_SPEECH)
        } catch (_: ActivityNotFoundException) {
            pendingSpeech = null
            result.error("no_recognizer", null, null)
        }
    }

    /**
     * Asks for one free-form result in the given language, preferring offline recognition;
     * speechAvailable builds the same intent with fa-IR to check that a recognizer exists.
     */
    private fun speechIntent(language: String, prompt: String? = null): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .apply { if (prompt != null) putExtra(RecognizerIntent.EXTRA_PROMPT, prompt) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_SPEECH) return false
        val pending = pendingSpeech ?: return true
        pendingSpeech = null
        // A cancelled or failed recognition resolves with null rather than an error.
        if (resultCode != Activity.RESULT_OK) return pending.success(null).let { true }
        // Only the first candidate is returned, and with EXTRA_MAX_RESULTS set to 1 it is the only
        // one; missing data gives null.
        val transcript = data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        pending.success(transcript)
        return true
    }

    companion object {
        const val CHANNEL = "ir.seltalix.app/device"
        /**
         * Separate codes let the activity-result and permission callbacks pick out their own
         * answers.
         */
        private const val REQUEST_SPEECH = 7302
        private const val REQUEST_LOCATION = 7301
    }
}
