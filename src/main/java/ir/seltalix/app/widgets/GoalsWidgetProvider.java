/*
 * Inherits all handling; WidgetKind.ofProvider looks up its kind by this class's name.
 */
package ir.seltalix.app.widgets;

public final class GoalsWidgetProvider extends SeltalixWidgetProvider {
}
