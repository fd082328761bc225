// Stand-in for the support library's ArraySet (not the real library): hands on to
// android.util.ArraySet, which is final and so is wrapped.
package e;

import android.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public class b_2<E> extends AbstractSet<E> {
    private final ArraySet<E> set;

    public b_2(int capacity) {
        set = new ArraySet<>(capacity);
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
