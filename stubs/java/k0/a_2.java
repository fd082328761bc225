// Stand-in for Play Games' Achievement (not the real library): id, state (0 unlocked) and the time
// of the last change in ms.
package k0;

public class a_2 {
    private final String id;
    private final int state;
    private final long lastUpdated;

    public a_2(String id, int state, long lastUpdated) {
        this.id = id;
        this.state = state;
        this.lastUpdated = lastUpdated;
    }

    public String w() {
        return id;
    }

    public int u() {
        return state;
    }

    public long s0() {
        return lastUpdated;
    }
}
