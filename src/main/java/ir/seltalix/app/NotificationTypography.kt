package ir.seltalix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.IdRes

/**
 * Re-renders plain text notifications with the app's own layouts, keeping everything else
 * of the original notification.
 */
object NotificationTypography {

    /** Extra set on notifications built here, so they are not styled a second time. */
    const val EXTRA_STYLED = "ir.seltalix.n.styled"

    /** Most text lines shown in the expanded view. */
    private const val MAX_LINES = 7

    /**
     * Templates that can be styled: none, BigText and Inbox, by the platform class names and
     * by the androidx compat names.
     */
    private val plainTemplates: Set<String?> = setOf(
        null, "",
        Notification.BigTextStyle::class.java.name,
        Notification.InboxStyle::class.java.name,
        "androidx.core.app.NotificationCompat\$BigTextStyle",
        "androidx.core.app.NotificationCompat\$InboxStyle",
    )

    /**
     * Whether a notification may be re-posted: not insistent, not a foreground service, not a
     * group summary, no full-screen intent, and not an alarm or call.
     */
    internal fun canRepost(flags: Int, category: String?, hasFullScreenIntent: Boolean): Boolean =
        flags and
            (Notification.FLAG_INSISTENT or Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_GROUP_SUMMARY) == 0 &&
            !hasFullScreenIntent &&
            category != Notification.CATEGORY_ALARM &&
            category != Notification.CATEGORY_CALL

    /** The inputs of [canStyle], read from a notification. */
    internal data class Facts(
        val sdk: Int,
        val alreadyStyled: Boolean,
        val hasCustomViews: Boolean,
        val template: String?,
        val hasProgress: Boolean,
        val chronometer: Boolean,
        val hasTitle: Boolean,
    )

    /**
     * Whether a notification can be styled: API 26 or later, not styled yet, no custom views,
     * a plain template, no progress or chronometer, and a title.
     */
    internal fun canStyle(f: Facts): Boolean =
        f.sdk >= Build.VERSION_CODES.O &&
            !f.alreadyStyled &&
            !f.hasCustomViews &&
            f.template in plainTemplates &&
            !f.hasProgress &&
            !f.chronometer &&
            f.hasTitle

    /**
     * Extras may be null; each fact then falls back to false or null, and a null template counts
     * as plain.
     */
    private fun facts(n: Notification): Facts {
        val extras = n.extras
        return Facts(
            sdk = Build.VERSION.SDK_INT,
            alreadyStyled = extras?.getBoolean(EXTRA_STYLED) == true,
            hasCustomViews = n.contentView != null || n.bigContentView != null || n.headsUpContentView != null,
            template = extras?.getString(Notification.EXTRA_TEMPLATE),
            hasProgress = (extras?.getInt(Notification.EXTRA_PROGRESS_MAX) ?: 0) > 0 ||
                extras?.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) == true,
            chronometer = extras?.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) == true,
            hasTitle = extras?.getCharSequence(Notification.EXTRA_TITLE)?.isNotBlank() == true,
        )
    }

    /**
     * Returns the notification rebuilt with the app's layouts, or the original one when it
     * cannot be styled or styling fails.
     */
    fun styled(context: Context, source: Notification): Notification {
        // canStyle demands a non-blank title, so extras are non-null below.
        if (!canStyle(facts(source))) return source
        return try {
            val extras = source.extras
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            // The expanded title falls back to the collapsed title.
            val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG) ?: title
            val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            // Blank lines are dropped and a missing array becomes empty, so an all-blank Inbox
            // shows no line rows.
            val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                ?.filter { !it.isNullOrBlank() } ?: emptyList()
            val summary = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)

            val pack = context.packageName
            // Collapsed view: title and body; an empty body is hidden.
            val collapsed = RemoteViews(pack, R.layout.n_text).apply {
                setTextViewText(R.id.n_title, title)
                // With no text, the last Inbox line stands in as the collapsed body.
                setBody(R.id.n_body, text ?: lines.lastOrNull())
            }
            // Expanded view: title, body, up to MAX_LINES lines and the summary.
            val expanded = RemoteViews(pack, R.layout.n_text_big).apply {
                setTextViewText(R.id.n_title, bigTitle)
                // Big text wins; with Inbox lines and no big text, the body is hidden so the text
                // is not shown above the lines again.
                setBody(R.id.n_body, bigText ?: if (lines.isEmpty()) text else null)
                // An Inbox of 9 non-blank lines shows the first 7 rows.
                for (line in lines.take(MAX_LINES)) {
                    addView(R.id.n_lines, RemoteViews(pack, R.layout.n_text_line).apply {
                        setTextViewText(R.id.n_line, line)
                    })
                }
                // The line container is hidden when empty so it takes no space.
                if (lines.isEmpty()) setViewVisibility(R.id.n_lines, View.GONE)
                setBody(R.id.n_summary, summary)
            }

            // recoverBuilder keeps the original's channel, icon, intents and the rest. It adopts the
            // notification it is given, so it gets a copy and the original stays as it was.
            val builder = Notification.Builder.recoverBuilder(context, source.clone())
                .setStyle(Notification.DecoratedCustomViewStyle())
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .setCustomHeadsUpContentView(collapsed)
            // Marks the result so it is not styled again.
            builder.extras.putBoolean(EXTRA_STYLED, true)
            // The rebuilt notification has custom views and the styled extra, so later passes skip
            // it.
            builder.build()
        } catch (t: Throwable) {
            // Styling must never lose a notification; fall back to the original.
            android.util.Log.w(TAG, "styling failed", t)
            // Returning the same instance tells restyleActive that nothing was rebuilt.
            source
        }
    }

    /** Main-thread handler for the delayed restyles. */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Restyles the active notifications after each of [delaysMs]. */
    fun restyleSoon(context: Context, vararg delaysMs: Long) {
        val app = context.applicationContext
        // Each delay posts its own pass; restyleSoon(ctx, 500L, 2000L) runs two passes. The
        // application context keeps pending callbacks from holding an activity.
        for (ms in delaysMs) handler.postDelayed({ restyleActive(app) }, ms)
    }

    /** Re-posts styled copies of the active notifications that can be re-posted and styled. */
    fun restyleActive(context: Context) {
        // canStyle rejects everything below API 26, so the pass is skipped outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Reading the active notifications may throw; skip the pass then.
        val active = try { nm.activeNotifications } catch (_: Throwable) { return }
        for (sbn in active) {
            val n = sbn.notification ?: continue
            // Alarms, calls, insistent, foreground-service, summary and full-screen notifications
            // are never re-posted.
            if (!canRepost(n.flags, n.category, n.fullScreenIntent != null)) continue
            // Filtered here as well so unstyleable notifications are not sent through styled at
            // all.
            if (!canStyle(facts(n))) continue
            try {
                val clone = styled(context, n)
                // Identity means styling was refused or failed; re-posting the original would only
                // alert again.
                if (clone === n) continue
                // Re-post without alerting again.
                @Suppress("DEPRECATION")
                clone.flags = clone.flags or Notification.FLAG_ONLY_ALERT_ONCE
                // The same tag and id replace the existing notification instead of adding one.
                nm.notify(sbn.tag, sbn.id, clone)
            } catch (t: Throwable) {
                // One failed re-post is logged and the rest of the pass continues.
                android.util.Log.w(TAG, "restyle ${sbn.id} failed", t)
            }
        }
    }

    private fun RemoteViews.setBody(@IdRes field: Int, text: CharSequence?) {
        // Blank text hides the field instead of leaving an empty line.
        if (text.isNullOrBlank()) setViewVisibility(field, View.GONE)
        else setTextViewText(field, text)
    }

    private const val TAG = "SeltalixNType"
}
