/* Stand-in for a piece of the audio-recorder library bundled into the app: the container writer a format creates. */
package unnamed;

/** A writer that puts a format's encoded audio into its container file. */
public interface ContainerWriter {
}
