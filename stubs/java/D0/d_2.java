// Stand-in for Play services' OnSuccessListener (not the real library).
package D0;

public interface d_2<T> {
    void a(T result);
}
