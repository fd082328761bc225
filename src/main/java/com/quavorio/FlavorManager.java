/*
 * Contract for a build flavor that exposes achievements, cloud and IAP objects, sign-in calls and
 * activity lifecycle forwarding. Getters return plain Object, so callers cast to the concrete
 * types. The boolean result methods let a caller learn whether the flavor consumed a result.
 */
package com.quavorio;

import android.content.Intent;

public interface FlavorManager {

    public Object getAchievements();
    public Object getCloudDevice();
    public Object getIAPDevice();
    public String getUserName();
    public String getBCP47LanguageTag();
    public boolean hasLanguageOverride();

    public boolean isSignedIn();
    public void signIn();
    public void signOut();

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
    public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
    public void onPause();
    public void onResume();
    public void onStop();
    public void onStart();
    public void onDestroy();

    public void showNetflixButton();
    public void hideNetflixButton();
    public void showNetflixAccessUI();
}
