/*
 * Keeps each widget's theme and item selection in one private SharedPreferences file, under keys
 * made from the widget id plus a suffix, for example 42.theme and 42.sel for widget 42. Readers
 * supply defaults when a key is missing, and delete removes both keys of each id together.
 */
package ir.seltalix.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-widget choices: the theme and the selected item, keyed by widget id.
 */
public final class WidgetConfig {
    /**
     * The preferences file name; changing it would leave every stored choice unreachable.
     */
    private static final String PREFS = "seltalix_widget_config";

    public static final WidgetConfig INSTANCE = new WidgetConfig();

    private WidgetConfig() {
        // Namespace holder.
    }

    private SharedPreferences prefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String selection(final Context context, final int appWidgetId) {
        final String stored = prefs(context).getString(appWidgetId + ".sel", null);
        // An empty stored string reads back as null, which matches saveSelection and save writing
        // a null selection as an empty string.
        return stored == null || stored.isEmpty() ? null : stored;
    }

    public void saveSelection(final Context context, final int appWidgetId, final String selection) {
        prefs(context).edit().putString(appWidgetId + ".sel", selection == null ? "" : selection).apply();
    }

    public WidgetTheme theme(final Context context, final int appWidgetId, final WidgetKind kind) {
        final String stored = prefs(context).getString(appWidgetId + ".theme", null);
        // With no stored theme the kind's own default applies; a stored key is resolved through
        // WidgetTheme.of.
        return stored == null ? kind.getDefaultTheme() : WidgetTheme.Companion.of(stored);
    }

    public void save(final Context context, final int appWidgetId, final WidgetTheme theme, final String selection) {
        prefs(context).edit()
                .putString(appWidgetId + ".theme", theme.getKey())
                .putString(appWidgetId + ".sel", selection == null ? "" : selection)
                .apply();
    }

    /**
     * Clears the stored choices of deleted widgets.
     */
    public void delete(final Context context, final int[] appWidgetIds) {
        final SharedPreferences.Editor editor = prefs(context).edit();
        for (final int id : appWidgetIds) {
            editor.remove(id + ".theme");
            editor.remove(id + ".sel");
        }
        // Every removal for all given ids is committed in this single apply call, which writes
        // asynchronously.
        editor.apply();
    }
}
