package ir.seltalix.app.widgets;

import android.content.Context;

import java.util.List;
import java.util.Map;

import unnamed.WidgetsHost;

/**
 * Exposes the widget catalogue and pin requests from {@link HomeWidgets}.
 */
public final class AppHomeWidgetsHost implements WidgetsHost {
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final AppHomeWidgetsHost INSTANCE = new AppHomeWidgetsHost();

    private AppHomeWidgetsHost() {
    }

    @Override
    public List<Map<String, Object>> catalogue(final Context context, final String lang) {
        return HomeWidgets.INSTANCE.catalogue(context, lang);
    }

    @Override
    public boolean requestPin(final Context context, final String key) {
        // A key that maps to no WidgetKind is refused with false and never reaches
        // HomeWidgets.
        final WidgetKind kind = WidgetKind.Companion.of(key);
        if (kind == null) return false;
        return HomeWidgets.INSTANCE.requestPin(context, kind);
    }
}
