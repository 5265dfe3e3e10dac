/*
 * Reads the button drawable and tint attributes for a compound button, and reapplies a stored tint
 * to its button drawable. loadFromAttributes resolves the styled attributes, takes the button
 * drawable from index 1 or else index 0, and sets the tint list and mode directly on the button.
 * applyButtonTint is separate: it copies the helper's tintList and tintMode fields onto the
 * mutated current drawable, but only when the matching has-flags are set. createPayload is a
 * standalone static helper that builds a map holding an enabled flag and raw bytes.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import java.util.HashMap;

public final class CompoundButtonTintHelper {
    public CompoundButton button;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasButtonTintList;
    public boolean hasButtonTintMode;
    public boolean pending;

    public CompoundButtonTintHelper(CompoundButton compoundButton) {
        this.tintList = null;
        this.tintMode = null;
        this.hasButtonTintList = false;
        this.hasButtonTintMode = false;
        this.button = compoundButton;
    }

    public CompoundButtonTintHelper() {}

    /**
     * Returns a raw HashMap in which enabled is always Boolean.TRUE and data holds the given array
     * reference.
     */
    public static HashMap createPayload(byte[] data) {
        HashMap hashMap = new HashMap();
        hashMap.put("enabled", Boolean.TRUE);
        hashMap.put("data", data);
        return hashMap;
    }

    public void applyButtonTint() {
        CompoundButton compoundButton = this.button;
        Drawable buttonDrawable = compoundButton.getButtonDrawable();
        // Nothing happens when there is no drawable or when neither flag is set, so an untinted
        // drawable is never mutated.
        if (buttonDrawable != null && (this.hasButtonTintList || this.hasButtonTintMode)) {
            // mutate() keeps the tint from reaching other drawables loaded from the same resource,
            // which can share constant state.
            Drawable mutated = buttonDrawable.mutate();
            if (this.hasButtonTintList) {
                mutated.setTintList(this.tintList);
            }
            if (this.hasButtonTintMode) {
                mutated.setTintMode(this.tintMode);
            }
            // A stateful drawable gets the button's current drawable state, so it shows the right
            // checked or pressed look at once rather than after the next state change.
            if (mutated.isStateful()) {
                mutated.setState(compoundButton.getDrawableState());
            }
            compoundButton.setButtonDrawable(mutated);
        }
    }

    public void loadFromAttributes(AttributeSet attributeSet, int defStyleAttr) {
        CompoundButton compoundButton = this.button;
        Context context = compoundButton.getContext();
        int[] attrs = StyleableAttrs.COMPOUND_BUTTON;
        TintedAttributes attributes = TintedAttributes.obtain(context, attributeSet, attrs, defStyleAttr);
        TypedArray typedArray = attributes.array;
        ViewAttributes.saveAttributeData(compoundButton, compoundButton.getContext(), attrs, attributeSet, attributes.array, defStyleAttr);
        try {
            // The labelled block lets a successful load from index 1 skip the index-0 fallback. A
            // zero id or a NotFoundException at index 1 falls through to index 0.
            buttonSet: {
                if (typedArray.hasValue(1)) {
                    int resourceId = typedArray.getResourceId(1, 0);
                    if (resourceId != 0) {
                        try {
                            compoundButton.setButtonDrawable(DrawableResources.getDrawable(compoundButton.getContext(), resourceId));
                            break buttonSet;
                        } catch (Resources.NotFoundException ignored) {
                            // Fall back to the attribute at index 0.
                        }
                    }
                }
                if (typedArray.hasValue(0)) {
                    int resourceId = typedArray.getResourceId(0, 0);
                    if (resourceId != 0) {
                        compoundButton.setButtonDrawable(DrawableResources.getDrawable(compoundButton.getContext(), resourceId));
                    }
                }
            }
            if (typedArray.hasValue(2)) {
                compoundButton.setButtonTintList(attributes.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                // getInt falls back to -1 when no int can be read, and parseTintMode gets null as
                // its default mode.
                compoundButton.setButtonTintMode(TintModes.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // The finally block recycles the attributes even when a drawable lookup throws.
            attributes.recycle();
        }
    }
}
