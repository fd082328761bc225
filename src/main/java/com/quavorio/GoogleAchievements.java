/*
 * Keeps a local list of achievements read from XML and copies unlock state onto it from an
 * asynchronous j0.e_2 request after sign-in. Unlocks are set locally and then sent through j0.e_2.
 * init must run first to fill the list and set loaded. tick must then be called repeatedly: a
 * change to signed-in starts syncFromServer, which later sets synced, and a change to signed-out
 * resets every entry and sets changed. areAchievementsAvailable needs both loaded and synced.
 * Lookups by game ID use findAchievement, a linear scan.
 */
package com.quavorio;

import D0.e_2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import app.util.IoUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleAchievements {

    /**
     * Non-static inner class, so each entry holds a reference to its GoogleAchievements.
     */
    class Achievement {
        int id;                 // numeric achievement ID used by the game
        String androidId;       // Android Games API string ID
        boolean unlocked;       // true if achievement is unlocked for the current user
        long unlockTime;        // time at which achievement was unlocked

        Achievement(int inID, String inAndroidId) {
            id = inID;
            androidId = inAndroidId;
            unlocked = false;
            unlockTime = 0;
        }
    }

    private Activity activity = null;
    private GoogleSignInHandler signInManager = null;
    /**
     * The last sign-in state tick saw; it starts false, so a user already signed in at the first
     * tick still triggers a sync.
     */
    private boolean wasSignedIn = false;
    private boolean loaded = false;
    private boolean synced = false;
    private boolean changed = false;
    /**
     * Only init adds entries and nothing clears them, so a second init appends copies and
     * findAchievement then returns the first match.
     */
    private List<Achievement> achievements = new ArrayList<Achievement>();

    /**
     * Returns the first entry whose game ID matches, or null when none does.
     */
    private Achievement findAchievement (int id) {
        for (Achievement ach : achievements) {
            if (ach.id == id)
                return ach;
        }

        return null;
    }

    // Reset achievement info to the initial local state.
    private void resetProgress () {
        // Clearing synced makes areAchievementsAvailable false until a later sign-in sync
        // completes.
        synced = false;
        for (Achievement ach : achievements) {
            ach.unlocked = false;
            ach.unlockTime = 0;
        }
    }

    /**
     * Runs the request and returns at once; the callback copies unlock state and time onto local
     * entries whose androidId equals an item's w(). synced stays false until that callback
     * finishes.
     */
    private void syncFromServer() {
        j0.e_2.a(activity, signInManager.getSignedInAccount()).b(false).b(new D0.b_2<j0.b_2<k0.b_2>>() {
            @Override
            public void a(D0.e_2<j0.b_2<k0.b_2>> task) {
                try {
                    j0.b_2<k0.b_2> result = task.j();
                    // A null result or a null buffer still marks the sync as done, so availability
                    // is not held back.
                    if (result == null) {
                        Log.w("Achievements", "No achievement data to sync.");
                        synced = true;
                        return;
                    }

                    k0.b_2 buffer = result.a();
                    if (buffer == null) {
                        Log.w("Achievements", "No achievement data to sync.");
                        synced = true;
                        return;
                    }

                    // Each returned item is compared with every local entry, and every entry with
                    // a matching androidId is updated, not only the first.
                    for (k0.a_2 ach : buffer) {
                        String id = ach.w();
                        for (Achievement jbach : achievements) {
                            if (jbach.androidId.equals(id)) {
                                // An item counts as unlocked only when u() returns 0; local
                                // entries with no matching item keep their previous state.
                                jbach.unlocked = (ach.u() == 0);
                                jbach.unlockTime = ach.s0();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including one from task.j(), is only logged. Control falls
                    // through to set synced, and entries already updated keep their new values.
                    Log.w("Achievements", "No achievement data to sync: " + e.getMessage());
                }

                synced = true;
            }
        });
    }

    public GoogleAchievements(Activity act, GoogleSignInHandler signInHandler) {
        activity = act;
        signInManager = signInHandler;
    }

    public boolean areAchievementsAvailable() {
        return (loaded && synced);
    }

    /**
     * Read-and-clear: it returns true once after each sign-out reset, then false until the next
     * one.
     */
    public boolean getHaveAchievementsChanged() {
        boolean temp = changed;
        changed = false;
        return temp;
    }

    public int getNumUnlocked(int id) {
        int num = 0;
        // Counts every entry with unlocked set, across the whole list.
        for (Achievement ach : achievements) {
            if (ach.unlocked)
                num++;
        }
        return num;
    }

    public long getUnlockTime(int id) {
        Achievement ach = findAchievement(id);
        // An unknown ID is logged and yields 0, the same value as a known entry that is still
        // locked.
        if (ach == null) {
            Log.e("Achievements", "Achievement does not exist. ID: " + id);
        }
        else {
            return ach.unlockTime;
        }
        return 0;
    }

    // Initializes a set of achievements from XML (an asset file name or the XML text itself). Int IDs are the game's, string IDs are Android Games IDs.
    public void init(String xml) {
        InputStream inputStream = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A name ending in .xml or .XML is opened from the activity's assets as UTF-8. Any
            // other string is parsed as XML text, so a name ending in .Xml goes to the string
            // branch.
            if (xml.endsWith(".xml") || xml.endsWith(".XML")) {
                inputStream = activity.getAssets().open(xml);
                parser.setInput(inputStream, "UTF-8");
            }
            else
                parser.setInput(new StringReader(xml));
            parser.nextTag();

            // The root element must be achievements; otherwise require throws, the error is logged
            // and loaded stays false.
            parser.require(XmlPullParser.START_TAG, "", "achievements");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("achievement")) {
                    // A missing or non-numeric id makes parseInt throw. The general handler
                    // catches it, entries added earlier stay in the list, and loaded stays false.
                    int id = Integer.parseInt(parser.getAttributeValue("", "id"));
                    String androidId = parser.getAttributeValue("", "androidId");
                    // An achievement without androidId is skipped without any log.
                    if (androidId != null)
                        achievements.add(new Achievement(id, androidId));
                }
                // Moves to the element's END_TAG, which assumes achievement elements have no
                // content, so the loop's next() reaches the following sibling or the closing
                // achievements tag.
                parser.nextTag();
            }
            loaded = true;
        }
        catch (XmlPullParserException ex) {
            Log.e("Achievements", "Error parsing achievements xml! " + ex.getMessage());
        }
        catch (IOException ex) {
            Log.e("Achievements", "Error reading achievements xml file! " + ex.getMessage());
        }
        catch (Exception ex) {
            Log.e("Achievements", "Error reading achievements xml! " + ex.getMessage());
        }
        finally {
            // In the string branch inputStream is still null here.
            IoUtils.closeQuietly(inputStream);
        }
    }


    public boolean isUnlocked(int id) {
        Achievement ach = findAchievement(id);
        // An unknown ID is logged and reads as locked.
        if (ach == null) {
            Log.e("Achievements", "Achievement does not exist. ID: " + id);
        }
        else {
            return ach.unlocked;
        }
        return false;
    }

    public void setAchievementProgress(int id, float progress, int amountRequired) {
        // Acts only once progress reaches amountRequired. With 5 required, 4.0 returns early and
        // 5.0 continues; partial progress is never reported.
        if (progress < (float) amountRequired)
            return;

        Achievement ach = findAchievement(id);
        if (ach == null) {
            Log.e("Achievements", "Achievement does not exist. ID: " + id);
            return;
        }

        GoogleSignInAccount account = signInManager.getSignedInAccount();
        // Without an account, local state is left unchanged as well, so the unlock only happens if
        // this is called again after sign-in.
        if (account == null) {
            Log.e("Achievements", "User not signed in.");
            return;
        }

        // Local state is set before the j0.e_2 call and does not wait for its outcome; each
        // repeated call overwrites unlockTime.
        ach.unlockTime = System.currentTimeMillis();
        ach.unlocked = true;
        j0.e_2.a(activity, account).a(ach.androidId);
    }

    public boolean showAchievements () {
        if (!signInManager.isSignedIn()) {
            Log.e("Achievements", "showAchievements(): not signed-in!");
            return false;
        }

        // The activity is started from the task callback with request code 9003, so true only
        // means the request was issued.
        e_2<Intent> task = j0.e_2.a(activity, signInManager.getSignedInAccount()).d();
        task.g(new D0.d_2<Intent>() {
            @Override
            public void a(Intent intent) {
                activity.startActivityForResult(intent, 9003);
            }
        });

        return true;
    }

    public void tick (float dt) {
        boolean isSignedIn = signInManager.isSignedIn();

        // Acts only when the sign-in state differs from the previous call.
        if (wasSignedIn != isSignedIn) {
            wasSignedIn = isSignedIn;
            if (isSignedIn) {
                // Print out granted scopes (for debugging)
                if (signInManager.getSignedInAccount().x0().contains(j0.e_2.b)) {
                    Log.v("Achievements", "Games.SCOPE_GAMES_LITE granted");
                } else {
                    Log.i("Achievements", "Games.SCOPE_GAMES_LITE not granted");
                }
                if (signInManager.getSignedInAccount().x0().contains(j0.e_2.a)) {
                    Log.v("Achievements", "Games.SCOPE_GAMES granted");
                } else {
                    Log.i("Achievements", "Games.SCOPE_GAMES not granted");
                }

                // Called with the activity's content view each time sign-in is detected, just
                // before the sync starts.
                j0.e_2.b(activity,
                        signInManager.getSignedInAccount()).f(activity.findViewById(android.R.id.content));

                syncFromServer();
            }
            else {
                resetProgress();
                changed = true;
            }
        }
    }

}
