package unnamed;

import android.content.Intent;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.HashMap;

/**
 * The audio-encoder base that AudioCodec and AmrTrackFormat extend, and the app's process-wide
 * holder of the home-widgets host and the widget launch reader.
 */
public abstract class EncoderBase {

    /** What a format passes up when it is made (every format here passes 0). */
    public final int flags;

    public EncoderBase(int flags) {
        this.flags = flags;
    }

    /** The channel count and mask the recorder opens for this config; formats with fixed channels override it. */
    public ChannelConfig getChannelConfig(AudioConfig audioConfig) {
        return new ChannelConfig(audioConfig.channelCount, audioConfig.channelMask);
    }

    /** The container writer for an output file; null when the format cannot write there. */
    public abstract ContainerWriter createWriter(MediaFormat mediaFormat, String path, DataSource dataSource) throws IOException, IllegalAccessException;

    public abstract MediaFormat createMediaFormat(AudioConfig audioConfig);

    public abstract String getMimeType();

    /** Set by MainActivity when it configures its engine; read by HomeWidgetsPlugin. */
    public static WidgetsHost homeWidgetsHost;

    /**
     * The launch a widget, a geofence or an ongoing notification put on MainActivity's intent, as
     * the map handed to Dart; null when the intent carries none.
     */
    public static HashMap<String, Object> readLaunch(Intent intent) {
        if (intent == null) return null;
        String target = intent.getStringExtra("ir.seltalix.app.widgets.LAUNCH");
        if (target == null) return null;
        HashMap<String, Object> launch = new HashMap<>();
        launch.put("target", target);
        String route = intent.getStringExtra("ir.seltalix.app.widgets.ROUTE");
        if (route != null) launch.put("route", route);
        String itemId = intent.getStringExtra("ir.seltalix.app.widgets.ITEM_ID");
        if (itemId != null) launch.put("itemId", itemId);
        if (intent.hasExtra("ir.seltalix.app.widgets.OCCURRENCE")) {
            launch.put("occurrence", intent.getLongExtra("ir.seltalix.app.widgets.OCCURRENCE", 0L));
        }
        return launch;
    }
}
