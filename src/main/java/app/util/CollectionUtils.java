package app.util;

import android.util.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collection-related utilities.
 */
public final class CollectionUtils {

    /**
     * Returns an immutable singleton list.
     */
    @Deprecated
    public static<T> List<T> immutableSingletonList(T t) {
        return Collections.singletonList(t);
    }

    /**
     * Returns an immutable list containing {@code elements} in order.
     *
     * @param elements the elements that the list should contain, in order
     */
    @Deprecated
    public static<T> List<T> immutableList(T... elements) {
        // Zero and one element use the shared empty and singleton lists. Longer inputs wrap the
        // caller's array, so later writes to that array show through the returned list.
        switch (elements.length) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(elements[0]);
            default:
                return Collections.unmodifiableList(Arrays.asList(elements));
        }
    }

    /**
     * Returns an immutable set with 3 elements.
     *
     * @param e1 The first element to be added to set.
     * @param e2 The second element to be added to set.
     * @param e3 The third element to be added to set.
     */
    @Deprecated
    public static <T> Set<T> immutableSetOf(T e1, T e2, T e3) {
        // Duplicate arguments collapse here, so the returned set can hold fewer than three
        // elements.
        Set<T> set = newSetWithCapacity(3, false /* concurrent */);
        set.add(e1);
        set.add(e2);
        set.add(e3);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Creates a new modifiable set with the given initial capacity: an array
     * based set up to a threshold of 256 (128 when the flag is set), otherwise
     * a HashSet.
     */
    private static Set newSetWithCapacity(int capacity, boolean concurrent) {
        // The flag halves the threshold. A capacity of 3, as used by immutableSetOf, is below both
        // thresholds and always takes the first branch.
        final int threshold = (concurrent ? 128 : 256);
        if (capacity <= threshold) {
            return new ArraySet(capacity);
        } else {
            // Above the threshold, the flag also picks the HashSet load factor: 0.75 when set, 1.0
            // otherwise.
            final float loadFactor = (concurrent ? 0.75f : 1.0f);
            return new HashSet(capacity, loadFactor);
        }
    }
}
