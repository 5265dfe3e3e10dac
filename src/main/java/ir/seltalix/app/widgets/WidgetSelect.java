package ir.seltalix.app.widgets;

import ir.seltalix.app.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The item choosers a widget can open, each with the key of its choices and a label resource.
 */
public enum WidgetSelect {
    LIST("lists", R.string.w_cfg_pick_list),
    HABIT("habits", R.string.w_cfg_pick_habit),
    NOTE("notes", R.string.w_cfg_pick_note),
    COUNTDOWN("countdowns", R.string.w_cfg_pick_event),
    ;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }

    private final String choicesKey;

    private final int label;

    /**
     * Keys are plural and separate from constant names, e.g. COUNTDOWN uses "countdowns".
     */
    WidgetSelect(final String choicesKey, final int label) {
        this.choicesKey = choicesKey;
        this.label = label;
    }

    public final String getChoicesKey() {
        return choicesKey;
    }

    public final int getLabel() {
        return label;
    }
}
