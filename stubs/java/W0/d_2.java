// Stand-in for the Drive API client's parent reference (not the real library): the id of a parent folder.
package W0;

public class d_2 {
    private String id;

    public d_2() {
    }

    public d_2 v(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }
}
