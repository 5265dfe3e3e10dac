/*
 * Bridges a Flutter method channel to OngoingNotifications: attach registers this object as the
 * handler, each call is checked on its "kind" argument and then dispatched by method name to sync,
 * cancel or isShown, and detach unregisters it. The channel reference is the only state, so attach
 * must run before calls arrive and detach clears both the handler and the reference.
 */
package ir.seltalix.app.ongoing

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray
import org.json.JSONObject

// Method-channel glue for [OngoingNotifications]. Every call carries a "kind"
// that must be one of OngoingNotifications.KINDS.
//
// Exceptions thrown while handling a call are logged and reported back as an
// "ongoing_error" result instead of propagating.
class OngoingChannel(private val context: Context) : MethodCallHandler {

    private var channel: MethodChannel? = null

    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).apply { setMethodCallHandler(this@OngoingChannel) }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A missing kind becomes an empty string and goes through the same membership check;
        // because the check runs before dispatch, an unknown method with a bad kind reports
        // bad_kind, not notImplemented.
        val kind = call.argument<String>("kind").orEmpty()
        if (kind !in OngoingNotifications.INSTANCE.kinds) {
            result.error(
                "bad_kind",
                "unknown kind $kind",
                null,
            )
            return
        }
        try {
            when (call.method) {
                "sync" -> {
                    // A missing posts argument yields an empty list; an element that is not an
                    // object makes getJSONObject throw, which the catch turns into ongoing_error.
                    val posts = JSONArray(call.argument<String>("posts") ?: "[]")
                    val list = ArrayList<JSONObject>(posts.length())
                    for (i in 0 until posts.length()) list.add(posts.getJSONObject(i))
                    // Channel settings absent from the call are passed on as empty strings rather
                    // than left out.
                    val settings = JSONObject()
                        .put("id", call.argument<String>("channelId") ?: "")
                        .put("name", call.argument<String>("channelName") ?: "")
                        .put("desc", call.argument<String>("channelDesc") ?: "")
                    result.success(OngoingNotifications.INSTANCE.sync(context, kind, list, settings))
                }
                "cancel" -> {
                    OngoingNotifications.INSTANCE.cancel(context, kind)
                    result.success(true)
                }
                "isShown" -> result.success(OngoingNotifications.INSTANCE.isShown(context, kind))
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.w("SeltalixOngoing", "${call.method} failed", e)
            result.error("ongoing_error", e.message, null)
        }
    }

    companion object {
        const val CHANNEL = "ir.seltalix.app/ongoing"
    }
}
