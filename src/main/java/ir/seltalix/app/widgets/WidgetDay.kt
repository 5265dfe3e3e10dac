/*
 * Holds one widget day's display strings and its off-day flag.
 */
package ir.seltalix.app.widgets

data class WidgetDay(
    val title: String,
    val weekday: String,
    val dayNumber: String,
    val monthYear: String,
    val others: String,
    val holiday: String,
    val isOff: Boolean,
)
