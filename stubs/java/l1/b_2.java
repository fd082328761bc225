// Stand-in for Firebase's EventHandler (not the real library).
package l1;

public interface b_2<T> {
    void a(a_2<T> event);
}
