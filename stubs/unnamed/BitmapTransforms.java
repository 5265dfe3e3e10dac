/* Stand-in for a piece of an image library bundled into the app: applies a decode's transform. */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapTransforms {
    private BitmapTransforms() {}

    /** The bitmap drawn through the transform; the bitmap itself with no transform (or none decoded). */
    public static Bitmap apply(Bitmap bitmap, Matrix transform) {
        if (bitmap == null || transform == null || transform.isIdentity()) return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
    }
}
