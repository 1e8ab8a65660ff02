package collection;

import java.util.Iterator;
import java.util.List;

/** Walks a list by index; remove() drops the element last returned. */
public final class IndexIterator implements Iterator {
    public final List items;
    public int index;

    public IndexIterator(List items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return index < items.size();
    }

    @Override
    public Object next() {
        return items.get(index++);
    }

    @Override
    public void remove() {
        items.remove(--index);
    }
}
