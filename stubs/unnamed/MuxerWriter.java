/* Stand-in for a piece of the audio-recorder library bundled into the app: the container writer over the platform muxer. */
package unnamed;

public final class MuxerWriter implements ContainerWriter {
    /** The MediaMuxer output format (MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP or MUXER_OUTPUT_OGG). */
    public final int outputFormat;
    public final String path;
    /** True when the output is a stream rather than the file. */
    public final boolean stream;

    public MuxerWriter(int outputFormat, String path, boolean stream) {
        this.outputFormat = outputFormat;
        this.path = path;
        this.stream = stream;
    }
}
