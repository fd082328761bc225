// Stand-in for the measurement SDK's instance (not the real library): measurement on or off.
package z0;

public class a_2 {
    private volatile boolean enabled;

    public a_2(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMeasurementEnabled() {
        return enabled;
    }
}
