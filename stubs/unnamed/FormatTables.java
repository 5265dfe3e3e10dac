/* Stand-in for a piece of the audio-recorder library bundled into the app: picks values from a format's tables. */
package unnamed;

public final class FormatTables {
    private FormatTables() {}

    /** The table's value closest to the requested one (the lower on a tie). */
    public static int nearest(int[] values, int requested) {
        int best = values[0];
        for (int value : values) {
            if (Math.abs(value - requested) < Math.abs(best - requested)) best = value;
        }
        return best;
    }
}
