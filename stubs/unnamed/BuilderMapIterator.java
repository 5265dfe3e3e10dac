/* Stand-in for a piece of the Kotlin standard library bundled into the app: an iterator over a map builder's entries. */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Kind 2 gives the values, any other kind the keys; remove() takes the entry out of the map. */
public final class BuilderMapIterator implements Iterator<Object> {
    public final BuilderMap map;
    public final int kind;
    public int index;
    /** The index of the entry last returned; -1 when there is none to remove. */
    public int lastIndex = -1;

    public BuilderMapIterator(BuilderMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.length;
    }

    @Override
    public Object next() {
        if (index >= map.length) throw new NoSuchElementException();
        lastIndex = index++;
        return kind == 2 ? map.values.get(lastIndex) : map.keys.get(lastIndex);
    }

    @Override
    public void remove() {
        if (lastIndex < 0) throw new IllegalStateException("Call next() before removing an element.");
        map.removeAt(lastIndex);
        index = lastIndex;
        lastIndex = -1;
    }
}
