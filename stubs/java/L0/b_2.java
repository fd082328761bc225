// Stand-in for the API client's base request (not the real library): fields selector, headers and execute.
package L0;

import java.io.IOException;

public abstract class b_2<T, R extends b_2<T, R>> {
    private final a_2 headers = new a_2();

    // The fields selector; every field is returned, so it changes nothing.
    @SuppressWarnings("unchecked")
    public R L(String fields) {
        return (R) this;
    }

    public a_2 y() {
        return headers;
    }

    public abstract T r() throws IOException;

    protected String ifMatch() {
        return headers.ifMatch;
    }
}
