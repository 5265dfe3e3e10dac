/* Stand-in for a piece of an image library bundled into the app: how an image is to be decoded. */
package unnamed;

import android.graphics.Matrix;

public final class DecodeOptions {
    /** Degrees to rotate the decoded image by. */
    public final int rotation;
    /** Applied to the decoded image; null for none. */
    public final Matrix transform;

    public DecodeOptions(int rotation, Matrix transform) {
        this.rotation = rotation;
        this.transform = transform;
    }
}
