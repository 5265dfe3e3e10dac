/* Stand-in for a piece of the AndroidX core library bundled into the app: a consumer of values. */
package unnamed;

public interface ValueConsumer {
    void accept(Object value);
}
