// Stand-in for the measurement SDK's process-wide client (not the real library): created once,
// with measurement enabled as the options' dataCollectionDefaultEnabled says (true when absent).
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

public class c1_2 {
    private static c1_2 instance;

    private final z0.a_2 measurement;

    private c1_2(boolean enabled) {
        measurement = new z0.a_2(enabled);
    }

    public static synchronized c1_2 f(Context context, String origin, String eventName, String appId, Bundle options) {
        if (instance == null) {
            instance = new c1_2(options == null || options.getBoolean("dataCollectionDefaultEnabled", true));
        }
        return instance;
    }

    public z0.a_2 v() {
        return measurement;
    }
}
