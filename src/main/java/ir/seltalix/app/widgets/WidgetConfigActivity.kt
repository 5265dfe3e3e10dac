/*
 * Configures one home-screen widget instance. It reads the widget id from the launching intent,
 * resolves the widget kind from the provider class, and loads the stored theme and selection. It
 * then builds a scrolling screen in code with a preview, a theme grid, an optional choice list and
 * a Save button. Each tap changes `theme` or `selection`, rebuilds the affected list and calls
 * refreshPreview. Save stores both values through WidgetConfig and redraws every widget. buildUi
 * must run before refreshPreview or buildThemes, because it assigns the `preview` and `themes`
 * containers.
 */
package ir.seltalix.app.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import ir.seltalix.app.R

/**
 * Per-widget configuration: theme + selected choice. Opened from the
 * launcher for a widget id. Changes preview live; "Save" persists and re-renders.
 */
class WidgetConfigActivity : Activity() {

    /**
     * Night mode is read once, lazily. The colour getters below re-check it on each access but
     * always get the same answer for this activity's life.
     */
    private val night by lazy { WidgetTheme.isNight(this) }
    /**
     * Each of these getters returns the dark colour when `night` is true and the light one
     * otherwise.
     */
    private val page get() = if (night) 0xFF121319.toInt() else 0xFFF3F4F9.toInt()
    private val card get() = if (night) 0xFF22232D.toInt() else 0xFFFFFFFF.toInt()
    private val fg get() = if (night) 0xFFF3F4F8.toInt() else 0xFF14151C.toInt()
    private val sub get() = if (night) 0xFF9DA1B4.toInt() else 0xFF6B6F80.toInt()
    private val accent get() = if (night) 0xFF8D9BFF.toInt() else 0xFF2F45F5.toInt()

    private lateinit var data: WidgetData
    private lateinit var kind: WidgetKind
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var theme: WidgetTheme = WidgetTheme.DEFAULT
    /**
     * Null until read from storage. buildChoices replaces a missing or stale value with the first
     * available choice.
     */
    private var selection: String? = null

    private lateinit var preview: FrameLayout
    private lateinit var themes: LinearLayout
    /**
     * Stays null for kinds with no `select`, and buildChoices then returns without doing anything.
     */
    private var choicesBox: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Canceled is the result if the id turns out to be invalid.
        setResult(RESULT_CANCELED)
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // With no id there is nothing to configure, so the activity closes with the canceled
        // result.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }
        // From here on the result is OK with the id, so leaving without Save still reports OK to
        // the host.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

        try {
            val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)
            val provider = info?.provider?.className
            // A provider class that ofProvider does not map to a kind closes the screen.
            kind = WidgetKind.ofProvider(provider) ?: run { finish(); return }
            data = WidgetData.load(this)
            // Needs `kind` already set, since the stored theme lookup takes it.
            theme = WidgetConfig.INSTANCE.theme(this, widgetId, kind)
            selection = WidgetConfig.INSTANCE.selection(this, widgetId)

            // buildUi assigns `preview`, which refreshPreview uses straight after.
            setContentView(buildUi())
            refreshPreview()
        } catch (t: Throwable) {
            Log.e("SampleWidgets", "Widget configuration failed", t)
            finish()
        }
    }

    /** Live preview: render the same RemoteViews the real widget uses, at its default size. */
    private fun refreshPreview() {
        // Clears the last render so repeated taps do not stack previews.
        preview.removeAllViews()
        // Default sizes are in dp and are converted to pixels when the view is added.
        val w = kind.defaultW; val h = kind.defaultH
        try {
            val views = HomeWidgets.safeBuild(this, data, kind, theme, night,
                w, h, widgetId, selection)
            // Inflates the RemoteViews into real views, with `preview` as the parent.
            val v = views.apply(this, preview)
            preview.addView(v, FrameLayout.LayoutParams(dp(w), dp(h)))
        } catch (t: Throwable) {
            Log.e("SampleWidgets", "Widget preview failed", t)
            // If rendering fails, the exception text is shown in place of the widget.
            preview.addView(label(t.toString(), 12f, 0xFFFFFFFF.toInt()))
        }
    }

    private fun buildUi(): View {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(page)
            // Layout direction follows the data, so swatch rows, choice rows and start-aligned
            // labels mirror for right-to-left text.
            layoutDirection = if (data.rtl) View.LAYOUT_DIRECTION_RTL
                              else View.LAYOUT_DIRECTION_LTR
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(24))
        }
        scroll.addView(root)

        root.addView(label(data.s(R.string.w_cfg_title), 22f, fg, bold = true))
        root.addView(label("${data.s(kind.label)} — ${data.s(kind.description)}", 13f, sub)
            .apply { setPadding(0, dp(4), 0, dp(16)) })

        // Live preview on a soft gradient well.
        val well = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF6A7BD8.toInt(), 0xFF9F6FD6.toInt(), 0xFFE58FA7.toInt())).apply {
                cornerRadius = dp(22).toFloat()
            }
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        // Assigned here and reused by every later refreshPreview.
        preview = FrameLayout(this)
        well.addView(preview, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        root.addView(well, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Theme swatches.
        root.addView(section(data.s(R.string.w_cfg_theme)))
        themes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(themes)
        // Runs after `themes` is assigned, because it fills that container.
        buildThemes()

        // Choice selector (only for kinds that have one).
        kind.select?.let { sel ->
            root.addView(section(data.s(sel.label)))
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(card, 16)
                setPadding(dp(6), dp(6), dp(6), dp(6))
            }
            // Kept so that buildChoices can rebuild the list after each tap.
            choicesBox = box
            root.addView(box)
            buildChoices(sel)
        }

        // Save.
        root.addView(label(data.s(R.string.w_cfg_save), 15f,
            if (night) 0xFF0E1240.toInt() else 0xFFFFFFFF.toInt(), bold = true).apply {
            gravity = Gravity.CENTER
            // A translucent white ripple is drawn over an accent-filled pill.
            background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rounded(accent, 26), null)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            setOnClickListener { save() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) })

        return scroll
    }

    private fun buildThemes() {
        themes.removeAllViews()
        // DYNAMIC is offered only on Android 12 (API level S) and later.
        val list = WidgetTheme.entries
            .filter { it != WidgetTheme.DYNAMIC || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }
        // Rows of four equally wide cells; the last row is padded with empty cells.
        for (start in list.indices step 4) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // For example, with 7 themes the rows start at 0 and 4. In the second row, index 7
            // gives null from getOrNull, so an empty cell keeps the widths even.
            for (i in start until start + 4) {
                val t = list.getOrNull(i)
                val cell = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(4), dp(4), dp(4), dp(8))
                }
                if (t != null) {
                    // Swatch = the theme's own background, themed text "Aa".
                    val swatch = View(this).apply {
                        background = getDrawable(t.background)
                    }
                    cell.addView(FrameLayout(this).apply {
                        // The fill is transparent (0). The selected theme gets a 3dp accent border
                        // and the others a 1dp grey one.
                        background = rounded(0, 20,
                            stroke = if (theme == t) 3 else 1,
                            strokeColor = if (theme == t) accent else 0x33888888)
                        setPadding(dp(4), dp(4), dp(4), dp(4))
                        addView(swatch, FrameLayout.LayoutParams(dp(52), dp(44)))
                        addView(label("Aa", 13f, t.palette(this@WidgetConfigActivity, night).text, bold = true),
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                    })
                    cell.addView(label(data.s(t.label), 11f,
                        if (theme == t) accent else sub, bold = theme == t).apply {
                        gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0)
                    })
                    // The whole grid is rebuilt so the highlight moves to the tapped theme, then
                    // the preview redraws.
                    cell.setOnClickListener { theme = t; buildThemes(); refreshPreview() }
                }
                // Zero width with weight 1 splits each row into four equal columns.
                row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            themes.addView(row)
        }
    }

    private fun buildChoices(sel: WidgetSelect) {
        val box = choicesBox ?: return
        box.removeAllViews()
        val items = choices(sel)
        if (items.isEmpty()) {
            box.addView(label(data.s(R.string.w_cfg_no_choices), 13f, sub)
                .apply { setPadding(dp(12), dp(12), dp(12), dp(12)) })
            return
        }
        // Example: for LIST, a stored id that no longer appears falls back to "today". The
        // fallback is written to the field, so Save stores it.
        if (selection == null || items.none { it.first == selection }) {
            selection = items.first().first
        }
        items.forEach { (id, title) ->
            val on = id == selection
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(12), dp(12), dp(12))
                // Keeps the accent's RGB and replaces its alpha with 0x1F, about 12% opacity,
                // giving a faint highlight.
                background = if (on) rounded((accent and 0x00FFFFFF) or 0x1F000000, 12) else null
                setOnClickListener { selection = id; buildChoices(sel); refreshPreview() }
                addView(View(this@WidgetConfigActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // The selected row shows a filled dot. The other rows show a 2dp ring.
                        if (on) setColor(accent) else setStroke(dp(2), sub)
                    }
                }, LinearLayout.LayoutParams(dp(18), dp(18)))
                addView(label(title, 14f, fg, bold = on).apply { setPadding(dp(12), 0, dp(12), 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
    }

    /** Config choices from the widget data's `choices` payload. */
    private fun choices(sel: WidgetSelect): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        // LIST always starts with these five fixed ids, before any entries from the data.
        if (sel == WidgetSelect.LIST) {
            out += "today" to data.s(R.string.w_today_label)
            out += "upcoming" to data.s(R.string.w_list_upcoming)
            out += "inbox" to data.s(R.string.w_inbox_label)
            out += "overdue" to data.s(R.string.w_overdue_label)
            out += "someday" to data.s(R.string.w_list_someday)
        }
        // Entries come from `choices` in the data's JSON, under the array named by the selector's
        // choicesKey.
        val ch = data.x.optJSONObject("choices")
        val arr = ch?.optJSONArray(sel.choicesKey)
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries with no id are skipped.
            val id = o.optString("id"); if (id.isEmpty()) continue
            val t = o.optString("title")
            // This local `sub` hides the colour property of the same name inside this loop.
            val sub = o.optString("sub")
            // Example: title "A" with sub "B" becomes "A · B". An empty sub leaves just the title.
            out += id to (if (sub.isNotEmpty()) "$t · $sub" else t)
        }
        if (sel == WidgetSelect.LIST) {
            // LIST also appends the `types` entries after the other items.
            val types = ch?.optJSONArray("types")
            if (types != null) for (i in 0 until types.length()) {
                val o = types.optJSONObject(i) ?: continue
                val id = o.optString("id"); if (id.isEmpty()) continue
                out += id to o.optString("title")
            }
        }
        return out
    }

    private fun save() {
        // Saving comes before updateAll so that the redraw reads the new settings.
        WidgetConfig.INSTANCE.save(this, widgetId, theme, selection)
        HomeWidgets.updateAll(this)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    override fun onDestroy() {
        // Every widget is redrawn on close for any valid id, whether or not Save was pressed.
        // Errors from the redraw are swallowed.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            runCatching { HomeWidgets.updateAll(applicationContext) }
        }
        super.onDestroy()
    }

    // ── tiny view helpers ────────────────────────────────────────────────

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * On API 26 and later the bundled Vazirmatn font is loaded, and a failure returns null. Below
     * 26 the system default or default bold is used.
     */
    private fun font(bold: Boolean): Typeface? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            resources.getFont(if (bold) R.font.vazirmatn_bold else R.font.vazirmatn_regular)
        } catch (e: Exception) {
            null
        }
    } else if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

    private fun label(text: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = sp
            setTextColor(color)
            typeface = font(bold)
            // Aligns to the view's start, so it follows the layout direction set in buildUi.
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

    private fun section(text: String) = label(text, 14f, fg, bold = true)
        .apply { setPadding(dp(4), dp(22), 0, dp(10)) }

    private fun rounded(color: Int, r: Int, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(r).toFloat()
            // A border is drawn only for a positive stroke, so calls such as rounded(card, 16) get
            // a plain fill.
            if (stroke > 0) setStroke(dp(stroke), strokeColor)
        }
}
