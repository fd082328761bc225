/*
 * Checks the analytics singleton under Robolectric. getInstance rejects a null first or third
 * argument, and later calls return the first instance even with different arguments. The bus given
 * on that first call drives measurement: publishing a b_2 of true turns isMeasurementEnabled on,
 * and false turns it off.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.analytics.AnalyticsApi;
import app.analytics.AnalyticsManager;

import com.google.android.gms.internal.measurement.c1_2;
import com.google.firebase.b_2;
import com.google.firebase.e_2;

import l1.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    @Test
    public void dataCollectionChangesTurnMeasurementOnAndOff() {
        Context context = RuntimeEnvironment.getApplication();
        e_2 app = new e_2(e_2.DEFAULT_APP_NAME, false);
        EventBus bus = new EventBus();
        // Both null checks run before the first successful call, while no instance exists yet.
        assertThrows(NullPointerException.class, () -> AnalyticsManager.getInstance(null, context, bus));
        assertThrows(NullPointerException.class, () -> AnalyticsManager.getInstance(app, context, null));

        AnalyticsApi analytics = AnalyticsManager.getInstance(app, context, bus);
        z0.a_2 measurement = c1_2.f(context, null, null, null, null).v();
        // Measurement starts disabled, before any event has been published.
        assertFalse(measurement.isMeasurementEnabled());
        bus.publish(new l1.a_2<>(b_2.class, new b_2(true)));
        assertTrue(measurement.isMeasurementEnabled());
        bus.publish(new l1.a_2<>(b_2.class, new b_2(false)));
        assertFalse(measurement.isMeasurementEnabled());

        // A different app name, flag value and bus still give back the first instance.
        assertSame(analytics, AnalyticsManager.getInstance(new e_2("other", true), context, new EventBus()));
    }
}
