/*
 * Drives DevicePlugin's method channel from a Robolectric activity as if Dart had made each call,
 * and plays the OS's part by answering permission and speech dialogs, firing proximity alerts and
 * moving the main looper's clock. Each call goes through the engine's DartExecutor with a Reply
 * that records the answer, then idles the main looper so posted work and replies land before the
 * assertions. AlertsLocationManager keeps the registered alerts in one static list for the whole
 * run, so tearDown clears it along with the global dartSide hook. The tests cover permission
 * status, the last known fix, geofence registration and notifications, the settings screen, speech
 * input and the server-events job.
 */
package ir.seltalix.app.device

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.seltalix.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

/** Records the proximity alerts the app registers, as the OS would keep them. */
@Implements(LocationManager::class)
class AlertsLocationManager : ShadowLocationManager() {
    /**
     * One registered alert; its PendingIntent is what identifies it when the alert is replaced or
     * removed.
     */
    class Alert(val lat: Double, val lng: Double, val radius: Float, val intent: PendingIntent)

    @Implementation
    protected fun addProximityAlert(lat: Double, lng: Double, radius: Float, expiration: Long, intent: PendingIntent) {
        /**
         * Registering again with an equal PendingIntent replaces the earlier alert, so the list
         * holds at most one alert per intent.
         */
        alerts.removeAll { it.intent == intent }
        alerts.add(Alert(lat, lng, radius, intent))
    }

    @Implementation
    protected fun removeProximityAlert(intent: PendingIntent) {
        alerts.removeAll { it.intent == intent }
    }

    companion object {
        /**
         * Static, so the tests can read what the shadow recorded; it keeps its contents across
         * tests until tearDown clears it.
         */
        val alerts = ArrayList<Alert>()
    }
}

@RunWith(RobolectricTestRunner::class)
// Geofences reads System.currentTimeMillis: instrumented, it reads the device clock that the looper advances.
@Config(shadows = [AlertsLocationManager::class], instrumentedPackages = ["ir.seltalix.app.device.Geofences"])
class DevicePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume before any test body runs, and
     * call() uses its flutterEngine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val main = shadowOf(Looper.getMainLooper())

    /** What Dart got back: the success value, or "error:<code>", or "pending" while unanswered. */
    private inner class Reply : MethodChannel.Result {
        // Null is a real success value here, so this marker lets a test tell an unanswered call
        // from one answered with null.
        var value: Any? = "pending"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error:$errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    /**
     * Idling after the call runs whatever the plugin posted to the main thread, so an immediate
     * answer is in the Reply on return, while one that waits for a dialog still reads pending.
     */
    private fun call(method: String, args: Any? = null) = Reply().also {
        activity.flutterEngine!!.dartExecutor.callFromDart(DevicePlugin.CHANNEL, method, args, it)
        main.idle()
    }

    @After
    fun tearDown() {
        AlertsLocationManager.alerts.clear()
        // dartSide is global; resetting it keeps one test's hook from seeing engines started in
        // later tests.
        DartExecutor.dartSide = null
    }

    /** The user answers the permission dialog, which returns to the activity as a result. */
    private fun answer(grant: Boolean) {
        // Every permission from the last request is answered the same way; a grant also changes
        // the app's permission state so later status checks see it. The answer arrives as the
        // activity result of the request intent, with 0 (granted) or -1 (denied) for each name.
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
    }

    @Test
    fun locationPermissionGrantedAndDenied() {
        // Nothing is granted before the first request.
        assertEquals(false, (call("locationStatus").value as Map<*, *>)["fine"])
        val first = call("requestLocation", mapOf("background" to false))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A second request while the first dialog is open is refused with busy, and the first
        // stays unanswered.
        assertEquals("error:busy", call("requestLocation").value)
        assertEquals("pending", first.value)
        answer(grant = true)
        assertEquals(true, (first.value as Map<*, *>)["fine"])

        // Once foreground location is held, a background request asks for the background
        // permission alone.
        val background = call("requestLocation", mapOf("background" to true))
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("pending", background.value)
        answer(grant = false)
        val status = background.value as Map<*, *>
        // Denying background leaves coarse granted from the earlier answer.
        assertEquals(listOf(false, true), listOf(status["background"], status["coarse"]))
    }

    @Test
    fun currentLocationIsTheNewestFixOnlyWithPermission() {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // The GPS fix has time 2000 and the network fix time 1000, so the GPS one at 35.7, 51.4 is
        // the one expected back.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 35.7; longitude = 51.4; time = 2000 })
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location("network").apply { latitude = 32.6; longitude = 51.6; time = 1000 })
        assertNull(call("currentLocation").value)
        // Coarse permission alone is enough to get a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = call("currentLocation").value as Map<*, *>
        assertEquals(listOf(35.7, 51.4, 2000L), listOf(fix["lat"], fix["lng"], fix["at"]))
    }

    private fun fence(id: String, transition: String, title: String) =
        """{"id":"$id","lat":35.7,"lng":51.4,"transition":"$transition","title":"$title","body":"b","route":"/$id"}"""

    /**
     * Reads the fence id from the intent saved inside the alert's PendingIntent.
     */
    private fun alertId(alert: AlertsLocationManager.Alert) = shadowOf(alert.intent).savedIntent.getStringExtra(Geofences.EXTRA_ID)

    /** The OS: the proximity alert of a fence fires. */
    private fun fire(id: String, entering: Boolean) {
        // single() fails unless exactly one alert carries the id, so this also checks that each
        // fence was registered once. The proximity extra tells the receiver whether this is an
        // entry or an exit.
        AlertsLocationManager.alerts.single { alertId(it) == id }.intent
            .send(app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
        main.idle()
    }

    /**
     * Sorted titles, so the checks do not depend on the order notifications were posted in.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }.sorted()

    @Test
    fun geofencesFireOncePerQuietPeriodForTheirTransition() {
        // Starts the device clock at the current wall time; the idleFor calls below move it
        // forward, and the quiet period is measured against it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Three rows, but the one with id bad has only lat, so two are registered and counted.
        val rows = "[${fence("home", "enter", "Home")},${fence("work", "leave", "Work")},{\"id\":\"bad\",\"lat\":1}]"
        assertEquals(2, call("setGeofences", mapOf("fences" to rows)).value)
        assertEquals(2, call("geofenceCount").value)

        fire("home", entering = true)
        // work is a leave fence, so entering it posts nothing; leaving it posts Work.
        fire("work", entering = true)
        assertEquals(listOf("Home"), posted())
        fire("work", entering = false)
        assertEquals(listOf("Home", "Work"), posted())
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertEquals("Location reminders", notifications.getNotificationChannel(Geofences.CHANNEL_ID).name)
        // Tapping the Home notification opens MainActivity with the fence's route under the
        // widgets ROUTE extra.
        val open = shadowOf(notifications.activeNotifications.first { it.notification.extras.getString("android.title") == "Home" }
            .notification.contentIntent).savedIntent
        assertEquals(listOf(MainActivity::class.java.name, "/home"),
            listOf(open.component!!.className, open.getStringExtra("ir.seltalix.app.widgets.ROUTE")))

        // The quiet period: a second enter within 30 minutes posts nothing, one after it posts again.
        notifications.cancelAll()
        // 29 minutes is still inside the 30-minute quiet period; the 2 more below make 31, past
        // it.
        main.idleFor(Duration.ofMinutes(29))
        fire("home", entering = true)
        assertEquals(emptyList<String>(), posted())
        main.idleFor(Duration.ofMinutes(2))
        fire("home", entering = true)
        assertEquals(listOf("Home"), posted())
    }

    @Test
    fun geofenceRowsAreCappedAndRadiiClamped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // An earlier fence, to check that the next call replaces the set rather than adding to it.
        call("setGeofences", mapOf("fences" to "[${fence("old", "enter", "Old")}]"))
        val radii = listOf(10, 9000, null)
        // Row 0 lacks an id; rows past MAX (60) are not examined even though row 0 was skipped.
        val rows = (0..60).joinToString(",", "[", "]") { i ->
            val radius = radii.getOrNull(i - 1)?.let { ",\"radius\":$it" } ?: ""
            "{\"id\":\"${if (i == 0) "" else "f$i"}\",\"lat\":35.7,\"lng\":51.4$radius}"
        }
        // 61 rows, indices 0 to 60: row 0 has an empty id and only the first 60 rows are read, so
        // f1 to f59 register, giving 59.
        assertEquals(59, call("setGeofences", mapOf("fences" to rows)).value)
        assertEquals(59, call("geofenceCount").value)
        // f1's radius 10 is raised to 100, f2's 9000 lowered to 5000, and f3 and f4 have none, so
        // each gets 200.
        assertEquals(listOf(100f, 5000f, 200f, 200f), AlertsLocationManager.alerts.take(4).map { it.radius })
        assertTrue(AlertsLocationManager.alerts.none { alertId(it) in setOf("old", "f60") })

        // Without permission nothing registers, but the rows are kept for a later grant.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Returns 0 registered, yet the count is 1 because fence a is kept.
        assertEquals(0, call("setGeofences", mapOf("fences" to "[${fence("a", "enter", "A")}]")).value)
        assertEquals(1, call("geofenceCount").value)
    }

    @Test
    fun openLocationSettingsShowsTheAppsDetails() {
        // The call answers null and opens the app details screen for a package URI of this app.
        assertNull(call("openLocationSettings").value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
    }

    @Test
    fun listenAnswersTheTranscriptOrNullOnCancel() {
        // False while no activity resolves ACTION_RECOGNIZE_SPEECH; registering one makes it true.
        assertEquals(false, call("speechAvailable").value)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "speech"; name = "speech.Recognizer" } })
        assertEquals(true, call("speechAvailable").value)

        // The locale is passed on as EXTRA_LANGUAGE, and a second listen while this one waits is
        // refused with busy.
        val heard = call("listen", mapOf("locale" to "en-US"))
        assertEquals("error:busy", call("listen").value)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("salam", "salaam")))
        // Of the recognizer's results, the first one is the answer.
        assertEquals("salam", heard.value)

        val cancelled = call("listen")
        // A cancelled recognizer returns no data, and the call answers null rather than an error.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.value)
    }

    @Test
    fun serverEventsScheduleHasAFloorAndIsRestoredOnStart() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // 5 minutes is raised to 900_000 ms, that is 15 minutes; 40 minutes below gives 2_400_000
        // ms.
        call("scheduleServerEvents", mapOf("minutes" to 5))
        val job = scheduler.getPendingJob(ServerEventsJob.JOB_ID)
        assertEquals(900_000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        call("scheduleServerEvents", mapOf("minutes" to 40))
        assertEquals(2_400_000L, scheduler.getPendingJob(ServerEventsJob.JOB_ID).intervalMillis)

        // The schedule the OS dropped comes back when the app's engine starts again.
        scheduler.cancelAll()
        // After the scheduler is cleared, starting a new activity schedules the stored 40-minute
        // job again; once disabled, a new start schedules nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(2_400_000L, scheduler.getPendingJob(ServerEventsJob.JOB_ID).intervalMillis)
        call("scheduleServerEvents", mapOf("enabled" to false))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(scheduler.getPendingJob(ServerEventsJob.JOB_ID))
    }

    private fun params(): JobParameters {
        // allocateInstance builds a JobParameters without running any constructor, leaving every
        // field at its default; the tests only pass it to onStartJob.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        return unsafe.allocateInstance(JobParameters::class.java) as JobParameters
    }

    @Test
    fun serverEventsJobEndsOnDoneOrAtItsTimeOut() {
        val engines = ArrayList<DartExecutor>()
        // Records each background engine and checks that it runs ServerEventsJob.ENTRYPOINT; calls
        // from the app side are ignored.
        DartExecutor.dartSide = object : DartExecutor.DartSide {
            override fun onAppCall(executor: DartExecutor, channel: String, call: MethodCall, reply: MethodChannel.Result?) {}
            override fun onEntrypoint(executor: DartExecutor, entrypoint: DartExecutor.DartEntrypoint) {
                assertEquals(ServerEventsJob.ENTRYPOINT, entrypoint.dartEntrypointFunctionName)
                engines.add(executor)
            }
        }
        val done = Robolectric.buildService(ServerEventsJob::class.java).create().get()
        // True means the job's work continues after onStartJob returns.
        assertTrue(done.onStartJob(params()))
        main.idle()
        val reply = Reply()
        // The background engine reports done on BG_CHANNEL; the reply is null and the job finishes
        // without asking for a reschedule.
        engines.single().callFromDart(ServerEventsJob.BG_CHANNEL, "done", null, reply)
        assertNull(reply.value)
        assertTrue(shadowOf(done).isJobFinished)
        assertFalse(shadowOf(done).isRescheduleNeeded)

        // A second job gets its own engine, so there are 2; without done it is still running at 59
        // seconds and finished at 60.
        val silent = Robolectric.buildService(ServerEventsJob::class.java).create().get()
        silent.onStartJob(params())
        main.idleFor(Duration.ofSeconds(59))
        assertEquals(2, engines.size)
        assertFalse(shadowOf(silent).isJobFinished)
        main.idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(silent).isJobFinished)
    }
}
