// Stand-in for Play services' Preconditions (not the real library).
package X;

public final class q_2 {
    public static <T> T l(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
