/*
 * Assembles one home-screen widget card as RemoteViews from a data snapshot, a theme, a day or
 * night flag, a size and a widget id. Callers build rows from the text, box, icon, button and
 * bitmap helpers and hand them to add, or to message, stale or locked. They may bind one scrolling
 * list with scrollList and queue card-level operations such as tap handling. Reading root last
 * turns all of this into the final layout. Colours come from the palette, or on Android 12 and
 * later from theme colour-state resources. Progress, chart and pill graphics are drawn into
 * density-scaled bitmaps that mirror for right-to-left data, and click intents are keyed by this
 * widget's id.
 */
package ir.seltalix.app.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import ir.seltalix.app.R
import kotlin.math.max
import kotlin.math.min

// The most rows a widget draws inline.
private const val INLINE_ROWS = 40

/**
 * Builds one widget card as RemoteViews: text, icon, row and bitmap
 * primitives, plus the root layout that collects them.
 */
class Kit(
    val ctx: Context,
    val data: WidgetData,
    val theme: WidgetTheme,
    val night: Boolean,
    val w: Int,
    val h: Int,
    val widgetId: Int,
    val kind: WidgetKind,
) {
    /**
     * Resolved once per Kit for the given night flag; color(), withAlpha callers and the bitmap
     * drawers read fixed colours from here, while tint() and textColor() prefer theme resources
     * when available.
     */
    val palette: Palette = theme.palette(ctx, night)

    /**
     * Package name for every RemoteViews that rv() creates.
     */
    private val pkg = ctx.packageName
    /**
     * Pixels per dp; used by px() and by stroke, gap and radius sizes inside the bitmap drawers.
     */
    private val density = ctx.resources.displayMetrics.density

    /**
     * Rows added while no list is bound; they go into w_body above any list.
     */
    private val body = ArrayList<RemoteViews>()
    /**
     * Rows added after scrollList ran; they go into w_tail below the list.
     */
    private val tail = ArrayList<RemoteViews>()

    /**
     * Card-level operations queued because root does not exist yet; they run in order after all
     * rows, so a later call on the same view replaces an earlier one (two onTap calls leave the
     * second intent).
     */
    private val rootOps = ArrayList<(RemoteViews) -> Unit>()
    /**
     * Set at most once by scrollList; its presence picks the list root layout and sends later
     * add() calls to tail.
     */
    private var list: ((RemoteViews) -> Unit)? = null

    /** The finished card; built once, after all rows and root operations are in. */
    val root: RemoteViews by lazy {
        // Evaluated only on first access of root; the result is cached, so rows, lists or root
        // operations added after that never reach the card.
        val hasList = list != null
        // The list variant of the root layout is used only when scrollList was called.
        val v = RemoteViews(pkg, if (hasList) R.layout.w_root_list else R.layout.w_root)
        // Empties the containers so that only the rows built here appear in them.
        v.removeAllViews(R.id.w_body)
        if (hasList) v.removeAllViews(R.id.w_tail)
        // The card background is a theme drawable resource, not a palette colour.
        v.setInt(R.id.w_root, "setBackgroundResource", theme.background)
        // Layout direction follows data.rtl; the drawn bitmaps mirror themselves separately,
        // because a bitmap is not flipped by layout direction.
        v.setInt(
            R.id.w_root,
            "setLayoutDirection",
            if (data.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR,
        )
        // Order matters: body rows, then the list adapter, then tail rows, then queued root
        // operations.
        for (row in body) v.addView(R.id.w_body, row)
        list?.invoke(v)
        for (row in tail) v.addView(R.id.w_tail, row)
        // An empty tail is hidden so it takes no space under the list.
        if (hasList && tail.isEmpty()) v.setViewVisibility(R.id.w_tail, View.GONE)
        // Root operations run last so they act on the fully populated views.
        for (op in rootOps) op(v)
        v
    }

    // ---------------------------------------------------------------- sizing --

    // Content area after the card's own padding, never below 40.
    val innerW get() = max(40, w - 28)
    /**
     * Same rule for height: h of 100 gives 72, h of 50 gives 40 instead of 22.
     */
    val innerH get() = max(40, h - 28)

    /**
     * Size tests in the same unit as w and h, which is dp, since innerW is passed on as a dp width
     * to barBitmap.
     */
    val short get() = h < 120

    /**
     * Both dimensions must be under 200; a 150 by 250 card is neither small nor short.
     */
    val small get() = w < 200 && h < 200

    val wide get() = w >= 250

    val tall get() = h >= 200

    /**
     * True once scrollList has bound a list; add() then targets the tail.
     */
    val hasList get() = list != null

    // ------------------------------------------------------------- composition --

    fun onTap(intent: PendingIntent?) {
        // A null intent is ignored; otherwise the whole card becomes the click target when root is
        // built.
        if (intent != null) rootOps.add { it.setOnClickPendingIntent(R.id.w_root, intent) }
    }

    /** Content description for the whole card. */
    fun describe(label: CharSequence) {
        // Queued like onTap; the label is applied to the root view, not to any row.
        rootOps.add { it.setContentDescription(R.id.w_root, label) }
    }

    /** Sets the gravity of the card body. */
    fun centerBody(gravity: Int = Gravity.CENTER) {
        // Gravity of the body container, applied at build time through the generic setInt call.
        rootOps.add { remote -> remote.setInt(R.id.w_body, "setGravity", gravity) }
    }

    /** Sets the gravity of a box row's content. */
    fun center(row: RemoteViews, gravity: Int = Gravity.CENTER): RemoteViews =
        row.apply { setInt(R.id.w_box, "setGravity", gravity) }

    /** Rows go to the body, or below the list once the card has one. */
    fun add(r: RemoteViews) {
        (list?.let { tail } ?: body).add(r)
    }

    /** A centred badge, title and detail filling the card. */
    fun message(
        @DrawableRes icon: Int,
        title: CharSequence,
        detail: CharSequence? = null,
        onClick: PendingIntent? = null,
    ) {
        // Everything sits in one centred vertical fill box so the message takes the whole body.
        val box = center(vfill())
        // The badge is wrapped in a centred horizontal box so it does not stretch to full width.
        box.addView(R.id.w_box, center(hbox(badge(icon))))
        box.addView(R.id.w_box, gap(8))
        box.addView(R.id.w_box, body(title, Role.TEXT, Gravity.CENTER, 2))
        // Detail and its gap are skipped together when detail is null or empty.
        if (!detail.isNullOrEmpty()) {
            box.addView(R.id.w_box, gap(2))
            box.addView(R.id.w_box, caption(detail, Role.SUB, Gravity.CENTER, 2))
        }
        // Goes to the body, or to the tail if a list is already bound.
        add(box)
        // A null onClick leaves the card without a tap target.
        onTap(onClick)
    }

    /** Shown when the card has no data to draw. */
    fun stale() {
        // The title is the kind's label; the detail depends on whether a snapshot exists, and
        // tapping opens the app at the "today" target with request key "stale".
        message(
            kind.icon,
            data.s(kind.label),
            data.s(if (data.hasSnapshot) R.string.w_open_app else R.string.w_setup_app),
            launch("today", "stale"),
        )
    }

    /** Shown when the card needs the upgrade; the whole card opens the paywall. */
    fun locked() {
        // Built like message() but with a fixed badge and an optional upgrade button.
        val box = center(vfill())
        val badge = rv(R.layout.w_badge)
        badge.setImageViewResource(R.id.w_badge_icon, R.drawable.wi_workspace_premium)
        // Fixed ARGB colours instead of palette roles, so this badge looks the same under every
        // theme.
        tintArgb(badge, R.id.w_badge_bg, 0xFFF5B83D.toInt())
        tintArgb(badge, R.id.w_badge_icon, 0xFF3A2500.toInt())
        box.addView(R.id.w_box, center(hbox(badge)))
        box.addView(R.id.w_box, gap(8))
        box.addView(R.id.w_box, title(data.s(kind.label), Role.TEXT, Gravity.CENTER))
        box.addView(R.id.w_box, gap(2))
        box.addView(R.id.w_box, caption(data.s(R.string.w_pro_body), Role.SUB, Gravity.CENTER, 2))
        // The upgrade button appears only when the card is at least 150 tall.
        if (h >= 150) {
            box.addView(R.id.w_box, gap(10))
            box.addView(
                R.id.w_box,
                center(hbox(button(R.layout.w_btn_wrap, R.drawable.wi_star, data.s(R.string.w_pro_upgrade), null, true))),
            )
        }
        add(box)
        // routeIntent falls back to a plain "today" launch when data.route returns null.
        onTap(routeIntent(data.route("paywallTeacher"), "upgrade"))
    }

    // -------------------------------------------------------------- primitives --

    fun rv(layout: Int) = RemoteViews(pkg, layout)

    /**
     * Exhaustive over Role without an else branch, so adding a Role member forces a case here.
     */
    fun color(role: Role): Int = when (role) {
        Role.TEXT -> palette.text
        Role.SUB -> palette.sub
        Role.ACCENT -> palette.accent
        Role.ON_ACCENT -> palette.onAccent
        Role.SURFACE -> palette.surface
        Role.TRACK -> palette.track
        Role.GOOD -> palette.good
        Role.BAD -> palette.bad
    }

    /** Tints with the colour's RGB and applies its alpha as image alpha. */
    fun tintArgb(v: RemoteViews, id: Int, color: Int) {
        // The filter colour is forced opaque and the alpha moves to image alpha; 0x80FF0000 gives
        // filter 0xFFFF0000 and image alpha 128.
        v.setInt(id, "setColorFilter", 0xFF000000.toInt() or color)
        // ushr avoids sign extension, so the alpha byte stays in 0–255.
        v.setInt(id, "setImageAlpha", (color ushr 24) and 0xFF)
    }

    fun textArgb(v: RemoteViews, id: Int, color: Int) {
        // Applies the colour including its alpha directly, with no theme resource path.
        v.setTextColor(id, color)
    }

    /**
     * Sizes are in dp and converted through px(); the bitmap is marked at screen density so it is
     * not rescaled when shown.
     */
    private fun newBitmap(widthDp: Float, heightDp: Float): Pair<Bitmap, Canvas> {
        // ARGB_8888 gives the transparent background that every drawer relies on.
        val bmp = Bitmap.createBitmap(px(widthDp), px(heightDp), Bitmap.Config.ARGB_8888)
        bmp.density = ctx.resources.displayMetrics.densityDpi
        return Pair(bmp, Canvas(bmp))
    }

    /**
     * Truncates and never returns below 1, because a bitmap cannot have zero size; 0.3dp at
     * density 2 gives 0.6, then 0, then 1.
     */
    private fun px(dp: Float): Int = max(1, (dp * density).toInt())

    /**
     * size is the ring's outer diameter in dp; strokeDp is its thickness.
     */
    fun ringBitmap(size: Int, strokeDp: Float, fraction: Float, @ColorInt progress: Int, @ColorInt track: Int): Bitmap {
        val (bmp, canvas) = newBitmap(size.toFloat(), size.toFloat())
        val stroke = strokeDp * density
        // Inset by half the stroke plus one pixel so the stroke is not clipped at the bitmap
        // edges.
        val ring = RectF(stroke / 2 + 1, stroke / 2 + 1, bmp.width - stroke / 2 - 1, bmp.height - stroke / 2 - 1)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        // The full track circle is drawn first, and progress is painted over it.
        paint.color = track
        canvas.drawArc(ring, 0f, 360f, false, paint)
        val f = fraction.coerceIn(0f, 1f)
        if (f > 0f) {
            paint.color = progress
            // Near-complete fractions close the circle; small ones get at least 4 degrees so the
            // rounded cap stays visible. 0.25 gives 90, 0.005 gives 1.8 raised to 4.
            val sweep = if (f >= 0.999f) 360f else max(4f, 360f * f)
            // Starts at the top (−90 degrees); the sweep runs clockwise for left-to-right data and
            // counter-clockwise for right-to-left.
            canvas.drawArc(ring, -90f, if (data.rtl) -sweep else sweep, false, paint)
        }
        return bmp
    }

    /**
     * A horizontal progress pill; both dimensions are in dp.
     */
    fun barBitmap(widthDp: Int, heightDp: Int, fraction: Float, @ColorInt color: Int, @ColorInt track: Int): Bitmap {
        val (bmp, canvas) = newBitmap(widthDp.toFloat(), heightDp.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = track
        // A radius of half the height gives fully rounded ends.
        val radius = bmp.height / 2f
        canvas.drawRoundRect(RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), radius, radius, paint)
        val f = fraction.coerceIn(0f, 1f)
        if (f > 0f) {
            paint.color = color
            // The filled part is at least as long as the bar is tall, so its rounded end forms a
            // full half-circle. At 200 by 12 px with fraction 0.02, 4 px is raised to 12.
            val filled = max(bmp.height.toFloat(), bmp.width * f)
            // For right-to-left data the fill is anchored to the right edge.
            canvas.drawRoundRect(
                if (data.rtl) RectF(bmp.width - filled, 0f, bmp.width.toFloat(), bmp.height.toFloat())
                else RectF(0f, 0f, filled, bmp.height.toFloat()),
                radius, radius, paint,
            )
        }
        return bmp
    }

    /** Vertical bars scaled to the largest value; [highlight] is drawn at full colour. */
    fun barsBitmap(
        widthDp: Int,
        heightDp: Int,
        values: List<Float>,
        highlight: Int,
        @ColorInt color: Int = palette.accent,
    ): Bitmap {
        val (bmp, canvas) = newBitmap(widthDp.toFloat(), heightDp.toFloat())
        // No values yields a blank, transparent bitmap of the requested size.
        if (values.isEmpty()) return bmp
        // Scale is the largest value; if that is zero or negative it falls back to 1 to avoid
        // division by zero, and non-positive values draw no bar.
        val top = values.maxOrNull()?.takeIf { it > 0f } ?: 1f
        val count = values.size
        // Each value gets an equal horizontal slot, with its bar centred in it.
        val slot = bmp.width.toFloat() / count
        // Bars take 56% of the slot, capped at 22dp. For 7 values in 140 px at density 2, the slot
        // is 20 px and the bar 11.2 px.
        val barW = min(0.56f * slot, 22f * density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until count) {
            // Right-to-left data reverses the order so the first value sits rightmost; highlight
            // is compared with the data index, not the drawn position.
            val index = if (data.rtl) count - 1 - i else i
            val value = values[index]
            val centreX = slot / 2f + i * slot
            val bottom = bmp.height.toFloat()
            // Each slot gets a full-height track pill behind its value bar.
            paint.color = ringTrack()
            val half = barW / 2f
            val left = centreX - half
            val right = centreX + half
            canvas.drawRoundRect(RectF(left, 0f, right, bottom), half, half, paint)
            if (value > 0f) {
                // Height is proportional to the top value but never shorter than the bar width;
                // with top 10, value 5 and 100 px height, the bar is 50 px.
                val barH = max(barW, value / top * bottom)
                // Only the highlighted index gets the full colour; the others use alpha 140.
                paint.color = if (index == highlight) color else withAlpha(color, 140)
                canvas.drawRoundRect(RectF(left, bottom - barH, right, bottom), half, half, paint)
            }
        }
        return bmp
    }

    /** A row of up to 16 segments, the first [filled] in colour. */
    fun dotsBitmap(widthDp: Int, heightDp: Int, filled: Int, total: Int, @ColorInt color: Int = palette.accent): Bitmap {
        val (bmp, canvas) = newBitmap(widthDp.toFloat(), heightDp.toFloat())
        // Between 1 and 16 segments are drawn; filled is not clamped, so a value of total or more
        // fills all and zero or less fills none.
        val count = total.coerceIn(1, 16)
        val gap = 3f * density
        val last = count - 1
        // The width left after the gaps is shared equally: 100 px, 4 segments and 6 px gaps give
        // (100 − 18) / 4 = 20.5 px each.
        val dotW = (bmp.width.toFloat() - last * gap) / count
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until count) {
            // For right-to-left data the positions mirror, so filled segments start at the right.
            val x = (dotW + gap) * (if (data.rtl) last - i else i)
            paint.color = if (i < filled) color else ringTrack()
            canvas.drawRoundRect(RectF(x, 0f, x + dotW, bmp.height.toFloat()), bmp.height / 2f, bmp.height / 2f, paint)
        }
        return bmp
    }

    /** A smoothed line over the values with a fading fill and a dot on the last point. */
    fun sparkBitmap(widthDp: Int, heightDp: Int, values: List<Float>, @ColorInt color: Int = palette.accent): Bitmap {
        val (bmp, canvas) = newBitmap(widthDp.toFloat(), heightDp.toFloat())
        // A line needs two points; shorter lists give a blank bitmap.
        if (values.size < 2) return bmp
        // The non-null assertions hold because the list has at least two values here.
        val low = values.minOfOrNull { it }!!
        var span = values.maxOrNull()!! - low
        // A flat series gets a span of 1, so every point lands on the bottom of the plot area
        // instead of dividing by zero.
        if (span < 0.001f) span = 1f
        // A 4dp inset keeps the stroke and the end dot inside the bitmap.
        val pad = density * 4f
        val plotW = bmp.width - 2f * pad
        val plotH = bmp.height - 2f * pad
        val points = values.mapIndexed { i, value ->
            var x = i * plotW / (values.size - 1) + pad
            if (data.rtl) x = bmp.width - x
            // Y is inverted so that larger values sit higher; with low 0 and span 10, the value 10
            // maps to y = pad, the top.
            Pair(x, (1f - (value - low) / span) * plotH + pad)
        }
        val line = Path()
        line.moveTo(points[0].first, points[0].second)
        for (i in 1 until points.size) {
            val (x0, y0) = points[i - 1]
            val (x1, y1) = points[i]
            // Both control points share the midpoint x, which gives flat tangents at every data
            // point and an S-shaped curve between points.
            val midX = (x0 + x1) / 2f
            line.cubicTo(midX, y0, midX, y1, x1, y1)
        }
        // The fill copies the line, drops to the bottom edge under the last and first points, and
        // closes.
        val area = Path(line)
        area.lineTo(points.last().first, bmp.height.toFloat())
        area.lineTo(points.first().first, bmp.height.toFloat())
        area.close()
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        // The fill fades vertically from alpha 85 at the top to fully transparent at the bottom.
        fill.shader = LinearGradient(
            0f, 0f, 0f, bmp.height.toFloat(),
            withAlpha(color, 85), withAlpha(color, 0),
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(area, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = density * 2.5f
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.strokeJoin = Paint.Join.ROUND
        stroke.color = color
        canvas.drawPath(line, stroke)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        dot.color = color
        // A dot marks the last value, which is rightmost for left-to-right data and leftmost for
        // right-to-left.
        canvas.drawCircle(points.last().first, points.last().second, 4f * density, dot)
        return bmp
    }

    /**
     * The radius is reduced by a full stroke width, so the centred stroke stays within the bitmap.
     */
    fun outlineBitmap(sizeDp: Int, @ColorInt color: Int): Bitmap {
        val size = sizeDp.toFloat()
        val (bmp, canvas) = newBitmap(size, size)
        val stroke = density * 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = color
        canvas.drawCircle(bmp.width / 2f, bmp.height / 2f, bmp.width / 2f - stroke, paint)
        return bmp
    }

    /**
     * Rounded by half the height, so the ends are semicircles for any width.
     */
    fun pillBitmap(widthDp: Int, heightDp: Int, @ColorInt color: Int): Bitmap {
        val (bmp, canvas) = newBitmap(widthDp.toFloat(), heightDp.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        canvas.drawRoundRect(
            RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()),
            bmp.height / 2f, bmp.height / 2f, paint,
        )
        return bmp
    }

    /**
     * Live themes use a translucent accent (alpha 51) for tracks; other themes use the palette
     * track colour.
     */
    fun ringTrack(): Int = if (theme.live) withAlpha(palette.accent, 51) else palette.track

    fun checkBox(
        remote: RemoteViews,
        imageId: Int,
        markId: Int,
        checked: Boolean,
        emphasized: Boolean = false,
    ) {
        // Three looks: checked shows a filled circle with a mark; emphasized shows a ring
        // drawable; otherwise a drawn 22dp outline is used.
        when {
            checked -> {
                remote.setImageViewResource(imageId, R.drawable.w_shape_circle)
                // The circle takes the accent and the mark the on-accent colour, through theme
                // resources where available.
                tint(remote, imageId, Role.ACCENT)
                remote.setViewVisibility(markId, View.VISIBLE)
                tint(remote, markId, Role.ON_ACCENT)
            }
            emphasized -> {
                remote.setImageViewResource(imageId, R.drawable.w_shape_ring)
                // Sub colour at alpha 179, applied through filter and image alpha by tintArgb.
                tintArgb(remote, imageId, withAlpha(palette.sub, 179))
                remote.setViewVisibility(markId, View.GONE)
            }
            else -> {
                // A freshly drawn bitmap replaces the image, so no tint is applied to it.
                remote.setImageViewBitmap(imageId, outlineBitmap(22, withAlpha(palette.sub, 179)))
                remote.setViewVisibility(markId, View.GONE)
            }
        }
    }

    fun tint(remote: RemoteViews, id: Int, role: Role) {
        // A return value of 0 is treated as "no resource" for this role.
        val tint = theme.resource(role)
        // Colour-state lists on RemoteViews need Android 12 (S); older devices and roles without a
        // resource get the fixed palette colour.
        if (tint == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) tintArgb(remote, id, color(role))
        else remote.setColorStateList(id, "setImageTintList", tint)
    }

    fun textColor(remote: RemoteViews, id: Int, role: Role) {
        val tint = theme.resource(role)
        // Same choice as tint(), applied to text colour.
        if (tint == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) remote.setTextColor(id, color(role))
        else remote.setColorStateList(id, "setTextColor", tint)
    }

    /** Replaces the alpha of an ARGB colour. */
    fun withAlpha(@ColorInt argb: Int, alpha: Int): Int =
        (argb and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /**
     * Each preset only picks a layout; text() swaps in the centred twin when the gravity is
     * centred.
     */
    fun display(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null) = text(R.layout.w_tx_display, text, role, gravity)

    fun hero(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null) = text(R.layout.w_tx_hero, text, role, gravity)

    fun xl(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null, lines: Int = 1) = text(R.layout.w_tx_xl, text, role, gravity, lines)

    fun lg(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null, lines: Int = 1) = text(R.layout.w_tx_lg, text, role, gravity, lines)

    fun title(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null, lines: Int = 1) = text(R.layout.w_tx_title, text, role, gravity, lines)

    fun body(text: CharSequence, role: Role = Role.TEXT, gravity: Int? = null, lines: Int = 1) = text(R.layout.w_tx_body, text, role, gravity, lines)

    fun caption(text: CharSequence, role: Role = Role.SUB, gravity: Int? = null, lines: Int = 1) = text(R.layout.w_tx_caption, text, role, gravity, lines)

    fun eyebrow(text: CharSequence, role: Role = Role.ACCENT, gravity: Int? = null) = text(R.layout.w_tx_eyebrow, text, role, gravity)

    /**
     * Uses the wrap layout, which has no centred twin, with an explicit size in sp.
     */
    fun inline(text: CharSequence, role: Role = Role.SUB, sizeSp: Float = 12f) = text(R.layout.w_tx_wrap, text, role, null, 1, sizeSp)

    fun text(
        layout: Int,
        text: CharSequence,
        role: Role = Role.TEXT,
        gravity: Int? = null,
        lines: Int = 1,
        sizeSp: Float? = null,
    ): RemoteViews {
        // Only CENTER and CENTER_HORIZONTAL count as centred; any other gravity keeps the plain
        // layout.
        val centered = gravity == Gravity.CENTER || gravity == Gravity.CENTER_HORIZONTAL
        // Centred text uses a dedicated layout, not a gravity call, so it also works below Android
        // 12.
        val v = rv(if (centered) centredLayout(layout) else layout)
        v.setTextViewText(R.id.w_text, text)
        textColor(v, R.id.w_text, role)
        // Other gravities are applied only on Android 12 and later; earlier versions keep the
        // layout's own gravity.
        if (gravity != null && !centered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setInt(R.id.w_text, "setGravity", gravity)
        }
        // A value of 1 leaves the layout's own line limit untouched.
        if (lines != 1) v.setInt(R.id.w_text, "setMaxLines", lines)
        // Without sizeSp, the layout's own text size stands.
        if (sizeSp != null) v.setTextViewTextSize(R.id.w_text, TypedValue.COMPLEX_UNIT_SP, sizeSp)
        return v
    }

    /** The centred variant of a text layout, or the layout itself. */
    private fun centredLayout(layout: Int): Int = when (layout) {
        // Layouts without a centred twin, such as w_tx_wrap, fall through to else and are used as
        // they are.
        R.layout.w_tx_display -> R.layout.w_tx_display_c
        R.layout.w_tx_hero -> R.layout.w_tx_hero_c
        R.layout.w_tx_xl -> R.layout.w_tx_xl_c
        R.layout.w_tx_lg -> R.layout.w_tx_lg_c
        R.layout.w_tx_title -> R.layout.w_tx_title_c
        R.layout.w_tx_body -> R.layout.w_tx_body_c
        R.layout.w_tx_caption -> R.layout.w_tx_caption_c
        R.layout.w_tx_eyebrow -> R.layout.w_tx_eyebrow_c
        else -> layout
    }

    /** A spacer, rounded up to the nearest fixed gap layout. */
    fun gap(dp: Int): RemoteViews = rv(
        when {
            // Sizes round up to the next fixed spacer: 7 gives w_gap8, 0 or less gives w_gap2, and
            // anything above 12 is capped at w_gap16.
            dp <= 2 -> R.layout.w_gap2
            dp <= 4 -> R.layout.w_gap4
            dp <= 6 -> R.layout.w_gap6
            dp <= 8 -> R.layout.w_gap8
            dp <= 12 -> R.layout.w_gap12
            else -> R.layout.w_gap16
        }
    )

    /**
     * Every container layout must expose an R.id.w_box child, because into() adds children there.
     */
    fun vbox(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_vbox), *children)

    fun hbox(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_hbox), *children)

    fun hcell(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_hcell), *children)

    fun hcellFill(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_hcell_fill), *children)

    fun hcellWrap(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_hcell_wrap), *children)

    fun vfill(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_vfill), *children)

    fun hfill(vararg children: RemoteViews): RemoteViews = into(rv(R.layout.w_hfill), *children)

    /**
     * The flex spacers take no children.
     */
    fun vflex(): RemoteViews = rv(R.layout.w_vflex)

    fun hflex(): RemoteViews = rv(R.layout.w_hflex)

    /**
     * Children are appended in argument order, and the parent is returned so calls can be nested.
     */
    fun into(parent: RemoteViews, vararg children: RemoteViews): RemoteViews {
        children.forEach { parent.addView(R.id.w_box, it) }
        return parent
    }

    /**
     * With fill set, the fill image layout is used instead of the plain one.
     */
    fun image(bitmap: Bitmap, fill: Boolean = false): RemoteViews {
        val v = rv(if (fill) R.layout.w_img_fill else R.layout.w_img)
        v.setImageViewBitmap(R.id.w_img, bitmap)
        return v
    }

    // ------------------------------------------------------------------ icons --

    fun icon(@DrawableRes res: Int, role: Role = Role.ACCENT, size: Int = 20, @ColorInt override: Int? = null): RemoteViews {
        // Sizes round up to one of four fixed icon layouts: 24 gives the 28 layout, and anything
        // above 28 gives the 40 layout.
        val layout = when {
            size <= 16 -> R.layout.w_icon16
            size <= 20 -> R.layout.w_icon20
            size <= 28 -> R.layout.w_icon28
            else -> R.layout.w_icon40
        }
        val v = rv(layout)
        v.setImageViewResource(R.id.w_icon, res)
        // An explicit ARGB override wins over the role and skips theme resources.
        if (override != null) tintArgb(v, R.id.w_icon, override) else tint(v, R.id.w_icon, role)
        return v
    }

    /** Icon on the tinted pill — the row affordance. */
    fun badge(@DrawableRes res: Int, @ColorInt override: Int? = null): RemoteViews {
        // The badge layout has a pill background and an icon, each tinted separately.
        val v = rv(R.layout.w_badge)
        v.setImageViewResource(R.id.w_badge_icon, res)
        if (override == null) {
            // Without an override, the pill takes the accent colour and the glyph the on-accent
            // colour.
            tint(v, R.id.w_badge_bg, Role.ACCENT)
            tint(v, R.id.w_badge_icon, Role.ON_ACCENT)
            return v
        }
        // A custom colour paints the glyph solid and the pill at low alpha.
        tintArgb(v, R.id.w_badge_bg, withAlpha(override, 46))
        tintArgb(v, R.id.w_badge_icon, override)
        return v
    }

    fun button(
        layout: Int,
        @DrawableRes icon: Int,
        text: CharSequence?,
        onClick: PendingIntent?,
        filled: Boolean = false,
    ): RemoteViews {
        // Every button layout is assumed to contain w_btn_bg, w_btn_icon and w_btn; the text id is
        // touched only for layouts that are not icon-only.
        val v = rv(layout)
        tint(v, R.id.w_btn_bg, if (filled) Role.ACCENT else Role.SURFACE)
        // An icon of 0 means no icon, and the icon view is hidden.
        if (icon != 0) {
            v.setImageViewResource(R.id.w_btn_icon, icon)
            tint(v, R.id.w_btn_icon, if (filled) Role.ON_ACCENT else Role.ACCENT)
        } else {
            v.setViewVisibility(R.id.w_btn_icon, View.GONE)
        }
        // The two icon-only layouts get no text handling.
        if (layout != R.layout.w_iconbtn && layout != R.layout.w_iconbtn_big) {
            if (!text.isNullOrEmpty()) {
                v.setTextViewText(R.id.w_btn_text, text)
                textColor(v, R.id.w_btn_text, if (filled) Role.ON_ACCENT else Role.TEXT)
            } else {
                v.setViewVisibility(R.id.w_btn_text, View.GONE)
            }
        }
        if (layout == R.layout.w_btn_wrap) {
            // The wrapping button draws its own pill, sized to the measured label.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The label is measured at 12 dp per text unit, without the user's font scale, to size
            // the pill.
            paint.textSize = density * 12f
            // Font resources load only on Android 8 (O) and later; otherwise, or on failure, the
            // default typeface is used for measuring.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    paint.typeface = ctx.resources.getFont(R.font.vazirmatn_medium)
                } catch (e: Exception) {
                    // Measure with the default typeface.
                }
            }
            // A null label measures as empty, giving 0.
            val textDp = (paint.measureText(text?.toString() ?: "") / density).toInt()
            // Width is icon room plus padding plus label: a 50dp label with an icon gives 24 + 20
            // + 50 + 8 = 102dp.
            val widthDp = (if (icon != 0) 24 else 0) + 20 + textDp + 8
            v.setImageViewBitmap(R.id.w_btn_bg, pillBitmap(widthDp, 36, if (filled) palette.accent else palette.surface))
            // Clears the filter and image alpha that the earlier tint call may have set, so the
            // drawn pill shows its own colours.
            v.setInt(R.id.w_btn_bg, "setColorFilter", 0)
            v.setInt(R.id.w_btn_bg, "setImageAlpha", 255)
        }
        // The description is set whenever text is non-null, including for icon-only layouts.
        if (text != null) v.setContentDescription(R.id.w_btn, text)
        // The click goes on w_btn; without an intent the button relies on a parent's click.
        if (onClick != null) v.setOnClickPendingIntent(R.id.w_btn, onClick)
        return v
    }

    fun chip(text: CharSequence, selected: Boolean = false, @ColorInt color: Int? = null): RemoteViews {
        // The chip background is always a drawn pill sized to the label, never a tinted drawable.
        val v = rv(R.layout.w_chip)
        v.setTextViewText(R.id.w_chip_text, text)
        val background: Int
        if (color != null) {
            // A custom colour takes precedence over selected: vivid themes use alpha 64 with white
            // text, and other themes use alpha 46 with text in the colour itself.
            background = withAlpha(color, if (theme.vivid) 64 else 46)
            textArgb(v, R.id.w_chip_text, if (theme.vivid) 0xFFFFFFFF.toInt() else color)
        } else if (selected) {
            background = palette.accent
            textColor(v, R.id.w_chip_text, Role.ON_ACCENT)
        } else {
            background = palette.surface
            textColor(v, R.id.w_chip_text, Role.SUB)
        }
        // Measured at 10 dp per text unit, matching the pill height used below.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = density * 10f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                paint.typeface = ctx.resources.getFont(R.font.vazirmatn_bold)
            } catch (e: Exception) {
                // Measure with the default typeface.
            }
        }
        val textDp = (paint.measureText(text.toString()) / density).toInt()
        // The pill is the label width plus 18dp and 21dp tall; a 40dp label gives 58 by 21.
        v.setImageViewBitmap(R.id.w_chip_bg, pillBitmap(textDp + 18, 21, background))
        return v
    }

    /** A chronometer counting to or from the wall-clock time [at]. */
    fun chrono(at: Long, countDown: Boolean, hero: Boolean, role: Role = Role.TEXT, started: Boolean = true): RemoteViews {
        // The hero flag picks between the two chronometer layouts.
        val v = rv(if (hero) R.layout.w_chrono_hero else R.layout.w_chrono_title)
        val now = SystemClock.elapsedRealtime()
        // Chronometer bases are on the elapsedRealtime clock, so the wall-clock target is shifted
        // by the difference between the two clocks. A target 60 s ahead with elapsed 1,000,000
        // gives base 1,060,000.
        val base = at - System.currentTimeMillis() + now
        // A null format uses the default display; started decides whether it ticks.
        v.setChronometer(R.id.w_chrono, base, null, started)
        v.setChronometerCountDown(R.id.w_chrono, countDown)
        textColor(v, R.id.w_chrono, role)
        return v
    }

    fun header(
        @DrawableRes icon: Int,
        title: CharSequence,
        trailing: CharSequence? = null,
        @DrawableRes actionIcon: Int = 0,
        onAction: PendingIntent? = null,
        action: PendingIntent? = null,
        tint: Role = Role.SUB,
        pickAction: PendingIntent? = null,
    ): RemoteViews {
        // Inside this method, tint names both the Role parameter, used only for the trailing text
        // colour, and the tint method called on the icons.
        val v = rv(R.layout.w_header)
        // A pick action shows the drop indicator and makes the title area clickable, with a
        // description that joins the title and the change label.
        if (pickAction != null) {
            v.setViewVisibility(R.id.w_h_drop, View.VISIBLE)
            tint(v, R.id.w_h_drop, Role.SUB)
            v.setOnClickPendingIntent(R.id.w_h_pick, pickAction)
            val change = data.s(R.string.w_view_change)
            v.setContentDescription(R.id.w_h_pick, "$title, $change")
        }
        v.setImageViewResource(R.id.w_h_icon, icon)
        tint(v, R.id.w_h_icon, Role.ACCENT)
        v.setTextViewText(R.id.w_h_title, title)
        textColor(v, R.id.w_h_title, Role.TEXT)
        // Trailing text is hidden when empty; otherwise it takes the caller's role colour.
        if (!trailing.isNullOrEmpty()) {
            v.setTextViewText(R.id.w_h_trail, trailing)
            textColor(v, R.id.w_h_trail, tint)
        } else {
            v.setViewVisibility(R.id.w_h_trail, View.GONE)
        }
        // The action button appears only when both an icon and an intent are given.
        if (actionIcon != 0 && onAction != null) {
            v.setViewVisibility(R.id.w_h_action, View.VISIBLE)
            v.setImageViewResource(R.id.w_h_action_icon, actionIcon)
            tint(v, R.id.w_h_action_bg, Role.ACCENT)
            tint(v, R.id.w_h_action_icon, Role.ON_ACCENT)
            v.setOnClickPendingIntent(R.id.w_h_action, onAction)
        }
        // A header-wide click is set on w_header in addition to any pick or action clicks.
        if (action != null) v.setOnClickPendingIntent(R.id.w_header, action)
        return v
    }

    // ------------------------------------------------------------------- rows --

    /** Binds the card's scrolling list; a card has at most one. */
    fun scrollList(itemsKey: String, items: List<WidgetItem>, subtitle: (WidgetItem) -> String?) {
        // A second call throws IllegalStateException, since the root has a single list slot.
        if (list != null) error("one scrolling list per card")
        // The template that each row's fill-in intent is merged into.
        val wrapper = WidgetClickActivity.template(ctx, widgetId)
        // Small lists are handed over whole; larger ones go through the list service.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && items.size <= INLINE_ROWS) {
            RemoteViews.RemoteCollectionItems.Builder().apply {
                setHasStableIds(true)
                setViewTypeCount(1)
                // Ids come from WidgetListService.stableId, matching the stable-ids flag.
                items.forEachIndexed { index, item ->
                    addItem(WidgetListService.stableId(item, index), listRow(item, subtitle(item)))
                }
            }.build()
        } else null
        // Stored as a deferred step, because root does not exist yet; it runs during the root
        // build between body and tail rows.
        list = { v ->
            v.setPendingIntentTemplate(R.id.w_list, wrapper)
            if (collection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) v.setRemoteAdapter(R.id.w_list, collection)
            else v.setRemoteAdapter(R.id.w_list, WidgetListService.intent(ctx, widgetId, itemsKey))
        }
    }

    /**
     * Rows in a collection use fill-in intents only; the value passed here becomes the trailing
     * text, and the subtitle falls back to item.sub.
     */
    fun listRow(item: WidgetItem, trailing: String?): RemoteViews = row(
        item, null, null, trailing,
        onCheckFill = if (item.checkable) WidgetClickActivity.toggleFill(item) else null,
        onRowFill = WidgetClickActivity.openFill(item),
    )

    fun row(
        item: WidgetItem,
        onCheck: PendingIntent?,
        onRow: PendingIntent?,
        trailing: String? = item.time,
        subtitle: String? = item.sub.ifEmpty { null },
        color: Int? = item.color,
        onCheckFill: Intent? = null,
        onRowFill: Intent? = null,
    ): RemoteViews {
        val v = rv(R.layout.w_row)
        // Every row background uses the surface role.
        tint(v, R.id.w_row_bg, Role.SURFACE)

        // No colour hides the side bar; otherwise itemColor decides its final ARGB.
        if (color == null) v.setViewVisibility(R.id.w_row_bar, View.GONE)
        else tintArgb(v, R.id.w_row_bar, itemColor(color))

        // Done items get a strikethrough over the whole title and the sub colour.
        if (item.done) {
            val strike = SpannableString(item.title)
            strike.setSpan(StrikethroughSpan(), 0, strike.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            v.setTextViewText(R.id.w_row_title, strike)
            textColor(v, R.id.w_row_title, Role.SUB)
        } else {
            v.setTextViewText(R.id.w_row_title, item.title)
            textColor(v, R.id.w_row_title, Role.TEXT)
        }

        // An empty subtitle hides its view, so the title takes the row's height.
        if (subtitle.isNullOrEmpty()) v.setViewVisibility(R.id.w_row_sub, View.GONE) else {
            v.setTextViewText(R.id.w_row_sub, subtitle)
            textColor(v, R.id.w_row_sub, Role.SUB)
        }
        when {
            // Trailing text is hidden when null or empty.
            trailing.isNullOrEmpty() -> v.setViewVisibility(R.id.w_row_trail, View.GONE)
            else -> {
            v.setTextViewText(R.id.w_row_trail, trailing)
            textColor(v, R.id.w_row_trail, Role.SUB)
            }
        }

        // Inside a collection the checkbox takes a fill-in intent; elsewhere
        // it gets its own PendingIntent.
        if (onCheck == null && onCheckFill == null) {
            // Without either kind of check intent, the checkbox is hidden.
            v.setViewVisibility(R.id.w_row_check, View.GONE)
        } else {
            if (onCheckFill != null) {
                // Collection rows use the emphasized ring look instead of the drawn outline.
                checkBox(v, R.id.w_row_check_img, R.id.w_row_check_mark, item.done, emphasized = true)
                v.setOnClickFillInIntent(R.id.w_row_check, onCheckFill)
            } else {
                checkBox(v, R.id.w_row_check_img, R.id.w_row_check_mark, item.done)
                v.setOnClickPendingIntent(R.id.w_row_check, onCheck)
            }
            // The description names the action a tap performs: a done item offers "mark open".
            v.setContentDescription(
                R.id.w_row_check,
                data.s(if (item.done) R.string.w_mark_open else R.string.w_mark_done),
            )
        }

        // A fill-in for the row wins over a direct PendingIntent.
        if (onRowFill != null) {
            v.setOnClickFillInIntent(R.id.w_row, onRowFill)
            // Returning early keeps any direct onRow intent from being set alongside the fill-in.
            return v
        }
        if (onRow != null) v.setOnClickPendingIntent(R.id.w_row, onRow)
        return v
    }

    /**
     * A null route opens the "today" target; otherwise the route target carries the route as an
     * extra, under a request key prefixed with "route|".
     */
    fun routeIntent(route: String?, key: String): PendingIntent = if (route == null) {
        launch("today", key)
    } else launch(target = "route", requestKey = "route|$key") { putExtra("ir.seltalix.app.widgets.ROUTE", route) }

    fun launch(
        target: String,
        requestKey: String,
        fill: Intent.() -> Unit = {},
    ): PendingIntent {
        // The caller's fill block adds extras to the intent that HomeWidgets.appIntent returns.
        val intent = HomeWidgets.appIntent(ctx, target).apply(fill)
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent; the request code
        // from code() keeps different keys and widgets apart.
        return PendingIntent.getActivity(
            ctx, code("launch|$requestKey"),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The key includes the date, the item key and the target state, so an item's toggle intents
     * for each date and direction stay distinct.
     */
    fun toggleIntent(item: WidgetItem): PendingIntent = action(
        "toggle|${item.date}|${item.key}|${!item.done}",
    ) {
        // Extras carry the new done state, the inverse of the current one.
        it.putExtra("t", "toggle")
            .putExtra("key", item.key).putExtra("id", item.itemId)
            .putExtra("date", item.date).putExtra("done", !item.done)
    }

    /**
     * A null occurrence appears as "null" in the request key and adds no occurrence extra.
     */
    fun itemIntent(itemId: String, occurrence: Long?): PendingIntent =
        launch(
            target = "item", requestKey = "item|$itemId|$occurrence",
            fill = {
                putExtra("ir.seltalix.app.widgets.ITEM_ID", itemId)
                occurrence?.let { putExtra("ir.seltalix.app.widgets.OCCURRENCE", it) }
            }
        )

    fun action(
        requestKey: String,
        extras: (Intent) -> Unit,
    ): PendingIntent {
        // Broadcast to WidgetActionReceiver with a fixed action string.
        val intent = Intent(ctx, WidgetActionReceiver::class.java)
            .setAction("ir.seltalix.app.widgets.ACTION")
            // A PendingIntent's identity ignores extras, so the data URI
            // keeps each request distinct.
            .setData(Uri.parse("seltalix-widget://action/$widgetId/${Uri.encode(requestKey)}"))
        // Extras are added after the data URI is set; they do not affect PendingIntent matching.
        extras(intent)
        // Request code 0 is shared by all actions; only the data URI, which holds the widget id
        // and encoded key, tells them apart.
        return PendingIntent.getBroadcast(
            ctx, 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Request code that separates this card's PendingIntents from other cards'. */
    private fun code(requestKey: String): Int =
        "$widgetId|${kind.key}|$requestKey".hashCode()

    /**
     * Vivid themes ignore the item colour and use a fixed translucent white; other themes force it
     * opaque.
     */
    fun itemColor(@ColorInt argb: Int): Int = if (theme.vivid) 0xE6FFFFFF.toInt() else 0xFF000000.toInt() or argb

    // ---------------------------------------------------------------- widgets --

    fun stat(value: CharSequence, label: CharSequence, role: Role = Role.TEXT): RemoteViews {
        // The stat tile's value colour follows the given role, and its label is always sub.
        val v = rv(R.layout.w_stat)
        tint(v, R.id.w_stat_bg, Role.SURFACE)
        v.setTextViewText(R.id.w_stat_value, value)
        textColor(v, R.id.w_stat_value, role)
        v.setTextViewText(R.id.w_stat_label, label)
        textColor(v, R.id.w_stat_label, Role.SUB)
        return v
    }

    /**
     * The bar is 6dp tall and spans the inner width by default; its track follows ringTrack().
     */
    fun progress(label: CharSequence, value: CharSequence, fraction: Float, @ColorInt color: Int = palette.accent, widthDp: Int = innerW): RemoteViews {
        val v = rv(R.layout.w_progress)
        v.setTextViewText(R.id.w_pr_title, label)
        textColor(v, R.id.w_pr_title, Role.TEXT)
        v.setTextViewText(R.id.w_pr_value, value)
        textColor(v, R.id.w_pr_value, Role.SUB)
        v.setImageViewBitmap(R.id.w_pr_bar, barBitmap(widthDp, 6, fraction, color, ringTrack()))
        return v
    }

    fun ring(
        valueSp: Int,
        fraction: Float,
        centre: CharSequence,
        sub: CharSequence? = null,
        @ColorInt color: Int = palette.accent,
        thickness: Float = maxOf(5f, valueSp / 11f),
        @DrawableRes icon: Int = 0,
        fontSizeSp: Float? = null,
    ): RemoteViews {
        val v = rv(R.layout.w_ring)
        // valueSp is used as the ring's diameter in dp. The default thickness is max(5, valueSp /
        // 11), so 88 gives 8dp.
        v.setImageViewBitmap(R.id.w_ring_img, ringBitmap(valueSp, thickness, fraction, color, ringTrack()))
        v.setTextViewText(R.id.w_ring_value, centre)
        textColor(v, R.id.w_ring_value, Role.TEXT)
        // Unless given, the centre text scales with the ring, within 12–30sp.
        v.setTextViewTextSize(R.id.w_ring_value, TypedValue.COMPLEX_UNIT_SP, fontSizeSp ?: (valueSp / 4.2f).coerceIn(12f, 30f))
        if (sub.isNullOrEmpty()) v.setViewVisibility(R.id.w_ring_label, View.GONE) else {
            v.setTextViewText(R.id.w_ring_label, sub)
            textColor(v, R.id.w_ring_label, Role.SUB)
        }
        // The optional icon is tinted with the ring's ARGB colour, not with a theme role.
        if (icon != 0) {
            v.setViewVisibility(R.id.w_ring_icon, View.VISIBLE)
            v.setImageViewResource(R.id.w_ring_icon, icon)
            tintArgb(v, R.id.w_ring_icon, color)
        }
        return v
    }
}
