/* Stand-in for a piece of a library bundled into the app: a tracer that writes to the standard streams. */
package unnamed;

public final class Tracer {
    private Tracer() {}

    /** Pushes out what was written. */
    public static void flush() {
        System.out.flush();
        System.err.flush();
    }
}
