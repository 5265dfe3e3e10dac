/* Stand-in for a piece of the Kotlin standard library bundled into the app: the map builder behind buildMap (its members are internal to kotlin-stdlib, out of Java's reach). */
package unnamed;

import java.util.ArrayList;
import java.util.Objects;

/** Entries kept in insertion order, key and value at the same index; read-only once built. */
public final class BuilderMap {
    public final ArrayList<Object> keys = new ArrayList<>();
    public final ArrayList<Object> values = new ArrayList<>();
    /** The number of entries. */
    public int length;
    public boolean readOnly;

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** The index of the first entry holding the value; -1 when none does. */
    public int indexOfValue(Object value) {
        for (int i = 0; i < length; i++) {
            if (Objects.equals(values.get(i), value)) return i;
        }
        return -1;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public void removeAt(int index) {
        checkMutable();
        keys.remove(index);
        values.remove(index);
        length--;
    }

    public void clear() {
        checkMutable();
        keys.clear();
        values.clear();
        length = 0;
    }
}
