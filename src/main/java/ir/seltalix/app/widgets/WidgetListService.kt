package ir.seltalix.app.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Supplies the rows of a widget's list view. Rows and the [Kit] are
 * loaded in onDataSetChanged; each row is rendered by [Kit.listRow].
 */
class WidgetListService : RemoteViewsService() {

    /**
     * A missing widget id falls back to 0, and a missing view falls back to "today".
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Factory(applicationContext,
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
            intent.getStringExtra(EXTRA_VIEW) ?: "today")

    class Factory(
        private val context: Context,
        private val widgetId: Int,
        private val view: String,
    ) : RemoteViewsFactory {

        private var rows: List<WidgetItem> = emptyList()
        // Stays null until a load builds it, and getViewAt returns no view while it is null. A
        // failed rebuild keeps the previous kit.
        private var kit: Kit? = null          // built in onDataSetChanged

        override fun onCreate() {}
        override fun onDataSetChanged() {
            rows = try {
                val data = WidgetData.load(context)
                val manager = AppWidgetManager.getInstance(context)
                val info = manager?.getAppWidgetInfo(widgetId)
                // An unknown or missing provider class is treated as TODAY.
                val kind = WidgetKind.ofProvider(info?.provider?.className) ?: WidgetKind.TODAY
                val theme = WidgetConfig.INSTANCE.theme(context, widgetId, kind)
                kit = Kit(context, data, theme, WidgetTheme.isNight(context),
                    kind.defaultW, kind.defaultH, widgetId, kind)
                // If this throws, kit may already be replaced while rows become empty.
                WidgetViews.rows(data, view) ?: emptyList()
            } catch (e: Throwable) {
                // Fail-soft: show an empty list instead of crashing.
                Log.w("SeltalixWidgets", "List rows failed", e)
                emptyList()
            }
        }
        override fun onDestroy() { rows = emptyList() }

        override fun getCount() = rows.size
        override fun getItemId(position: Int): Long {
            // An out-of-range position uses the position itself as the id.
            val row = rows.getOrNull(position) ?: return position.toLong()
            return stableId(row, position)
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        // Relies on stableId giving a distinct id per date, key and position.
        override fun hasStableIds() = true

        override fun getViewAt(position: Int): RemoteViews? {
            val row = rows.getOrNull(position) ?: return null
            val k = kit ?: return null
            // Fail-soft: a row that cannot render is logged and yields no view
            return try { k.listRow(row, row.time.ifEmpty { null }) } catch (e: Throwable) {
                Log.w("SeltalixWidgets", "List row failed", e)
                null
            }
        }
    }

    companion object {
        /** Selects which rows the list shows */
        const val EXTRA_VIEW = "view"

        fun intent(context: Context, appWidgetId: Int, view: String): Intent =
            Intent(context, WidgetListService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_VIEW, view)
                // Unique data makes each appWidgetId its own factory
                .also { it.data = Uri.parse("seltalix-widget://rows/$appWidgetId/${Uri.encode(view)}") }

        /**
         * Row id: the hash of date and key in the low 32 bits, the
         * position in the high 32 bits.
         */
        fun stableId(row: WidgetItem, position: Int): Long {
            // Masking keeps the hash to 32 bits. Without it a negative hashCode sign-extends and
            // overwrites the position. A hash of -1 becomes 0xffffffff, and at position 2 the id
            // is 0x2_ffffffff.
            val h = "${row.date}|${row.key}".hashCode().toLong() and 0xffffffffL
            // Because the position is part of the id, the same row moved to another position gets
            // a new id.
            return (position.toLong() shl 32) or h
        }
    }
}
