/*
 * Thirteen fixed groups, each pairing a lowercase text key with a string resource id; getEntries
 * exposes them in the declaration order shown here.
 */
package ir.seltalix.app.widgets;

import ir.seltalix.app.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The groups the picker files widgets under, each with a key and a label resource.
 */
public enum WidgetCategory {
    PLANNING("planning", R.string.w_cat_planning),
    CALENDAR("calendar", R.string.w_cat_calendar),
    HABITS("habits", R.string.w_cat_habits),
    FOCUS("focus", R.string.w_cat_focus),
    NOTES("notes", R.string.w_cat_notes),
    HEALTH("health", R.string.w_cat_health),
    STUDY("study", R.string.w_cat_study),
    WORK("work", R.string.w_cat_work),
    TEACHING("teaching", R.string.w_cat_teaching),
    FINANCE("finance", R.string.w_cat_finance),
    WORSHIP("worship", R.string.w_cat_worship),
    FAMILY("family", R.string.w_cat_family),
    NEWS("news", R.string.w_cat_news),
    ;
    /**
     * Built once from values() and shared by every getEntries call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }

    /**
     * The stable text form of a group, distinct from the constant name; for example WORSHIP
     * carries the key worship.
     */
    private final String key;

    /**
     * A string resource id that must be resolved through a Context, not display text itself.
     */
    private final int label;

    WidgetCategory(final String key, final int label) {
        this.key = key;
        this.label = label;
    }

    public final String getKey() {
        return key;
    }

    public final int getLabel() {
        return label;
    }
}
