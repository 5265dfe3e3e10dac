/* Stand-in for a piece of the AndroidX AppCompat library bundled into the app: loading drawables by resource id. */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableResources {
    private DrawableResources() {}

    /** The drawable of the context's theme; throws Resources.NotFoundException for an unknown id. */
    public static Drawable getDrawable(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }
}
