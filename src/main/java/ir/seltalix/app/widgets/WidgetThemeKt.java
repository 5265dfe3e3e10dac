package ir.seltalix.app.widgets;

/**
 * The default light and dark widget palettes.
 */
public final class WidgetThemeKt {
    static final Palette LIGHT_P = new Palette(
            0xFF14151C, 0xFF6B6F80, 0xFF2F45F5, 0xFFFFFFFF, 0xFFF1F2F8, 0xFFE4E6F0, 0xFF16A34A, 0xFFE5484D);
    /**
     * Both palettes are positional, so their values must follow the same order.
     */
    static final Palette DARK_P = new Palette(
            0xFFF3F4F8, 0xFF9DA1B4, 0xFF8D9BFF, 0xFF0E1240, 0xFF262833, 0xFF343748, 0xFF4ADE80, 0xFFFF6B6B);
}
