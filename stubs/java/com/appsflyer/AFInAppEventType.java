// Stand-in for AppsFlyer's in-app event names (not the real library).
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
