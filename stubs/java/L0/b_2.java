// Stand-in for the API client's base request (not the real library): fields selector, headers and execute.
package L0;

import java.io.IOException;

public abstract class b_2<T> {
    private final a_2 headers = new a_2();
    private String fields;

    public b_2<T> L(String fields) {
        this.fields = fields;
        return this;
    }

    public a_2 y() {
        return headers;
    }

    public abstract T r() throws IOException;

    protected String ifMatch() {
        return headers.ifMatch;
    }

    protected String fields() {
        return fields;
    }
}
