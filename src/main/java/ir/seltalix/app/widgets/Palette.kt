/*
 * Colour ints used when drawing the widgets.
 */
package ir.seltalix.app.widgets

data class Palette(
    val text: Int,
    val sub: Int,
    val accent: Int,
    val onAccent: Int,
    val surface: Int,
    val track: Int,
    val good: Int,
    val bad: Int,
)
