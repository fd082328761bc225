// Stand-in for Play services' Task (not the real library): a finished task holding a result or a
// failure. The stand-ins answer at once, so listeners run as soon as they are added.
package D0;

import android.app.Activity;

public class e_2<T> {
    private final T result;
    private final Exception failure;

    public e_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public boolean n() {
        return failure == null;
    }

    public T j() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return result;
    }

    public <X extends Throwable> T k(Class<X> type) throws X {
        if (type.isInstance(failure)) {
            throw type.cast(failure);
        }
        return j();
    }

    public e_2<T> b(b_2<T> listener) {
        listener.a(this);
        return this;
    }

    public e_2<T> c(Activity activity, b_2<T> listener) {
        return b(listener);
    }

    public e_2<T> g(d_2<? super T> listener) {
        if (n()) {
            listener.a(result);
        }
        return this;
    }
}
