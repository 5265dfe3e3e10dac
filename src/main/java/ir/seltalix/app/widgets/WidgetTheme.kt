/*
 * Defines the widget color themes and chooses a Palette for each theme in day or night mode. Each
 * entry carries a background drawable, a label and up to two palettes, and palette prefers the
 * night palette when night is asked and one exists. On API 31 and later, DYNAMIC instead reads
 * color resources through resolved, under a configuration forced into the requested mode. For live
 * themes, resource gives a color resource id for each Role.
 */
package ir.seltalix.app.widgets

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import ir.seltalix.app.R

/**
 * The default light and dark widget palettes.
 */
val LIGHT_P = Palette(
    0xFF14151C.toInt(), 0xFF6B6F80.toInt(), 0xFF2F45F5.toInt(), 0xFFFFFFFF.toInt(), 0xFFF1F2F8.toInt(), 0xFFE4E6F0.toInt(), 0xFF16A34A.toInt(), 0xFFE5484D.toInt())
/**
 * Night palette for AUTO and DYNAMIC, and the day palette of DARK.
 */
val DARK_P = Palette(
    0xFFF3F4F8.toInt(), 0xFF9DA1B4.toInt(), 0xFF8D9BFF.toInt(), 0xFF0E1240.toInt(), 0xFF262833.toInt(), 0xFF343748.toInt(), 0xFF4ADE80.toInt(), 0xFFFF6B6B.toInt())

/**
 * Widget color themes. Each theme has a background drawable, a label,
 * a day palette and an optional night palette.
 */
enum class WidgetTheme(
    val key: String,
    /** Background drawable — see wbg_*.xml */
    val background: Int,
    val label: Int,
    private val dayPalette: Palette?,
    private val nightPalette: Palette?,
    val live: Boolean = false,
    val vivid: Boolean = false,
) {
    // AUTO and DYNAMIC are the only live entries; both use LIGHT_P by day and DARK_P by night
    // unless resources take over.
    AUTO("auto", R.drawable.wbg_auto, R.string.w_theme_auto,
        LIGHT_P, DARK_P, live = true, vivid = false),
    LIGHT("light", R.drawable.wbg_light, R.string.w_theme_light,
        LIGHT_P, null, live = false, vivid = false),
    DARK("dark", R.drawable.wbg_dark, R.string.w_theme_dark,
        DARK_P, null, live = false, vivid = false),
    MIDNIGHT("midnight", R.drawable.wbg_midnight, R.string.w_theme_midnight,
        Palette(-1, -6050853, -8530948, -16052176, 486539263,
            738197503, -10556716, -154449),
        null, live = false, vivid = false),
    BRAND("brand", R.drawable.wbg_brand, R.string.w_theme_brand,
        Palette(-1, -2433537, -1, -13418256, 654311423,
            956301311, -1, -12074),
        null, live = false, vivid = true),
    GLASS("glass", R.drawable.wbg_glass, R.string.w_theme_glass,
        Palette(-1, -2959904, -4931329, -15592406, 570425343,
            822083583, -7934036, -219739),
        null, live = false, vivid = false),
    DYNAMIC("dynamic", R.drawable.wbg_dynamic, R.string.w_theme_dynamic,
        LIGHT_P, DARK_P,
        live = true, vivid = false),
    SUNSET("sunset", R.drawable.wbg_sunset, R.string.w_theme_sunset,
        Palette(-1, -6436, -1, -1095058, 738197503,
            1040187391, -1, -7727816),
        null, live = false, vivid = true),
    FOREST("forest", R.drawable.wbg_forest, R.string.w_theme_forest,
        Palette(-1, -2820122, -1, -15830190, 654311423,
            956301311, -1, -10538),
        null, live = false, vivid = true),
    OCEAN("ocean", R.drawable.wbg_ocean, R.string.w_theme_ocean,
        Palette(-1, -2233345, -1, -14853418, 654311423,
            956301311, -1, -10538),
        null, live = false, vivid = true),
    MONO("mono", R.drawable.wbg_mono, R.string.w_theme_mono,
        Palette(-15592942, -9014162, -15592942, -1,
            -1381917, -2303020, -15592942, -4971752),
        null, live = false, vivid = false);

    /** Live themes take their colors from resources on API 31+. */
    val usesResources: Boolean get() = live && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** Palette for the given mode. DYNAMIC on API 31+ reads the
     *  system dynamic colors; otherwise the night palette if there is
     *  one, else the day palette. */
    fun palette(context: Context, night: Boolean): Palette {
        // Below API 31, DYNAMIC falls through to the fixed palettes and behaves like AUTO.
        if (this == DYNAMIC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return resolved(context, night, usesDynamicColors = true)
        }
        // Example: LIGHT with night true has no night palette, so LIGHT_P is returned, while AUTO
        // with night true gets DARK_P. Every entry has a day palette, so the final fallback is not
        // reached by them.
        return (if (night) nightPalette else null) ?: dayPalette ?: LIGHT_P
    }

    /** Role → color resource id for live themes, else 0. */
    fun resource(role: Role): Int =
        if (!usesResources) 0 else when (this) {
        // Only DYNAMIC and AUTO pass the usesResources check, so this branch and the next give
        // every nonzero result; any other role maps to 0.
        DYNAMIC -> when (role) {
            Role.TEXT     -> R.color.w_dyn_text
            Role.SUB      -> R.color.w_dyn_sub
            Role.ACCENT   -> R.color.w_dyn_accent
            Role.ON_ACCENT -> R.color.w_dyn_on_accent
            Role.SURFACE  -> R.color.w_dyn_surface
            Role.TRACK    -> R.color.w_dyn_track
            else -> 0
        }
        else -> when (role) {
            // Reached only by AUTO, the other live theme.
            Role.TEXT     -> R.color.w_auto_text
            Role.SUB      -> R.color.w_auto_sub
            Role.ACCENT   -> R.color.w_auto_accent
            Role.ON_ACCENT -> R.color.w_auto_on_accent
            Role.SURFACE  -> R.color.w_auto_surface
            Role.TRACK    -> R.color.w_auto_track
            else -> 0
        }
    }

    companion object {
        val DEFAULT: WidgetTheme = AUTO

        /**
         * Exact, case-sensitive key match; a null or unknown key yields AUTO.
         */
        fun of(key: String?): WidgetTheme = entries.find { it.key == key } ?: DEFAULT

        /** Whether the context's configuration is in night mode. */
        fun isNight(context: Context): Boolean =
            (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        private fun resolved(context: Context, night: Boolean, usesDynamicColors: Boolean): Palette {
            // Read the colors under a configuration in the requested mode
            val env = if (isNight(context) == night) context else {
                // Copies the configuration so the context's own configuration is left untouched.
                val cfg = Configuration(context.resources.configuration)
                // Clears the night bits and sets them to the requested mode; for example, a
                // night-mode context asked for day gets UI_MODE_NIGHT_NO, so color lookups resolve
                // the non-night resource values.
                cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
                // The derived context serves only the color lookups below; when the mode already
                // matches, the original context is used as is.
                context.createConfigurationContext(cfg)
            }
            val fixed = if (night) DARK_P else LIGHT_P
            if (!usesDynamicColors) return fixed
            // Positional copy replaces the first six values with the dynamic colors, so the last
            // two still come from DARK_P or LIGHT_P.
            return fixed.copy(
                env.getColor(R.color.w_dyn_text),
                env.getColor(R.color.w_dyn_sub),
                env.getColor(R.color.w_dyn_accent),
                env.getColor(R.color.w_dyn_on_accent),
                env.getColor(R.color.w_dyn_surface),
                env.getColor(R.color.w_dyn_track),
            )
        }
    }
}
