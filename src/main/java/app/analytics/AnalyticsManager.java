/*
 * Creates and holds one process-wide AnalyticsApi whose measurement object comes from
 * c1_2.f(...).v(). getInstance validates its arguments and builds the instance lazily, using
 * double-checked locking on the class. The constructor only stores the measurement and an empty
 * concurrent property map. When firebaseApp.t() is true, a listener is registered that later
 * pushes a boolean into that measurement, so the listener depends on instance already being
 * assigned.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.c1_2;
import com.google.firebase.e_2;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import l1.d_2;

/**
 * Wraps the measurement instance obtained from
 * {@link c1_2}
 */
public class AnalyticsManager implements AnalyticsApi {

    /**
     * volatile so the unlocked first null check sees a fully built instance published by another
     * thread.
     */
    private static volatile AnalyticsApi instance;
    private final z0.a_2 measurement;
    final Map<String, Object> properties;

    private AnalyticsManager(z0.a_2 measurement) {
        Objects.requireNonNull(measurement);
        this.measurement = measurement;
        properties = new ConcurrentHashMap<>();
    }

    public static AnalyticsApi getInstance(
            e_2 firebaseApp, Context context, d_2 subscriber) {
        Objects.requireNonNull(firebaseApp);
        Objects.requireNonNull(context);
        Objects.requireNonNull(subscriber);
        Objects.requireNonNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.t()) {
                        subscriber.a(
                                com.google.firebase.b_2.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = event.a().a;
                                    // The class lock makes a callback from another thread wait
                                    // until getInstance has assigned instance; requireNonNull
                                    // throws if instance is still null.
                                    synchronized (AnalyticsManager.class) {
                                        ((AnalyticsManager)
                                                Objects.requireNonNull(instance))
                                                .measurement.a(enabled);
                                    }
                                });
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", firebaseApp.s());
                    }
                    instance =
                            new AnalyticsManager(
                                    c1_2.f(context, null, null, null, bundle)
                                            .v());
                }
            }
        }

        return instance;
    }
}
