package ir.seltalix.app.widgets

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Launch target for the list rows' template. A tap's fill-in extras say
 * what to do: `toggle` is handed to [WidgetActionReceiver], `open` opens the
 * item in the app. The activity finishes right away without animation.
 */
class WidgetClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failing tap is logged and dropped; the activity still finishes.
        try {
            // A missing or unknown kind does nothing beyond finishing.
            when (intent?.getStringExtra("t")) {
                "toggle" -> {
                    // The toggle is handled by the same receiver the widget's
                    // buttons use.
                    val toggle = Intent(intent)
                        .setAction(WidgetActionReceiver.ACTION)
                        .setData(null)
                    // The receiver runs directly in this process on this thread, with all of the
                    // tap's extras. The action is set so that the receiver's check passes.
                    WidgetActionReceiver().onReceive(applicationContext, toggle)
                }
                "open" -> {
                    val id = intent.getStringExtra("id")
                    // Without an id nothing is opened.
                    if (id != null) {
                        // The occurrence, when present, opens the item on that date.
                        val target = HomeWidgets.appIntent(this, HomeWidgets.LAUNCH_ITEM)
                            .putExtra("ir.seltalix.app.widgets.ITEM_ID", id)
                        // getLongExtra would give 0 for a missing extra, so the occurrence is
                        // passed on only when the row set one.
                        if (intent.hasExtra(EXTRA_OCC)) {
                            target.putExtra("ir.seltalix.app.widgets.OCCURRENCE", intent.getLongExtra(EXTRA_OCC, 0L))
                        }
                        startActivity(target)
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w("SeltalixWidgets", "List tap failed", t)
        }
        finish()
        // This is called right after finish() so that the closing has no animation.
        overridePendingTransition(0, 0)
    }

    companion object {
        /** Extra carrying the tapped row's occurrence. */
        const val EXTRA_OCC = "occ"

        /**
         * The mutable template the rows fill into: an explicit intent to this
         * activity that starts in a new task without animation.
         *
         * @param category Told apart in the request code and data URI, so each
         * list gets its own `PendingIntent`.
         */
        fun template(context: Context, category: Int): PendingIntent {
            // From API 31 a PendingIntent must declare its mutability. It must be mutable here so
            // that each row's fill-in extras can be merged in.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            return PendingIntent.getActivity(
                context,
                "list|$category".hashCode(),
                Intent(context, WidgetClickActivity::class.java)
                    // A distinct data URI per list keeps the PendingIntents apart.
                    .setData(Uri.parse("seltalix-widget://list/$category"))
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION,
                    ),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable,
            )
        }

        /** The fill-in extras that toggle the row's item. */
        fun toggleFill(item: WidgetItem): Intent =
            Intent()
                .putExtra("t", "toggle")
                .putExtra(WidgetActionReceiver.EXTRA_KEY, item.key)
                .putExtra(WidgetActionReceiver.EXTRA_ID, item.itemId)
                .putExtra(WidgetActionReceiver.EXTRA_DATE, item.date)
                .putExtra(WidgetActionReceiver.EXTRA_DONE, !item.done)

        /**
         * These are the fill-in extras that open the row's item. The id travels as the plain id
         * extra that onCreate reads.
         */
        fun openFill(item: WidgetItem): Intent {
            val fill = Intent().putExtra("t", "open").putExtra("id", item.itemId)
            // Only set when there is an occurrence, so its absence is not read as 0.
            item.occurrence?.let { fill.putExtra(EXTRA_OCC, it) }
            return fill
        }
    }
}
