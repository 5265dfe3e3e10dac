/* Stand-in for a piece of the audio-recorder library bundled into the app: its log. */
package unnamed;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void log(String message) {
        Log.w("Recorder", message);
    }
}
