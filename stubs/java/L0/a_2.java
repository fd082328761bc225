// Stand-in for the API client's request headers (not the real library): only If-Match is kept.
package L0;

public class a_2 {
    String ifMatch;

    public a_2 O(String etag) {
        this.ifMatch = etag;
        return this;
    }
}
