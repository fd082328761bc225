// Stand-in for Play services' OnCompleteListener (not the real library).
package D0;

public interface b_2<T> {
    void a(e_2<T> task);
}
