// Stand-in for the Drive API client's about resource (not the real library): quota limit and bytes used.
package W0;

public class a_2 {
    private final Long quotaLimit;
    private final Long quotaUsed;

    public a_2(Long quotaLimit, Long quotaUsed) {
        this.quotaLimit = quotaLimit;
        this.quotaUsed = quotaUsed;
    }

    public Long u() {
        return quotaLimit;
    }

    public Long v() {
        return quotaUsed;
    }
}
