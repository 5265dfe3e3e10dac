package ir.seltalix.app.ongoing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import ir.seltalix.app.R;

import java.util.HashMap;

/**
 * The day number drawn into a small bitmap, used as the small icon of the date notification.
 */
public final class DayIcon {
    private static final String TAG = "SeltalixDayIcon";

    public static final DayIcon INSTANCE = new DayIcon();

    // Bitmaps by key, cleared once more than eight are held.
    private static final HashMap<String, Bitmap> cache = new HashMap<>();

    private DayIcon() {
    }

    /**
     * The day number cut out of a white rounded square. Null when the text is empty, longer than
     * three characters, or rendering fails.
     */
    public Icon small(Context context, String text) {
        // The "s|" prefix keeps small-icon bitmaps apart from any other entries in the shared
        // cache. The key uses the untrimmed text, so "5" and " 5" are cached separately.
        Bitmap bitmap = bitmap(context, "s|" + text, 24f, text, true);
        return bitmap != null ? Icon.createWithBitmap(bitmap) : null;
    }

    /**
     * Synchronized because the static cache is a plain HashMap shared by every caller.
     */
    private synchronized Bitmap bitmap(
            Context context, String key, float dp, String text, boolean onBrand
    ) {
        String label = text.trim();
        if (label.isEmpty() || label.length() > 3) {
            return null;
        }
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            // Size is in pixels: 24dp at density 2.0 gives 48px. Anything below 24px is raised to
            // 24.
            int size = (int) (dp * context.getResources().getDisplayMetrics().density);
            if (size < 24) {
                size = 24;
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // On the brand square the shape is inset 6% per side, for example 2.88px at 48px.
            float inset = onBrand ? 0.06f * size : 0f;
            RectF rect = new RectF(inset, inset, size - inset, size - inset);
            float radius = 0.28f * rect.width();
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(onBrand ? Color.WHITE : context.getColor(R.color.brand_primary));
            canvas.drawRoundRect(rect, radius, radius, fill);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(font(context));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            if (onBrand) {
                // CLEAR punches the glyphs out of the white square, leaving transparent text
                // rather than white on white.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            // Two or three characters start at 62% of the height, one character at 70%. If the
            // text is wider than 80% of the width, the size is scaled down by wanted/measured.
            // Example: 40px wanted and 50px measured gives 0.8 times the size.
            paint.setTextSize(rect.height() * (label.length() >= 2 ? 0.62f : 0.70f));
            float wanted = rect.width() * 0.80f;
            float measured = paint.measureText(label);
            if (measured > wanted) {
                paint.setTextSize(wanted / measured * paint.getTextSize());
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so this centres the ascent-to-descent box on the square's
            // middle.
            float baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(label, rect.centerX(), baseline, paint);

            // The cache is cleared before the ninth key is added, so at most nine bitmaps are
            // held.
            if (cache.size() > 8) {
                cache.clear();
            }
            cache.put(key, bitmap);
            return bitmap;
        } catch (Throwable error) {
            // A broken status bar icon has to fall back to the resource icon, but a
            // systematic failure must not be invisible.
            Log.w(TAG, "day icon failed", error);
            return null;
        }
    }

    private Typeface font(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Typeface loaded;
            try {
                loaded = context.getResources().getFont(R.font.vazirmatn_bold);
            } catch (Exception ignored) {
                // Fall back to the system bold face.
                loaded = Typeface.DEFAULT_BOLD;
            }
            return loaded;
        }
        return Typeface.DEFAULT_BOLD;
    }
}
