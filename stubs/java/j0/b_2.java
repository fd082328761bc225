// Stand-in for Play Games' AnnotatedData (not the real library): data loaded from the server.
package j0;

public class b_2<T> {
    private final T data;

    public b_2(T data) {
        this.data = data;
    }

    public T a() {
        return data;
    }
}
