/*
 * FlavorManager implementation that creates one sign-in handler and shares it with the cloud and
 * achievements objects, next to an IAP object. It forwards sign-in and activity lifecycle calls to
 * these objects. The constructor also sets up and starts the AppsFlyer SDK with advertising
 * identifiers, network data, IMEI and Android ID collection turned off, and with a conversion
 * listener whose callbacks are all empty. Language queries and the three show or hide UI methods
 * return fixed values or do nothing.
 */
package com.quavorio;

import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class GoogleFlavorManager implements FlavorManager {

    private static final String TAG = "GoogleFlavorManager";

    private MainActivity m_activity;
    /**
     * Each member object is created once in the constructor and never reassigned, so lifecycle
     * forwarding always reaches the same instances.
     */
    private GoogleSignInHandler m_login = null;
    private GoogleCloudDevice m_cloudDevice = null;
    private GoogleAchievements m_achievements = null;
    private GoogleIAPDevice m_iapDevice = null;

    public GoogleFlavorManager(MainActivity _activity) {
        m_activity = _activity;

        // Created first because the cloud and achievements objects take it and share its sign-in
        // state.
        m_login = new GoogleSignInHandler(_activity);
        m_cloudDevice = new GoogleCloudDevice(_activity, m_login);
        m_achievements = new GoogleAchievements(_activity, m_login);
        m_iapDevice = new GoogleIAPDevice(_activity);

        // Every callback is empty, so attribution results arrive but are not used.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // do nothing
            }


            @Override
            public void onConversionDataFail(String errorMessage) {
                // do nothing
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // do nothing
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                // do nothing
            }
        };

        // The four collection settings are applied before init and applied again before start;
        // both calls receive the Application rather than the activity.
        AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
        AppsFlyerLib.getInstance().setDisableNetworkData(true);
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, _activity.getApplication());

        AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
        AppsFlyerLib.getInstance().setDisableNetworkData(true);
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().start(_activity.getApplication());
    }

    @Override
    public Object getAchievements() { return m_achievements; }
    @Override
    public Object getCloudDevice() { return m_cloudDevice; }
    @Override
    public Object getIAPDevice() { return m_iapDevice; }

    @Override
    public String getBCP47LanguageTag() {
        // Together with hasLanguageOverride returning false, this empty tag means the flavor
        // supplies no language of its own.
        return "";
    }

    @Override
    public String getUserName() {
        return m_login.getAccountId();
    }

    @Override
    public boolean hasLanguageOverride() {
        return false;
    }

    @Override
    public boolean isSignedIn() {
        return m_login.isSignedIn();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // The IAP object gets the first chance. Only results it does not claim reach the sign-in
        // handler, whose answer is returned unchanged.
        if (m_iapDevice.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }

        return m_login.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        m_login.onCreate();
        // Cloud sessions are saved before the IAP object is destroyed.
        m_cloudDevice.saveSessions();
        m_iapDevice.destroy();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are always reported as not handled.
        return false;
    }

    @Override
    public void onPause() {
        m_login.onPause();
    }

    @Override
    public void onResume() {
        m_login.onResume();
        // Every resume also invalidates the IAP inventory, besides forwarding to the sign-in
        // handler.
        m_iapDevice.invalidateInventory();
    }

    @Override
    public void onStop() {
        m_login.onStop();
    }

    @Override
    public void onStart() {
        m_login.onStart();
        // onStart calls the IAP object's onResume, while onResume above calls invalidateInventory
        // instead.
        m_iapDevice.onResume();
    }

    @Override
    public void signIn() {
        m_login.requestUserSignin();
    }

    @Override
    public void signOut() {
        m_login.signOut();
    }

    @Override
    public void showNetflixButton() { }

    @Override
    public void hideNetflixButton() { }

    @Override
    public void showNetflixAccessUI() { }
}
