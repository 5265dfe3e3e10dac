/* Stand-in for a piece of the audio-recorder library bundled into the app: the stream a writer may write to instead of a file. */
package unnamed;

public interface DataSource {
}
