/*
 * Builds the settings for one audio encoder from an integer variant fixed at construction. Variant
 * 0 gives FLAC and any other value gives Opus for the MIME type, the MediaFormat and the container
 * writer. Only variant 1 gets its own sample-rate table and a fixed channel config; every other
 * variant uses the base class's channel config. The MediaFormat snaps the requested sample rate to
 * the variant's table.
 */
package unnamed;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;

public final class AudioCodec extends EncoderBase {
    public final int variant;
    public final int[] sampleRates;

    @Override
    public ChannelConfig getChannelConfig(AudioConfig audioConfig) {
        switch (variant) {
            case 1:
                // The returned pair depends only on whether the device runs below API 29 (Q); the
                // AudioConfig argument is ignored for this variant.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return new ChannelConfig(2, 3);
                } else {
                    return new ChannelConfig(11, 7);
                }
            default:
                return super.getChannelConfig(audioConfig);
        }
    }

    @Override
    public final ContainerWriter createWriter(MediaFormat mediaFormat, String path, DataSource dataSource) throws IOException, IllegalAccessException {
        switch (this.variant) {
            case 0:
                // FLAC output goes to a file, so a null path gives null instead of a writer.
                if (path == null) {
                    Logger.log("Path not provided. Stream is not supported.");
                    return null;
                }
                FlacWriter writer = new FlacWriter(path);
                writer.length = -1L;
                return writer;
            default:
                // The API check comes before the path check, so devices below API 29 throw even
                // when no path is given.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw new IllegalAccessException("Opus requires min API version: 29");
                }
                if (path == null) {
                    Logger.log("Path not provided. Stream is not supported.");
                    return null;
                }
                // Opus output is muxed by the platform MediaMuxer into an Ogg container at the
                // given path.
                return new MuxerWriter(MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, path, false);
        }
    }

    @Override
    public final MediaFormat createMediaFormat(AudioConfig audioConfig) {
        switch (this.variant) {
            case 0:
                // The requested rate is passed through FormatTables.nearest with this variant's
                // rate table.
                MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/flac", FormatTables.nearest(this.sampleRates, audioConfig.sampleRate), audioConfig.channelCount);
                // FLAC is lossless, so no target bitrate is set; level 8 asks the encoder for its
                // strongest compression.
                mediaFormat.setInteger("bitrate", 0);
                mediaFormat.setInteger("flac-compression-level", 8);
                return mediaFormat;
            default:
                MediaFormat mediaFormat2 = MediaFormat.createAudioFormat("audio/opus", FormatTables.nearest(this.sampleRates, audioConfig.sampleRate), audioConfig.channelCount);
                // Unlike FLAC, Opus takes its target bitrate straight from the AudioConfig.
                mediaFormat2.setInteger("bitrate", audioConfig.bitRate);
                return mediaFormat2;
        }
    }

    @Override
    public final String getMimeType() {
        switch (this.variant) {
            case 0:
                return "audio/flac";
            default:
                return "audio/opus";
        }
    }

    public AudioCodec(int variant) {
        super(0);
        this.variant = variant;
        switch (variant) {
            case 1: {
                // These are the sample rates the Opus standard supports natively.
                this.sampleRates = new int[]{8000, 12000, 16000, 24000, 48000};
                break;
            }
            default: {
                this.sampleRates = new int[]{8000, 11025, 22050, 44100, 48000};
            }
        }
    }
}
