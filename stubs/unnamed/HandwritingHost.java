/* Stand-in for a piece of the Flutter embedding bundled into the app: the scribe channel that hands stylus requests to its helper. */
package unnamed;

public final class HandwritingHost {
    /** The helper that answers handwriting requests; set by the helper itself. */
    public StylusHandwritingHelper handwritingHelper;
}
