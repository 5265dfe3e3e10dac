/* Stand-in for a piece of a library bundled into the app: a flag set once. */
package unnamed;

public final class Flag {
    public boolean done;
}
