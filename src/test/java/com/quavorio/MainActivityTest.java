/*
 * Starts MainActivity once and checks what start-up wires together: the Google flavor manager with
 * its achievements, cloud and IAP parts, its default language answers, the AppsFlyer calls and the
 * routing of activity results.
 */
package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

import engine.NativeCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void clear() {
        NativeCalls.clear();
    }

    @Test
    public void startBuildsTheFlavorManagerAndRoutesResults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlavorManager flavor = activity.getFlavorManager();
        assertTrue(flavor instanceof GoogleFlavorManager);
        assertTrue(flavor.getAchievements() instanceof GoogleAchievements);
        assertTrue(flavor.getCloudDevice() instanceof GoogleCloudDevice);
        assertTrue(flavor.getIAPDevice() instanceof GoogleIAPDevice);
        // No language override is set, so the BCP 47 tag is empty.
        assertEquals("", flavor.getBCP47LanguageTag());
        assertFalse(flavor.hasLanguageOverride());
        // This flavor does not handle permission results and returns false for them.
        assertFalse(flavor.onRequestPermissionsResult(1, new String[0], new int[0]));

        List<String> attribution = AppsFlyerLib.getInstance().getRecorded();
        assertTrue(attribution.contains("init YOUR_APPSFLYER_DEV_KEY"));
        // AppsFlyer has collection of the Android ID switched off just before it is started; those
        // are the last two recorded calls, in that order.
        assertEquals("start", attribution.get(attribution.size() - 1));
        assertEquals("setCollectAndroidID false", attribution.get(attribution.size() - 2));

        // Auto sign-in answered once; the sign-in request code reaches sign-in, which answers again.
        assertTrue(flavor.onActivityResult(GoogleSignInHandler.SIGN_IN_REQUEST_ID, Activity.RESULT_CANCELED, null));
        assertEquals(2, NativeCalls.named("nativeCallbackOnFinishUserProfileSync").size());
        // A request code the flavor does not know is not consumed, so the call returns false.
        assertFalse(flavor.onActivityResult(1234, Activity.RESULT_OK, null));
        assertNotNull(new WifiDevice(activity).getWifiManager());
    }
}
