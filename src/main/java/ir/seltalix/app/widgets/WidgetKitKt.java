package ir.seltalix.app.widgets;

// The most rows a widget draws inline.
public final class WidgetKitKt {
    static final int INLINE_ROWS = 40;
}
