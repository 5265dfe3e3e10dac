/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: the styled attributes a widget reads its tint from. */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class TintedAttributes {
    public final Context context;
    public final TypedArray array;

    public TintedAttributes(Context context, TypedArray array) {
        this.context = context;
        this.array = array;
    }

    public static TintedAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new TintedAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    /** The colour list at the index: a colour resource is loaded through the context, a plain colour read as is. */
    public ColorStateList getColorStateList(int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = context.getColorStateList(resourceId);
                if (list != null) return list;
            }
        }
        return array.getColorStateList(index);
    }

    public void recycle() {
        array.recycle();
    }
}
