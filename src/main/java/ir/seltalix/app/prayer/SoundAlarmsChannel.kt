/*
 * Connects a Flutter method channel to SoundAlarms storage and to SoundAlarmService. attach
 * registers this object as the handler, and detach unregisters it. Each call is dispatched by its
 * method name. Entries travel as JSON strings and are parsed into JSONObject before they are
 * stored. If "keys" gets no group argument, each entry's group is compared with itself, so every
 * key is returned. Any exception is logged and answered as a "sound_alarms_error" result instead
 * of being thrown.
 */
package ir.seltalix.app.prayer

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

class SoundAlarmsChannel(private val context: Context) : MethodCallHandler {
    companion object {
        const val CHANNEL = "ir.seltalix.app/sound_alarms"
    }

    private var channel: MethodChannel? = null

    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "put" -> {
                    // A missing entry argument becomes an empty object, whose key reads as "", so
                    // it replaces any stored entry that also has no key.
                    SoundAlarms.put(context, JSONObject(call.argument<String>("entry") ?: "{}"))
                    result.success(true)
                }
                "remove" -> {
                    SoundAlarms.remove(context, call.argument<String>("key") ?: "")
                    result.success(true)
                }
                // One round-trip for the whole group.
                "replaceGroup" -> {
                    // Without a group argument, "adhan" is used. replaceGroup writes that group
                    // into every parsed entry and removes all stored entries of the group. The
                    // reply is the count sent, for example 5 for a five-element array.
                    val group = call.argument<String>("group") ?: "adhan"
                    val array = JSONArray(call.argument<String>("entries") ?: "[]")
                    val entries = ArrayList<JSONObject>(array.length()).also { list ->
                        for (i in 0 until array.length()) {
                            list.add(array.getJSONObject(i))
                        }
                    }
                    SoundAlarms.replaceGroup(context, group, entries)
                    result.success(entries.size)
                }
                "keys" -> result.success(SoundAlarms.entries(context)
                    .filter { it.optString("group") == (call.argument<String>("group") ?: it.optString("group")) }
                    .map { it.optString("key") })
                "status" -> {
                    // nextAt and nextKey are null when storage is empty.
                    val next = SoundAlarms.next(context)
                    result.success(mapOf(
                        "playing" to SoundAlarmService.playing,
                        "count" to SoundAlarms.entries(context).size,
                        "nextAt" to next?.optLong("at"),
                        "nextKey" to next?.optString("key"),
                    ))
                }
                "stop" -> {
                    SoundAlarmService.stop(context)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            Log.w("SeltalixSoundAlarms", "${call.method} failed", error)
            // The error message can be null for exceptions without one.
            result.error("sound_alarms_error", error.message, null)
        }
    }
}
