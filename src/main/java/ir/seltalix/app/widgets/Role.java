/*
 * Eight fixed roles in declaration order; getEntries returns one list, built once at class load
 * from values(), on every call.
 */
package ir.seltalix.app.widgets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The colour roles a widget can reference.
 */
public enum Role {
    TEXT,
    SUB,
    ACCENT,
    ON_ACCENT,
    SURFACE,
    TRACK,
    GOOD,
    BAD,
    ;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
