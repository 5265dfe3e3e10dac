/*
 * Runs a headless Flutter engine from a periodic JobScheduler job, so Dart code can handle server
 * events without a visible UI. schedule stores the enabled flag and interval in shared
 * preferences, then cancels the job, leaves it unchanged or replaces it; ensure re-applies the
 * stored settings. Each run builds the engine on the main looper and starts the background Dart
 * entrypoint. A run ends when Dart sends done on the background channel, when the timeout fires,
 * or when the system stops the job, and each path clears the engine field before tearing it down.
 */
package ir.seltalix.app.device

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel

/**
 * رویدادهای سمت‌سرور وقتی برنامه بسته است: JobScheduler به‌صورت دوره‌ای یک موتور Flutter بدون رابط
 * می‌سازد و نقطهٔ ورود پس‌زمینهٔ Dart را اجرا می‌کند.
 */
class ServerEventsJob : JobService() {
    /**
     * Holds the current run's engine; it is non-null only between creation and teardown, which
     * lets finish ignore repeated calls.
     */
    private var engine: FlutterEngine? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onStartJob(params: JobParameters): Boolean {
        // Loader setup and engine creation are posted to the main thread, and onStartJob returns
        // true at once so the job keeps running until jobFinished.
        main.post {
            try {
                // startInitialization followed by ensureInitializationComplete blocks until the
                // Flutter assets are ready, which the engine and findAppBundlePath below rely on.
                val loader = FlutterInjector.instance().flutterLoader()
                loader.startInitialization(applicationContext)
                loader.ensureInitializationComplete(applicationContext, null)

                val createdEngine = FlutterEngine(applicationContext)
                val executor = createdEngine.dartExecutor
                engine = createdEngine
                // Every call gets an empty success reply, and only done ends the run.
                MethodChannel(executor.binaryMessenger, BG_CHANNEL)
                    .setMethodCallHandler { call, result ->
                        result.success(null)
                        if (call.method == "done") finish(params)
                    }
                executor.executeDartEntrypoint(
                    DartEntrypoint(
                        loader.findAppBundlePath(),
                        LIBRARY,
                        ENTRYPOINT
                    ),
                    null
                )
                // مهلت: اگر Dart پیام done را نفرستد، کار پس از TIMEOUT_MS بسته می‌شود.
                main.postDelayed({ finish(params) }, TIMEOUT_MS)
            } catch (_: Throwable) {
                // Before the engine exists finish has nothing to destroy, so the job ends here.
                if (engine == null) jobFinished(params, false) else finish(params)
            }
        }
        return true
    }

    /**
     * On a system stop the engine is torn down without jobFinished; returning true asks
     * JobScheduler to reschedule the work.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        val running = engine
        engine = null
        // Removes the pending timeout and any start that is still queued, so nothing runs after
        // the stop.
        main.removeCallbacksAndMessages(null)
        try {
            running?.destroy()
        } catch (_: Throwable) {
        }
        return true
    }

    private fun finish(params: JobParameters) {
        // Returns early once the engine is gone, so done and the timeout can both fire without a
        // second jobFinished.
        val running = engine ?: return
        engine = null
        main.removeCallbacksAndMessages(null)
        try {
            running.destroy()
        } catch (_: Throwable) {
        }
        // false requests no retry, and the periodic schedule supplies the next run.
        jobFinished(params, false)
    }

    companion object {
        const val JOB_ID = 73050
        private const val PREFS = "seltalix_server_events"
        const val BG_CHANNEL = "ir.seltalix.app/server_events_bg"
        const val ENTRYPOINT = "seltalixServerEventsBackground"
        const val LIBRARY =
            "package:features/src/server_events/server_events_background.dart"
        private const val TIMEOUT_MS = 60_000L

        /**
         * Does nothing unless an earlier schedule call stored enabled as true, so a fresh install
         * schedules nothing here.
         */
        fun ensure(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean("enabled", false)) return
            schedule(context, true, prefs.getLong("minutes", 30L))
        }

        fun schedule(context: Context, enabled: Boolean, minutes: Long) {
            // Preferences are written before the scheduler lookup, so ensure later sees this
            // choice even if scheduling fails.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).putLong("minutes", minutes).apply()
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (!enabled) {
                scheduler.cancel(JOB_ID)
                return
            }
            // Values below 15 minutes are raised to 15: minutes 5 gives 900000 ms, and minutes 30
            // gives 1800000 ms.
            val intervalMs = max(minutes, 15L) * 60_000L
            val existing = scheduler.getPendingJob(JOB_ID)
            // A pending job with the same interval is kept so its timing is not reset; a different
            // interval replaces it under the same id.
            if (existing?.intervalMillis == intervalMs) return

            val job = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, ServerEventsJob::class.java)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .setPeriodic(intervalMs)
                .build()
            // Scheduling errors are swallowed, while the stored preferences still say enabled.
            try {
                scheduler.schedule(job)
            } catch (_: Exception) {
            }
        }
    }
}
