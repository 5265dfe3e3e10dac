package unnamed;

import android.content.Context;

import java.util.List;
import java.util.Map;

/** The app's widget catalogue and pin requests, as the home-widgets plugin reaches them. */
public interface WidgetsHost {
    /** Every widget kind with its labels in the language {@code lang}. */
    List<Map<String, Object>> catalogue(Context context, String lang);

    /** Asks the launcher to place a widget of the kind {@code kind}. */
    boolean requestPin(Context context, String kind);
}
