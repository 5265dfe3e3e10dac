/*
 * Presents the values of a BuilderMap as a live collection. Reads, size, clear and removals go
 * straight to the map, while add and addAll are refused because a value cannot be added without a
 * key. Iteration uses a BuilderMapIterator in mode 2. remove, removeAll and retainAll call
 * checkMutable on the map before changing anything.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.markers.KMutableCollection;

public final class MapValues extends AbstractCollection implements Collection, KMutableCollection {
    public final BuilderMap backingMap;

    public MapValues(BuilderMap map) {
        this.backingMap = map;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean addAll(Collection collection) {
        // getClass() on the argument throws NullPointerException for a null collection before the
        // UnsupportedOperationException is reached.
        collection.getClass();
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final void clear() {
        this.backingMap.clear();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean contains(Object obj) {
        return this.backingMap.containsValue(obj);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean isEmpty() {
        return this.backingMap.isEmpty();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        this.backingMap.getClass();
        return new BuilderMapIterator(this.backingMap, 2);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean remove(Object obj) {
        this.backingMap.checkMutable();
        // Only the one entry at the index returned by indexOfValue is removed, so with values [a,
        // a] a single call leaves one a.
        int index = this.backingMap.indexOfValue(obj);
        if (index < 0) {
            return false;
        }
        this.backingMap.removeAt(index);
        return true;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean removeAll(Collection collection) {
        collection.getClass();
        this.backingMap.checkMutable();
        // The inherited removeAll removes elements through this collection's iterator, so each
        // removal also changes the backing map.
        return super.removeAll(collection);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean retainAll(Collection collection) {
        collection.getClass();
        this.backingMap.checkMutable();
        return super.retainAll(collection);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final int size() {
        return this.backingMap.length;
    }
}
