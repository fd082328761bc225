/*
 * Linear membership checks over int and object arrays that accept null arrays.
 */
package app.util;

import java.util.Objects;

public final class ArrayUtils {

    /**
     * Returns whether {@code array} contains {@code value}.
     */
    public static boolean containsInt(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether {@code array} contains {@code value}.
     */
    public static <T> boolean containsObject(T[] array, T value) {
        // A null array counts as length 0, so the loop is skipped and false is returned;
        // Objects.equals also matches a null element with a null value.
        int size = array != null ? array.length : 0;
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[i], value)) {
                return true;
            }
        }
        return  false;
    }
}
