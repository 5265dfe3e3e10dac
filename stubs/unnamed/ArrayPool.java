/* Stand-in for a piece of an image library bundled into the app: a pool of scratch byte arrays, reused across decodes. */
package unnamed;

import java.util.ArrayList;

public final class ArrayPool {
    public final ArrayList<byte[]> free = new ArrayList<>();

    /** A free array of at least the size, or a new one. */
    public synchronized byte[] get(int size) {
        for (int i = 0; i < free.size(); i++) {
            if (free.get(i).length >= size) return free.remove(i);
        }
        return new byte[size];
    }

    public synchronized void put(byte[] array) {
        free.add(array);
    }
}
