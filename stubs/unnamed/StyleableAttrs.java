/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the attribute sets its widgets read. */
package unnamed;

public final class StyleableAttrs {
    private StyleableAttrs() {}

    /**
     * A compound button's attributes: the button, the compat button, the button tint and its
     * mode. The platform has no separate compat button attribute, so index 1 reads android:button
     * as well.
     */
    public static final int[] COMPOUND_BUTTON = {
            android.R.attr.button, android.R.attr.button, android.R.attr.buttonTint, android.R.attr.buttonTintMode
    };
}
