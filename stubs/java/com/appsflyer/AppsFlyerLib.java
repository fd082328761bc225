// Stand-in for the AppsFlyer attribution SDK (not the real library): sends nothing; it records
// each setting, init, start and logged event, in order, for the caller to read.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<String> recorded = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private synchronized void record(String call) {
        recorded.add(call);
    }

    public synchronized List<String> getRecorded() {
        return new ArrayList<>(recorded);
    }

    public void setDisableAdvertisingIdentifiers(boolean disabled) {
        record("setDisableAdvertisingIdentifiers " + disabled);
    }

    public void setDisableNetworkData(boolean disabled) {
        record("setDisableNetworkData " + disabled);
    }

    public void setCollectIMEI(boolean collect) {
        record("setCollectIMEI " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        record("setCollectAndroidID " + collect);
    }

    /**
     * Records only the dev key and ignores the conversion listener and context, so no conversion
     * callback ever comes, unlike the AppsFlyer SDK.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        record("init " + devKey);
        return this;
    }

    public void start(Context context) {
        record("start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("logEvent " + eventName + " " + new TreeMap<>(eventValues));
    }
}
