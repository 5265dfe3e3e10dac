/*
 * Describes a mono audio track whose MIME type, sample rate, bitrate table and channel mask are
 * fixed at construction. It builds a one-channel MediaFormat with a bitrate taken from that table,
 * reports a matching one-channel config, and writes output only to a file through a 3GPP
 * MediaMuxer.
 */
package unnamed;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

public final class AmrTrackFormat extends EncoderBase
{
    public final String mimeType;
    public final int sampleRate;
    public final int[] bitrates;
    public final int channelMask;

    public AmrTrackFormat(
            String mimeType,
            int sampleRate,
            int[] bitrates,
            int channelMask
    )
    {
        super(0);
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.bitrates = bitrates;
        this.channelMask = channelMask;
    }

    @Override
    public final ChannelConfig getChannelConfig(AudioConfig audioConfig)
    {
        // The getClass call throws NullPointerException on a null config; otherwise the config is
        // ignored, so the result is always one channel with this.channelMask.
        audioConfig.getClass();
        return new ChannelConfig(1, this.channelMask);
    }

    @Override
    public final ContainerWriter createWriter(
            MediaFormat mediaFormat,
            String filePath,
            DataSource dataSource
    ) throws IllegalAccessException {
        // The API check comes before the path check, so below API 26 even a valid path throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalAccessException("AMR requires min API version: 26");
        }
        // Only file output is supported: a null path logs and returns null, so callers must handle
        // a null writer.
        if (filePath != null) {
            return new MuxerWriter(MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP, filePath, false);
        }
        Logger.log("Path not provided. Stream is not supported.");
        return null;
    }

    @Override
    public final MediaFormat createMediaFormat(AudioConfig audioConfig)
    {
        // The channel count of 1 matches the single channel that getChannelConfig reports.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(this.mimeType, this.sampleRate, 1);
        // The bitrates table's entry nearest the config's requested bitrate.
        int bitrate = FormatTables.nearest(this.bitrates, audioConfig.bitRate);
        mediaFormat.setInteger("bitrate", bitrate);
        return mediaFormat;
    }

    @Override
    public final String getMimeType() {
        return this.mimeType;
    }
}
