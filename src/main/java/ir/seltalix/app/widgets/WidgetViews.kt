package ir.seltalix.app.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.seltalix.app.R

/**
 * The views a list tile can show: "today", the built-in lists ("upcoming", "inbox", "overdue",
 * "someday") and the app's own lists by id. The switchable tiles (today, inbox, overdue, list)
 * show the view picked for them in [WidgetConfigActivity].
 */
object WidgetViews {
    /** Title, icon and empty-state text of a view's tile. */
    data class Meta(val title: Int, val icon: Int, val empty: Int)

    /** The kinds whose card binds a scrolling list. */
    val scrolling: Set<WidgetKind> = setOf(
        WidgetKind.TODAY, WidgetKind.INBOX, WidgetKind.OVERDUE, WidgetKind.LIST,
        WidgetKind.REVIEWS, WidgetKind.ASSIGNED,
    )

    /**
     * The rows of [view]: today's items for "today", else the items of the snapshot's
     * `x.lists.<view>`; null when the snapshot holds neither.
     */
    fun rows(data: WidgetData, view: String): List<WidgetItem>? {
        if (view == "today") return data.items
        val list = data.x.optJSONObject("lists")?.optJSONObject(view) ?: return null
        return data.rows(list.optJSONArray("items"))
    }

    /** The picked view of a switchable tile, or the view the kind is named after. */
    fun viewOf(kind: WidgetKind, viewId: String?): String = viewId?.ifEmpty { null } ?: when (kind) {
        WidgetKind.INBOX -> "inbox"
        WidgetKind.OVERDUE -> "overdue"
        WidgetKind.LIST -> "upcoming"
        else -> "today"
    }

    fun meta(view: String): Meta = when (view) {
        "today" -> Meta(R.string.w_today_label, R.drawable.wi_today, R.string.w_empty_today)
        "inbox" -> Meta(R.string.w_inbox_label, R.drawable.wi_inbox, R.string.w_inbox_empty)
        "overdue" -> Meta(R.string.w_overdue_label, R.drawable.wi_running_with_errors, R.string.w_overdue_empty)
        "upcoming" -> Meta(R.string.w_list_upcoming, R.drawable.wi_calendar_month, R.string.w_list_empty)
        "someday" -> Meta(R.string.w_list_someday, R.drawable.wi_hourglass_top, R.string.w_list_empty)
        else -> Meta(R.string.w_list_label, R.drawable.wi_format_list_bulleted, R.string.w_list_empty)
    }

    /** Opens the configuration screen of [widgetId], whose list choices are the views. */
    fun pickIntent(context: Context, widgetId: Int): PendingIntent =
        PendingIntent.getActivity(
            context, widgetId,
            Intent(context, WidgetConfigActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Each widget gets its own PendingIntent, whatever the request code.
                .setData(Uri.parse("seltalix-widget://pick/$widgetId")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
