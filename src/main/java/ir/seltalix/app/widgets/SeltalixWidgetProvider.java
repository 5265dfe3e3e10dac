/*
 * Shared base of the widget providers: updates and disabling redraw all widgets, deletions drop
 * the stored per-widget choices, and a resize redraws just that widget when its kind is found.
 */
package ir.seltalix.app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Every home-screen widget the app ships, whichever kind it is. Updates go through {@link HomeWidgets}.
 */
public abstract class SeltalixWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(final Context context, final AppWidgetManager manager, final int[] appWidgetIds) {
        // The given ids are ignored; only the context reaches updateAll.
        HomeWidgets.INSTANCE.updateAll(context);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        WidgetConfig.INSTANCE.delete(context, appWidgetIds);
    }

    @Override
    public void onDisabled(final Context context) {
        HomeWidgets.INSTANCE.updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager manager,
                                          final int appWidgetId, final Bundle newOptions) {
        // The runtime subclass name is the lookup key, so a provider class that matches no kind
        // falls back to updateAll.
        final WidgetKind kind = WidgetKind.Companion.ofProvider(getClass().getName());
        if (kind == null) {
            HomeWidgets.INSTANCE.updateAll(context);
            return;
        }
        try {
            // A failure while loading data or drawing turns into a full redraw instead of escaping
            // the callback.
            HomeWidgets.INSTANCE.update(context, manager, appWidgetId, kind, WidgetData.Companion.load(context));
        } catch (Exception e) {
            HomeWidgets.INSTANCE.updateAll(context);
        }
    }
}
