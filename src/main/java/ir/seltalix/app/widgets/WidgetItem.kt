package ir.seltalix.app.widgets

/**
 * One row of a widget list.
 */
data class WidgetItem(
    val key: String,
    val itemId: String,
    val occurrence: Long?,
    val time: String,       // may be empty when the row has no time
    val title: String,
    val sub: String,
    val color: Int,
    val done: Boolean,
    val checkable: Boolean,
    val start: Long,
    val end: Long,
    val date: String,
)
