package ir.seltalix.app.examples

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.seltalix.app.MainActivity
import ir.seltalix.app.widgets.WidgetKind
import ir.seltalix.app.widgets.WidgetListService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.time.LocalDate

/**
 * The start: runs the app under Robolectric (the Android host) and plays the hosts' parts from a
 * step file (`-Dsteps=…`, one step a line, `#` starts a comment), printing what came back. PNGs go
 * to `-Dout=…` (default target/start). See README.md for the steps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.PHONE, shadows = [PinningLauncher::class])
class Start {
    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: "examples/steps.txt").readLines()
        Host(File(System.getProperty("out") ?: "target/start")).run(steps)
    }
}

/** The start's launcher: it accepts pin requests, as a current launcher does; the start places them. */
@Implements(AppWidgetManager::class)
class PinningLauncher : ShadowAppWidgetManager() {
    companion object {
        /** The providers asked for, from any context's manager, until the start places them. */
        val pins = ArrayList<ComponentName>()
    }

    @Implementation
    override fun isRequestPinAppWidgetSupported() = true

    @Implementation
    override fun requestPinAppWidget(provider: ComponentName, extras: Bundle?, successCallback: PendingIntent?) = pins.add(provider)
}

class Host(private val out: File, private val print: (String) -> Unit = ::println) {
    companion object {
        /** The start's device: a common phone's screen. */
        const val PHONE = "w411dp-h891dp-xxhdpi"
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    // One running instance per service class, as Android keeps it.
    private val services = HashMap<String, ServiceController<out Service>>()
    private val headless = ArrayList<DartExecutor>()
    private var job: JobService? = null
    private val top get() = activities.last().get()

    fun run(lines: List<String>) {
        // Dart's side: prints what the app sends and answers it with null.
        DartExecutor.dartSide = object : DartExecutor.DartSide {
            override fun onAppCall(executor: DartExecutor, channel: String, call: MethodCall, reply: MethodChannel.Result?) {
                print("  to dart: $channel ${call.method} ${call.arguments}")
                reply?.success(null)
            }

            override fun onEntrypoint(executor: DartExecutor, entrypoint: DartExecutor.DartEntrypoint) {
                headless.add(executor)
                print("  dart entrypoint: ${entrypoint.dartEntrypointLibrary} ${entrypoint.dartEntrypointFunctionName}")
            }
        }
        // Every sound plays for two minutes: the host has no media files to decode.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        out.mkdirs()
        // The launcher draws each update afresh (Robolectric's reapply keeps a list's old rows).
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true)
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        for (raw in lines) {
            // {now}, {now+ms}, {now-ms}: the wall clock the app reads, so a step file can hold due times;
            // {today}, {today+days}, {today-days}: the local date, yyyy-MM-dd.
            val line = Regex("\\{now([+-]\\d+)?\\}").replace(raw.substringBefore(" #").trim()) {
                (System.currentTimeMillis() + (it.groupValues[1].ifEmpty { "0" }).toLong()).toString()
            }.let { withNow -> Regex("\\{today([+-]\\d+)?\\}").replace(withNow) {
                LocalDate.now().plusDays((it.groupValues[1].ifEmpty { "0" }).toLong()).toString()
            } }
            if (line.isEmpty() || line.startsWith("#")) continue
            print("> $line")
            // Words, then the JSON argument (from the first brace or bracket on) as one last word.
            val json = line.indexOfFirst { it == '{' || it == '[' }.takeIf { it >= 0 }
            val words = line.substring(0, json ?: line.length).trim().split(Regex("\\s+")) + listOfNotNull(json?.let { line.substring(it) })
            try {
                step(words[0], words.drop(1))
            } catch (e: Exception) {
                print("  failed: $e")
            }
            settle()
        }
    }

    private fun step(verb: String, a: List<String>) {
        when (verb) {
            // Dart calls the app: call <channel> <method> [json]; bgcall: on the newest headless engine.
            "call", "bgcall" -> {
                val executor = if (verb == "call") (activities.map { it.get() }.last { it is MainActivity } as MainActivity).flutterEngine!!.dartExecutor else headless.last()
                val args = a.getOrNull(2) ?: "null"
                executor.callFromDart(a[0], a[1], plain(JSONArray("[$args]").get(0)), object : MethodChannel.Result {
                    override fun success(result: Any?) = print("  success: $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = print("  error: $errorCode $errorMessage")
                    override fun notImplemented() = print("  not implemented")
                })
            }
            // The launcher: place <kind> <widthDp> <heightDp>; tap <widgetId> <viewId>.
            "place" -> place(WidgetKind.of(a[0]) ?: error("no kind ${a[0]}"), a[1].toInt(), a[2].toInt())
            "widget" -> widget(a[0].toInt(), a[1].toInt(), a[2].toInt())
            // The launcher asking a scrolling card's list service for its rows: rows <widgetId> <view>.
            "rows" -> {
                val rows = rows(a[0].toInt(), a[1])
                for (i in 0 until rows.count) print("  row ${rows.getItemId(i)}: ${rows.getViewAt(i)?.let { texts(it.apply(app, FrameLayout(app))) }}")
            }
            "tap" -> {
                val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(a[0].toInt())
                view.findViewById<View>(id(a[1]))!!.performClick()
            }
            // taprow <widgetId> <view> <row> [viewId]: the user tapping row N of a scrolling card (or a
            // view in it). The launcher shows the list service's rows in the card's list, so a tap sends
            // the list's template filled with the row's fill-in intent.
            "taprow" -> {
                val rows = rows(a[0].toInt(), a[1])
                val list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(a[0].toInt()).findViewById<ListView>(id("w_list"))
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = rows.count
                    override fun getItem(position: Int) = null
                    override fun getItemId(position: Int) = rows.getItemId(position)
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows.getViewAt(position)!!
                        .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
                }
                val n = a[2].toInt()
                list.setSelection(n)
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
                val row = list.getChildAt(n - list.firstVisiblePosition)
                print("  row $n: ${texts(row)}")
                if (a.size > 3) row.findViewById<View>(id(a[3]))!!.performClick()
                else list.performItemClick(row, n, rows.getItemId(n))
            }
            // The OS: broadcast <action> [json extras]; alarms [all]; job <id>; grant/deny <permission>;
            // answer <grant|deny> (the pending permission dialog); location <provider> <lat> <lon> [time ms];
            // result <code> [json extras]; advance <ms>.
            "broadcast" -> app.sendBroadcast(extras(Intent(a[0]), a.getOrNull(1)))
            "alarms" -> {
                val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                for (alarm in alarms.scheduledAlarms.sortedBy { it.triggerAtMs }) {
                    val now = if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
                    if (a.firstOrNull() != "all" && alarm.triggerAtMs > now) continue
                    print("  alarm at ${alarm.triggerAtMs}: ${alarm.operation?.let { shadowOf(it).savedIntent }}")
                    alarms.fireAlarm(alarm)
                    settle()
                }
            }
            "job" -> {
                val info = app.getSystemService(JobScheduler::class.java).getPendingJob(a[0].toInt()) ?: error("no job ${a[0]}")
                val service = Robolectric.buildService(Class.forName(info.service.className) as Class<out JobService>).create().get()
                val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
                var jobIdSet = false
                val args = constructor.parameterTypes.map {
                    when (it) {
                        Int::class.javaPrimitiveType -> if (jobIdSet) 0 else info.id.also { jobIdSet = true }
                        Boolean::class.javaPrimitiveType -> false
                        PersistableBundle::class.java -> info.extras
                        Bundle::class.java -> info.transientExtras
                        else -> null
                    }
                }
                constructor.isAccessible = true
                print("  onStartJob: ${service.onStartJob(constructor.newInstance(*args.toTypedArray()) as JobParameters)}")
                job = service
            }
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*a.toTypedArray())
            "deny" -> shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*a.toTypedArray())
            "answer" -> {
                val request = shadowOf(top).lastRequestedPermission ?: error("no permission dialog")
                if (a[0] == "grant") shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                val code = if (a[0] == "grant") 0 else -1
                // The dialog answers as the activity's result, so the activity may ask again afterwards.
                val dialog = shadowOf(top).nextStartedActivityForResult ?: error("no permission dialog")
                shadowOf(top).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { code }))
            }
            "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(a[0], Location(a[0]).apply {
                latitude = a[1].toDouble(); longitude = a[2].toDouble(); time = a.getOrNull(3)?.toLong() ?: System.currentTimeMillis()
            })
            "result" -> {
                val started = shadowOf(top).nextStartedActivityForResult ?: error("no activity waits for a result")
                shadowOf(top).receiveResult(started.intent, a[0].toInt(), a.getOrNull(1)?.let { extras(Intent(), it) })
            }
            // keyguard locked|unlocked; maker <manufacturer> [brand]; opens <component or action>…: only
            // these screens exist on the device; notify <id> <json>: a notification of the app (title,
            // text, category, channel) as Dart's notifications plugin posts it.
            // night on|off: the device's dark theme.
            "night" -> RuntimeEnvironment.setQualifiers(if (a[0] == "on") "+night" else "+notnight")
            "keyguard" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(a[0] == "locked")
            "maker" -> {
                ShadowBuild.setManufacturer(a[0])
                ShadowBuild.setBrand(a.getOrElse(1) { a[0] })
            }
            "opens" -> {
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
                for (name in a) {
                    if ("/" in name) shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName.unflattenFromString(name)!!)
                    else shadowOf(app.packageManager).addResolveInfoForIntent(Intent(name), ResolveInfo().apply {
                        activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; this.name = name }
                    })
                }
            }
            "notify" -> {
                val o = JSONObject(a.getOrElse(1) { "{}" })
                val manager = app.getSystemService(NotificationManager::class.java)
                val channel = o.optString("channel", "general")
                manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
                // Its tap opens MainActivity with SELECT_NOTIFICATION, as the plugin's notifications do.
                val open = Intent(app, MainActivity::class.java).setAction("SELECT_NOTIFICATION")
                manager.notify(a[0].toInt(), Notification.Builder(app, channel).setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(o.optString("title")).setContentText(o.optString("text"))
                    .setContentIntent(PendingIntent.getActivity(app, a[0].toInt(), open, PendingIntent.FLAG_IMMUTABLE))
                    .setCategory(o.optString("category").ifEmpty { null }).build())
            }
            // tapnote <id> [action label]: the user tapping a posted notification, or one of its actions.
            "tapnote" -> {
                val n = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
                    .firstOrNull { it.id == a[0].toInt() }?.notification ?: error("no notification #${a[0]}")
                val label = a.drop(1).joinToString(" ")
                val pending = if (label.isEmpty()) n.contentIntent else n.actions.orEmpty().firstOrNull { it.title.toString() == label }?.actionIntent
                (pending ?: error("nothing to tap")).send()
            }
            "advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a[0].toLong()))
            // wait <ms>: wall-clock time passes (app code reads the real clock under Robolectric).
            "wait" -> Thread.sleep(a[0].toLong())
            // The user: notifications; screen [png name]; click <viewId>; back.
            "notifications" -> for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications) {
                val extras = n.notification.extras
                val custom = (n.notification.bigContentView ?: n.notification.contentView)?.apply(app, null)?.let { texts(it) }
                print("  #${n.id} ${n.tag ?: ""} [${n.notification.channelId}] ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}${custom?.let { " | $it" } ?: ""}")
            }
            "screen" -> {
                val root = top.window.decorView
                print("  ${top.javaClass.simpleName}: ${texts(root)}")
                png(root, a.firstOrNull() ?: top.javaClass.simpleName, 0, 0)
            }
            "click" -> top.findViewById<View>(id(a[0]))!!.performClick()
            // clicktext <label>: the control showing that label (the last one on screen).
            "clicktext" -> {
                fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
                var v = all(top.window.decorView).last { it is TextView && it.text.toString() == a.joinToString(" ") }
                while (!v.hasOnClickListeners()) v = v.parent as View
                v.performClick()
            }
            "back" -> top.finish()
            "launch" -> launch(extras(Intent(app, Class.forName(a[0])), a.getOrNull(1)))
            else -> error("unknown step $verb")
        }
    }

    private fun place(kind: WidgetKind, widthDp: Int, heightDp: Int) {
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(kind.provider, android.R.layout.simple_list_item_1)
        // The launcher knows each widget's provider (the configure screen and the list service ask).
        ReflectionHelpers.setField(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id], "info",
            AppWidgetProviderInfo().apply { provider = ComponentName(app, kind.provider) })
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
        shadowOf(manager).getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, manager.getAppWidgetOptions(id))
        settle()
        widget(id, widthDp, heightDp)
    }

    /** A scrolling card's rows, as its list service hands them to the launcher. */
    private fun rows(widgetId: Int, view: String) =
        Robolectric.setupService(WidgetListService::class.java).onGetViewFactory(WidgetListService.intent(app, widgetId, view)).apply { onDataSetChanged() }

    private fun widget(id: Int, widthDp: Int, heightDp: Int) {
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        val density = app.resources.displayMetrics.density
        // Drawn first: a list shows its rows once laid out.
        png(view, "widget_$id", (widthDp * density).toInt(), (heightDp * density).toInt())
        print("  widget $id: ${texts(view)}")
    }

    /** Runs what is due on the main thread, then starts the activities and services the app asked for. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        job?.let { if (shadowOf(it).isJobFinished) print("  job finished").also { job = null } }
        // The launcher places each widget the app asked it to pin, at its kind's default size.
        for (provider in PinningLauncher.pins.toList().also { PinningLauncher.pins.clear() }) {
            val kind = WidgetKind.ofProvider(provider.className) ?: continue
            print("  pinned: ${kind.key}")
            place(kind, kind.defaultW, kind.defaultH)
        }
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // A copy, as the OS hands each start its own intent (the app strips extras it read).
            val intent = Intent(shadowApp.nextStartedActivity ?: break)
            print("  started activity: ${intent.component?.className ?: intent.action} ${intent.data ?: ""}")
            if (intent.component?.packageName != app.packageName) continue
            val running = activities.lastOrNull { it.get().javaClass.name == intent.component!!.className && !it.get().isFinishing }
            val reuse = intent.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                app.packageManager.getActivityInfo(intent.component!!, 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE
            if (running != null && reuse) running.newIntent(intent)
            else launch(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val running = intent.component?.className in services
            print("  started service: ${intent.component?.className} ${intent.action ?: ""}${if (running) " (to the running one)" else ""}")
            if (intent.component?.packageName != app.packageName) continue
            // A running instance gets the later start; a new one is created first.
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<out Service>, intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
        // An instance that stopped itself, or that stopService stopped, is destroyed.
        val stopped = generateSequence { shadowApp.nextStoppedService }.mapNotNull { it.component?.className }.toSet()
        services.entries.removeAll { (name, it) ->
            (name in stopped || shadowOf(it.get()).isStoppedBySelf).also { done -> if (done) it.destroy().also { print("  destroyed service: $name") } }
        }
        activities.removeAll { it.get().isFinishing.also { done -> if (done) it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        activities.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName).also { require(it != 0) { "no id $name" } }

    private fun extras(intent: Intent, json: String?): Intent {
        val o = JSONObject(json ?: "{}")
        for (key in o.keys()) when (val v = o.get(key)) {
            is Int -> intent.putExtra(key, v)
            is Long -> intent.putExtra(key, v)
            is Double -> intent.putExtra(key, v)
            is Boolean -> intent.putExtra(key, v)
            is JSONArray -> intent.putStringArrayListExtra(key, ArrayList((0 until v.length()).map { v.getString(it) }))
            else -> when (key) {
                "data" -> intent.data = Uri.parse(v.toString())
                "action" -> intent.action = v.toString()
                else -> intent.putExtra(key, v.toString())
            }
        }
        return intent
    }

    /** JSON as the standard method codec hands it over: maps, lists, strings, numbers, null. */
    private fun plain(v: Any?): Any? = when (v) {
        JSONObject.NULL, null -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = plain(v.get(it)) } }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        else -> v
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun png(view: View, name: String, width: Int, height: Int) {
        val w = if (width > 0) width else view.width.takeIf { it > 0 } ?: 1080
        val h = if (height > 0) height else view.height.takeIf { it > 0 } ?: 1920
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("  png: $file")
    }
}
