/* Stand-in for a piece of the audio-recorder library bundled into the app: the recording config the encoder formats read. */
package unnamed;

/** What a recording asks for: rate, channels, bitrate and the channel mask. */
public final class AudioConfig {
    public final int sampleRate;
    public final int channelCount;
    public final int bitRate;
    public final int channelMask;

    public AudioConfig(int sampleRate, int channelCount, int bitRate, int channelMask) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
        this.channelMask = channelMask;
    }
}
