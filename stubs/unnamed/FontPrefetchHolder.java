/* Stand-in for a piece of a library bundled into the app: the engine loader's warm-up of the default fonts. */
package unnamed;

import android.graphics.Typeface;

public final class FontPrefetchHolder {
    public final Host host;

    public FontPrefetchHolder(Host host) {
        this.host = host;
    }

    /** The loader whose font manager is warmed up. */
    public static final class Host {
        public final FontManager fontManager = new FontManager();
    }

    public static final class FontManager {
        /** The default typeface, once fetched. */
        public Typeface defaultTypeface;

        /** Loads the platform's default typeface ahead of the first text drawn. */
        public void prefetchDefaultFontManager() {
            defaultTypeface = Typeface.create((String) null, Typeface.NORMAL);
        }
    }
}
