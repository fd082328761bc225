// Stand-in for Play services' Objects helper (not the real library).
package X;

public final class o_2 {
    public static boolean b(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
