/* Stand-in for a piece of the audio-recorder library bundled into the app: the pair of values a format gives the recorder. */
package unnamed;

public final class ChannelConfig {
    public final int channelCount;
    public final int channelMask;

    public ChannelConfig(int channelCount, int channelMask) {
        this.channelCount = channelCount;
        this.channelMask = channelMask;
    }
}
