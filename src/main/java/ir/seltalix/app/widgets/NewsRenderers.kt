package ir.seltalix.app.widgets

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.widget.RemoteViews
import ir.seltalix.app.R
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * News home widget renderers. Reads `x.news`; falls back to the generic messages when no
 * section is available yet.
 *
 * Design: full-bleed IMAGE HERO with the headline overlaid; everything else tappable text
 * rows. Images are local files, decoded with a size cap and tolerant of failure — when an
 * image can't be decoded the picture falls back to a theme-colored gradient, so a render is
 * never blocked.
 */
object NewsRenderers {

    private const val ROTATE_MS = 30 * 60 * 1000L // who's-on-top rotation inside the hero

    data class Headline(
        val title: String,
        val url: String,
        val source: String,
        val at: Long,
        val img: String?,
    )

    /** Decodes a local image file (at most 4 MiB), downsampled to roughly the target size. */
    private fun decode(path: String, w: Int, h: Int): Bitmap? {
        try {
            val file = File(path)
            // Files over 4 MiB are never decoded, which bounds read and decode cost on the widget
            // host.
            if (file.isFile && file.length() <= 4L * 1024 * 1024) {
                val bounds = BitmapFactory.Options()
                var sample = 1
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bounds)
                // Doubles the sample while both halved sides stay at or above the target, so the
                // decoded bitmap never drops below w×h. Example: a 4000×3000 file with a 400×300
                // target stops at 8 (500×375), because 16 would give 250 wide. Unreadable bounds
                // stop the loop at once with sample 1.
                while (true) {
                    val next = sample * 2
                    if (bounds.outWidth / next < w || bounds.outHeight / next < h) break
                    sample = next
                }
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                return BitmapFactory.decodeFile(path, options)
            }
        } catch (e: Throwable) {
            // Unreadable image: the caller falls back to the gradient.
        }
        return null
    }

    private fun headlines(news: JSONObject?): List<Headline> {
        val items = news?.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Headline>()
        for (i in 0 until items.length()) {
            val entry = items.optJSONObject(i) ?: continue
            val title = entry.optString("title")
            val url = entry.optString("url")
            // Entries without a title or an http(s) link are dropped, so every Headline can be
            // opened.
            if (title.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) continue
            out.add(
                Headline(
                    title = title,
                    url = url,
                    source = entry.optString("source"),
                    at = entry.optLong("at"),
                    img = entry.optString("img").ifEmpty { null },
                )
            )
        }
        return out
    }

    /** A headline hero: picture with the title and meta overlaid, opening the headline's link. */
    private fun hero(kit: Kit, headline: Headline, nowMs: Long, wPx: Int, hPx: Int): RemoteViews {
        val rv = kit.rv(R.layout.w_news_hero)
        rv.setImageViewBitmap(R.id.w_news_img, picture(kit, headline.img, wPx, hPx, gradient = true))
        rv.setTextViewText(R.id.w_news_title, headline.title)
        rv.setInt(R.id.w_news_title, "setMaxLines", if (hPx >= 120) 3 else 2)
        val meta = meta(kit, headline, nowMs)
        if (hPx < 90) rv.setViewVisibility(R.id.w_news_meta, android.view.View.GONE)
        else rv.setTextViewText(R.id.w_news_meta, meta)
        rv.setContentDescription(R.id.w_news_hero, headline.title + ". " + meta)
        rv.setOnClickPendingIntent(R.id.w_news_hero, linkIntent(kit, headline.url))
        return rv
    }

    /** Opens the headline's URL in a browser. */
    private fun linkIntent(kit: Kit, url: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            kit.ctx,
            (kit.widgetId.toString() + "|news|" + url).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** A headline as a tappable row with a small thumb. */
    private fun row(kit: Kit, headline: Headline, nowMs: Long): RemoteViews {
        val rv = kit.rv(R.layout.w_news_row)
        rv.setImageViewBitmap(R.id.w_news_thumb, picture(kit, headline.img, 64, 48, gradient = false))
        rv.setTextViewText(R.id.w_news_row_title, headline.title)
        kit.textColor(rv, R.id.w_news_row_title, Role.TEXT)
        rv.setTextViewText(R.id.w_news_row_meta, meta(kit, headline, nowMs))
        kit.textColor(rv, R.id.w_news_row_meta, Role.SUB)
        rv.setOnClickPendingIntent(R.id.w_news_row, linkIntent(kit, headline.url))
        return rv
    }

    private fun meta(kit: Kit, headline: Headline, nowMs: Long): String {
        val d = kit.data
        // Clamped at 0 so a future timestamp reads as "now". Example: 150 minutes renders as 2
        // hours, and 3000 as 2 days.
        val minutes = max(0L, (nowMs - headline.at) / 60_000L)
        // at <= 0 means no time was sent — omit the age.
        val age = when {
            headline.at <= 0L -> ""
            minutes < 1 -> d.s(R.string.w_news_now)
            minutes < 60 -> d.s(R.string.w_news_min, d.n(minutes.toInt()))
            minutes < 1440 -> d.s(R.string.w_news_hour, d.n((minutes / 60).toInt()))
            else -> d.s(R.string.w_news_day, d.n((minutes / 1440).toInt()))
        }
        // Empty parts are filtered so no lone separator appears.
        return listOf(headline.source, age).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /** Decode + cover-crop + rounded-corner + optional bottom scrim, failure-tolerant: a
     *  missing/broken image yields the accent gradient. Approximate DP corners — fine for a
     *  widget surface. */
    private fun picture(
        kit: Kit,
        path: String?,
        wDp: Int,
        hDp: Int,
        gradient: Boolean,
    ): Bitmap {
        // Density is capped at 2 to limit bitmap memory. A 64×48 thumb is 128×96 px even on denser
        // screens.
        val scale = minOf(2f, kit.ctx.resources.displayMetrics.density)
        val w = (wDp * scale).toInt().coerceAtLeast(1)
        val h = (hDp * scale).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val radius = scale * (if (gradient) 14f else 10f)
        val src = path?.let { decode(it, w, h) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (src != null) {
            // Center cover-crop.
            val scaler = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // The larger ratio makes the image cover both sides, and the overflow is centered.
            // Example: 400×300 into 200×200 scales by 0.667 and crops about 33 px from each side.
            val s = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
            val m = Matrix().apply {
                setScale(s, s)
                postTranslate((w - src.width * s) / 2f, (h - src.height * s) / 2f)
            }
            scaler.setLocalMatrix(m)
            paint.shader = scaler
        } else {
            // Pleasant non-broken fallback: the theme accent palette as a gradient.
            paint.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                kit.palette.accent, kit.withAlpha(kit.palette.accent, 0x99), Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (gradient) {
            // Legibility scrim over the lower part so white-on-light text stays readable.
            val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, h * 0.3f, 0f, h.toFloat(), 0x00000000, 0xD0000000.toInt(),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRoundRect(rect, radius, radius, scrim)
        }
        // Pixels are already drawn into out, so the decoded source is no longer needed.
        src?.recycle()
        return out
    }

    fun news(kit: Kit) {
        val d = kit.data
        val head = d.x.optJSONObject("news")
        val section = NewsWidgetFeed.section(kit.ctx, head)
        // Runs after the section is read, so this render uses the current data and any refresh
        // shows on a later update.
        NewsWidgetFeed.refreshIfStale(kit.ctx, head)
        if (section == null && !d.hasSnapshot) {
            kit.stale()
            return
        }
        val openRoute = section?.optString("route")?.ifEmpty { null } ?: "/news"
        val openIntent = kit.routeIntent(openRoute, "news")
        val items = headlines(section)
        if (items.isEmpty()) {
            kit.message(
                R.drawable.wi_newspaper,
                d.s(R.string.w_news_empty),
                null,
                openIntent,
            )
            return
        }
        val now = System.currentTimeMillis()
        // Headlines with images are preferred for the hero, up to 5, falling back to the first 5.
        // The list is non-empty here, so hero.size is never 0.
        val hero = items.filter { !it.img.isNullOrEmpty() }.take(5)
            .ifEmpty { items.take(5) }
        // The index advances every 30 minutes. With 3 candidates, each one leads for 30 minutes in
        // turn.
        val top = hero[((now / ROTATE_MS) % hero.size).toInt()]

        if (kit.h >= 150 && kit.w >= 200) {
            // Header + hero + the non-featured headlines as compact rows below.
            kit.add(
                kit.header(
                    R.drawable.wi_newspaper, d.s(R.string.w_news_label),
                    action = openIntent,
                )
            )
            kit.add(kit.gap(8))
            val heroH = when {
                kit.h >= 300 -> min(kit.innerH / 2, 180)
                kit.h >= 220 -> min(kit.innerH - 40, 140)
                else -> kit.innerH - 36
            }
            kit.add(hero(kit, top, now, kit.innerW, max(64, heroH)))
            // 36 px is reserved for the header. Each row costs 64 (gap plus row), and a row is
            // added only while at least 60 remain.
            var remaining = kit.innerH - 36 - heroH
            for (headline in items) {
                if (remaining < 60) break
                // Identity check, so the hero headline is not repeated as a row.
                if (headline === top) continue
                kit.add(kit.gap(8))
                kit.add(row(kit, headline, now))
                remaining -= 64
            }
            kit.onTap(openIntent)
            return
        }
        // Compact: just the hero, type over the picture.
        kit.add(hero(kit, top, now, kit.innerW, kit.innerH))
        // In compact mode the whole widget opens the shown headline rather than the section route.
        kit.onTap(linkIntent(kit, top.url))
    }
}
