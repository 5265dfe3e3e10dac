/* Stand-in for a piece of an image library bundled into the app: the base image decoder. */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

/** Decodes in the image's own config with a pooled scratch array, rotated as asked; null when the bytes are no image. */
public class BitmapDecoderBase {
    public final ArrayPool arrayPool;

    public BitmapDecoderBase(ArrayPool arrayPool) {
        this.arrayPool = arrayPool;
    }

    public Bitmap decodeBitmap(ByteBuffer dataBuffer, DecodeOptions options) {
        // A duplicate, so the caller's buffer keeps its position.
        ByteBuffer data = dataBuffer.duplicate();
        int n = data.remaining();
        byte[] bytes = arrayPool.get(n);
        Bitmap bitmap;
        try {
            data.get(bytes, 0, n);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, n);
        } finally {
            arrayPool.put(bytes);
        }
        if (bitmap == null || options.rotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(options.rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }
}
