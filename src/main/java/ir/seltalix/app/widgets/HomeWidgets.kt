package ir.seltalix.app.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.util.Log
import android.util.SizeF
import android.widget.FrameLayout
import android.widget.RemoteViews
import ir.seltalix.app.MainActivity
import ir.seltalix.app.R
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashSet
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine behind the home-screen widgets: drawing every placed instance,
 * the catalogue handed to the app's picker, pinning requests, and the
 * midnight refresh alarm.
 */
object HomeWidgets {
    /**
     * Shared by scheduling and cancelling. FLAG_NO_CREATE finds the registered alarm only when the
     * request code and action match.
     */
    private const val RC_MIDNIGHT = 4

    const val ACTION_MIDNIGHT = "ir.seltalix.app.widgets.MIDNIGHT"

    /** Launch targets carried by [appIntent]. */
    const val LAUNCH_ROUTE = "route"
    const val LAUNCH_ITEM = "item"
    const val LAUNCH_QUICK_ADD = "quickAdd"
    const val LAUNCH_VOICE_ADD = "voiceAdd"
    const val LAUNCH_TODAY = "today"
    const val LAUNCH_FOCUS_START = "focusStart"
    const val LAUNCH_FOCUS_TOGGLE = "focusToggle"

    /**
     * Any failure reads as "nothing placed", so that kind is skipped and does not count toward
     * keeping the alarm alive.
     */
    private fun appWidgetIds(context: Context, manager: AppWidgetManager, provider: Class<*>): IntArray =
        try {
            manager.getAppWidgetIds(ComponentName(context, provider))
        } catch (_: Exception) {
            intArrayOf()
        }

    /** Scrolling kinds back their list with a collection adapter; tell it to reload. */
    private fun listChanged(manager: AppWidgetManager, appWidgetId: Int, kind: WidgetKind) {
        if (WidgetViews.scrolling.contains(kind)) {
            try {
                manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_list)
            } catch (_: Exception) {
            }
        }
    }

    /** Intent to open [target] inside the app, reusing a running activity. */
    fun appIntent(context: Context, target: String): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra("ir.seltalix.app.widgets.LAUNCH", target)

    private fun midnightIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context, RC_MIDNIGHT,
            Intent(context, WidgetUpdateReceiver::class.java).setAction(ACTION_MIDNIGHT),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    /** One alarm five seconds past the next local midnight, or one second
     *  after [slotMs] when that comes earlier. Exact where permitted. */
    private fun scheduleMidnight(context: Context, slotMs: Long? = null) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val zone = ZoneId.systemDefault()
        // Next local midnight plus five seconds, in the system zone. At 22:00 on a given day this
        // is 00:00:05 the next day, so the date has already turned when the alarm fires.
        var at = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() + 5000
        // Only one alarm exists, because FLAG_UPDATE_CURRENT replaces it. A prayer slot ending at
        // 18:30:00 wins with 18:30:01, and midnight is set only when updateAll runs again.
        if (slotMs != null && slotMs + 1000L < at) at = slotMs + 1000L
        val pending = midnightIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        try {
            // From API 31, exact alarms need canScheduleExactAlarms. Without it the alarm is
            // inexact and may land late. Any exception leaves no alarm at all.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarms.canScheduleExactAlarms() ->
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ->
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                else -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: Exception) {
        }
    }

    private fun cancelMidnight(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // Null when no alarm was ever registered. Both the alarm and the PendingIntent itself are
        // cancelled.
        midnightIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
            alarms.cancel(it)
            it.cancel()
        }
    }

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        var anyPlaced = false
        var needsPrayer = false
        var data: WidgetData? = null
        // Every placed instance with its kind and selection, stored below.
        val grid = JSONArray()
        for (kind in WidgetKind.entries) {
            val ids = appWidgetIds(context, manager, kind.provider)
            if (ids.isEmpty()) continue
            if (kind == WidgetKind.PRAYER) needsPrayer = true
            // Loaded at most once, and only when some kind has instances. Every instance of every
            // kind shares it.
            val resolved = data ?: WidgetData.load(context).also { data = it }
            for (i in ids) {
                grid.put(
                    JSONObject().put("kind", kind.key)
                        .put("sel", WidgetConfig.INSTANCE.selection(context, i).orEmpty())
                )
                // A draw failure on one instance must not starve the rest of
                // them nor the renewal alarm that heals them.
                try {
                    update(context, manager, i, kind, resolved)
                } catch (t: Throwable) {
                    Log.w("SeltalixWidgets", "Could not draw ${kind.key}", t)
                    // runCatching keeps a failing fallback from breaking the loop.
                    runCatching { manager.updateAppWidget(i, fallback(context, resolved, kind)) }
                }
            }
            anyPlaced = true
        }
        // The app is told only when a kind that was not placed before appears.
        val store = context.applicationContext.getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
        // Must be read before the write below, or the new placement would be compared with itself.
        val before = kindsOf(store.getString("placed", null))
        store.edit().putString("placed", grid.toString()).apply()
        // Only a kind that newly appears sends the broadcast. Removing a kind or changing a
        // selection does not.
        if (!before.containsAll(kindsOf(grid.toString()))) {
            try {
                context.sendBroadcast(Intent("ir.seltalix.app.widgets.PLACED_CHANGED").setPackage(context.packageName))
            } catch (_: Exception) {
            }
        }
        // A placed prayer widget must also be redrawn when its shown slot turns.
        val renewAt: Long? = if (needsPrayer) data?.let { WidgetRenderers.nextPrayerMs(it) } else null
        // When no instance remains, the alarm is removed, so nothing wakes for absent widgets.
        if (anyPlaced) scheduleMidnight(context, renewAt) else cancelMidnight(context)
    }

    /** The `kind` values of a stored placement array; empty on null or bad JSON. */
    internal fun kindsOf(raw: String?): Set<String> {
        val kinds = HashSet<String>()
        try {
            if (raw != null) {
                val list = JSONArray(raw)
                for (index in 0 until list.length()) {
                    // optString yields "" when "kind" is missing, so such entries add an empty
                    // string.
                    list.optJSONObject(index)?.optString("kind")?.let { kinds.add(it) }
                }
            }
        } catch (_: Exception) {
        }
        return kinds
    }

    /** Draw one instance: a RemoteViews whose declared size buckets span the
     *  current options; the renderer then adapts per bucket. */
    fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int, kind: WidgetKind, data: WidgetData) {
        val theme = WidgetConfig.INSTANCE.theme(context, appWidgetId, kind)
        val sel = WidgetConfig.INSTANCE.selection(context, appWidgetId)
        val options = try {
            manager.getAppWidgetOptions(appWidgetId)
        } catch (_: Exception) {
            null
        }
        val night = WidgetTheme.isNight(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The bucket path runs only on API 31 and up, and only when the launcher reports
            // sizes. Otherwise the single-size path below is used.
            val sizes = options?.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
            if (!sizes.isNullOrEmpty()) {
                val buckets = LinkedHashMap<SizeF, RemoteViews>()
                // Duplicates are dropped and at most the first four sizes are drawn. The
                // LinkedHashMap keeps launcher order.
                sizes.distinct().take(4).forEach { s ->
                    buckets[s] = safeBuild(context, data, kind, theme, night,
                        s.width.toInt(), s.height.toInt(), appWidgetId, sel)
                }
                manager.updateAppWidget(appWidgetId, RemoteViews(buckets))
                listChanged(manager, appWidgetId, kind)
                return
            }
        }
        // Width comes from the minimum option and height from the maximum. A missing or zero value
        // falls back to the kind's defaults.
        val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
        val maxH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        manager.updateAppWidget(appWidgetId, safeBuild(context, data, kind, theme, night,
            if (minW > 0) minW else kind.defaultW, if (maxH > 0) maxH else kind.defaultH, appWidgetId, sel))
        listChanged(manager, appWidgetId, kind)
    }

    /** Apply the tree once offscreen so inflation and resource errors surface
     *  here, where they can be caught, rather than in the launcher. */
    fun verify(context: Context, views: RemoteViews) {
        // RemoteViews.apply needs a Looper; skip verification on threads without one.
        if (Looper.myLooper() == null) return
        // The parent FrameLayout is thrown away. This call exists only to throw.
        views.apply(context, FrameLayout(context))
    }

    /** Build and verify; on any failure log it and return [fallback]. */
    fun safeBuild(
        context: Context, data: WidgetData, kind: WidgetKind, theme: WidgetTheme,
        night: Boolean, widthDp: Int, heightDp: Int, appWidgetId: Int, selectionJson: String?,
    ): RemoteViews {
        try {
            val views = build(context, data, kind, theme, night, widthDp, heightDp, appWidgetId, selectionJson)
            verify(context, views)
            return views
        } catch (t: Throwable) {
            Log.e(
                "SeltalixWidgets",
                "Widget ${kind.key}/${theme.key} ${widthDp}x${heightDp} failed; using fallback",
                t,
            )
            return fallback(context, data, kind)
        }
    }

    /** Minimal degraded widget: the kind's label and an open-app hint, tapping
     *  into today's view. */
    fun fallback(context: Context, data: WidgetData?, kind: WidgetKind): RemoteViews =
        RemoteViews(context.packageName, R.layout.w_fallback).apply {
            // Separate blocks mean a failing label still leaves the tap target set.
            runCatching {
                setTextViewText(R.id.w_fb_title, data?.s(kind.label) ?: context.getString(kind.label))
                setTextViewText(R.id.w_fb_body, data?.s(R.string.w_open_app)
                    ?: context.getString(R.string.w_open_app))
            }
            runCatching {
                setOnClickPendingIntent(
                    R.id.w_fb_root,
                    PendingIntent.getActivity(context, 9000 + kind.ordinal, appIntent(context, LAUNCH_TODAY),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                )
            }
        }

    /** Compose a widget for its current size bucket and theme. */
    fun build(
        context: Context, data: WidgetData, kind: WidgetKind, theme: WidgetTheme,
        night: Boolean, widthDp: Int, heightDp: Int, appWidgetId: Int, selectionJson: String?,
    ): RemoteViews {
        val kit = Kit(context, data, theme, night, widthDp, heightDp, appWidgetId, kind)
        WidgetRenderers.render(kit, selectionJson)
        return kit.root
    }

    /** The catalogue handed to the app's picker: localized labels, the live
     *  placed count, whether pinning is supported, and the bundled preview. */
    fun catalogue(context: Context, language: String): List<Map<String, Any?>> {
        val localized = WidgetData.localized(context, language)
        val manager = AppWidgetManager.getInstance(context)
        // False below API 26 or when no manager is available.
        val pinnable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager?.isRequestPinAppWidgetSupported == true
        return WidgetKind.entries.map { kind ->
            mapOf(
                "kind" to kind.key,
                "category" to kind.category.key,
                "categoryLabel" to localized.getString(kind.category.label),
                "label" to localized.getString(kind.label),
                "description" to localized.getString(kind.description),
                "gate" to kind.gate,
                "placed" to (manager?.let { appWidgetIds(context, it, kind.provider).size } ?: 0),
                "pinnable" to pinnable,
                "preview" to previewPng(context, kind),
            )
        }
    }

    /** The bundled preview raster `drawable/wprev_<kind>`; null when it is
     *  absent or cannot be read. */
    private fun previewPng(context: Context, kind: WidgetKind): ByteArray? {
        // getIdentifier returns 0 when no drawable of that name exists. The kind key is lowercased
        // to build the name.
        val assetId = context.resources.getIdentifier(
            "wprev_${kind.key.lowercase()}", "drawable", context.packageName,
        )
        if (assetId != 0) {
            try {
                context.resources.openRawResource(assetId)
                    .use { return it.readBytes() }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Ask the launcher to pin [kind]. Returns false where unsupported, so the
     *  picker must not claim success. */
    fun requestPin(context: Context, kind: WidgetKind): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val manager = AppWidgetManager.getInstance(context) ?: return false
            if (!manager.isRequestPinAppWidgetSupported) return false
            // True only means the launcher accepted the request. The user may still decline
            // placing the widget.
            manager.requestPinAppWidget(ComponentName(context, kind.provider), null, null)
        } catch (_: Exception) {
            false
        }
    }
}
