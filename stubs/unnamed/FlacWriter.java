/* Stand-in for a piece of the audio-recorder library bundled into the app: the FLAC container writer. */
package unnamed;

public final class FlacWriter implements ContainerWriter {
    public final String path;
    /** Bytes of audio written so far; -1 while unknown. */
    public long length;

    public FlacWriter(String path) {
        this.path = path;
    }
}
