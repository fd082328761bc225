// Stand-in for the Drive API client's file list (not the real library): the listed items.
package W0;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private final List<b_2> items;

    public c_2(List<b_2> items) {
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    public List<b_2> u() {
        return items;
    }
}
