/*
 * Decodes a Bitmap from a ByteBuffer, then applies options.transform through BitmapTransforms.
 * Variant 0 first tries the base decoder. If that returns null, it copies the remaining bytes,
 * decodes them with BitmapFactory as ARGB_8888, and rotates the result by options.rotation itself.
 * Any other variant uses the base decoder's result as it is.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class RotatingBitmapDecoder extends BitmapDecoderBase {
    public RotatingBitmapDecoder(ArrayPool arrayPool, int variant) {
        super(arrayPool);
        this.variant = variant;
    }

    @Override
    public final Bitmap decodeBitmap(ByteBuffer dataBuffer, DecodeOptions options) {
        switch (this.variant) {
            case 0:
                Bitmap bitmap = super.decodeBitmap(dataBuffer, options);
                if (bitmap != null) {
                    return bitmap;
                }
                // Fall back to BitmapFactory, applying the rotation ourselves
                int n = dataBuffer.remaining();
                // The copy takes every byte from the current position to the limit, and rewind
                // then sets the position back to zero.
                byte[] bytes = new byte[n];
                dataBuffer.get(bytes);
                ((Buffer) dataBuffer).rewind();
                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, n, factoryOptions);
                // Undecodable data gives null here too, and null is returned.
                if (options.rotation != 0 && decoded != null) {
                    Matrix matrix = new Matrix();
                    // Rotating a 640x480 bitmap by 90 degrees gives a 480x640 one; the true flag
                    // filters the pixels while rotating.
                    matrix.postRotate(options.rotation);
                    Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    // The rotated bitmap is a separate object, so the unrotated one is recycled to
                    // free its pixels at once.
                    decoded.recycle();
                    return BitmapTransforms.apply(rotated, options.transform);
                }
                return BitmapTransforms.apply(decoded, options.transform);
            default:
                return BitmapTransforms.apply(super.decodeBitmap(dataBuffer, options), options.transform);
        }
    }

    public final int variant;
}
