package ir.seltalix.app.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.seltalix.app.MainActivity
import java.time.LocalDate
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Plays the launcher and Dart around the home widgets: placed widgets, the app, Dart's calls. */
class WidgetBench {
    val ctx: Context = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(ctx)
    val today: String = LocalDate.now().toString()

    /** What the app sent to Dart on the home-widgets channel: method and arguments. */
    val toDart = ArrayList<Pair<String, Any?>>()
    lateinit var main: ActivityController<MainActivity>

    init {
        DartExecutor.dartSide = object : DartExecutor.DartSide {
            override fun onAppCall(executor: DartExecutor, channel: String, call: MethodCall, reply: MethodChannel.Result?) {
                if (channel == CHANNEL) toDart += call.method to call.arguments
                reply?.success(null)
            }
        }
    }

    val prefs get() = ctx.getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)

    /** Stores a snapshot dated [date] (today by default) whose `x` is [x], as the app saves it. */
    fun store(x: JSONObject, date: String = today) {
        prefs.edit().putString("snapshot", snapshot(x, date)).commit()
    }

    fun snapshot(x: JSONObject, date: String = today): String =
        JSONObject().put("today", date).put("lang", "en").put("x", x).toString()

    fun start(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    /** Dart calling the app on MainActivity's engine; the value it answers. */
    fun call(method: String, args: Any? = null): Any? {
        var out: Any? = null
        main.get().flutterEngine!!.dartExecutor.callFromDart(CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { out = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorCode)
            override fun notImplemented() = throw AssertionError("not implemented: $method")
        })
        idle()
        return out
    }

    /** The launcher placing a widget of [provider]. */
    fun place(provider: Class<out SeltalixWidgetProvider>): Int =
        shadowOf(manager).createWidget(provider, android.R.layout.simple_list_item_1).also { idle() }

    /** The launcher dropping widget [id]; the OS then tells its provider when it was the last. */
    fun remove(id: Int) {
        ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(manager), "widgetInfos").remove(id)
    }

    fun texts(id: Int): List<String> = texts(shadowOf(manager).getViewFor(id))

    /** The user tapping the first view named [name] of widget [id]. */
    fun tap(id: Int, name: String) {
        shadowOf(manager).getViewFor(id).findViewById<View>(ctx.resources.getIdentifier(name, "id", ctx.packageName))
            .performClick()
        idle()
    }

    /** The newest activity the app started, draining the rest. */
    fun started(): Intent? {
        var last: Intent? = null
        while (true) last = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return last
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val CHANNEL = "ir.seltalix.app/home_widgets"

        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
