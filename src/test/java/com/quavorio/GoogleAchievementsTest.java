/*
 * Drives GoogleAchievements through MainActivity's flavor manager, using SignInTestSupport to
 * start the activity and sign in. An XML document maps numeric ids to androidIds; init parses it,
 * but the achievements only become available after a tick. The tests cover unlocking once progress
 * reaches its target and losing local unlocks on sign-out. They check that unlock state and server
 * time return on signing in again, and that entries without an androidId are skipped. Malformed
 * documents must leave achievements unavailable, and without a player nothing unlocks and the
 * screen does not open.
 */
package com.quavorio;

import static com.quavorio.SignInTestSupport.answer;
import static com.quavorio.SignInTestSupport.signedIn;
import static com.quavorio.SignInTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAchievementsTest {
    /**
     * Entry 3 has no androidId, which the second test uses to show that such entries are ignored.
     */
    private static final String XML = "<achievements>"
            + "<achievement id=\"1\" androidId=\"ach_one\"/>"
            + "<achievement id=\"2\" androidId=\"ach_two\"/>"
            + "<achievement id=\"3\"/>"
            + "<achievement id=\"4\" androidId=\"ach_four\"/>"
            + "</achievements>";

    private static GoogleAchievements achievements(Activity activity) {
        return (GoogleAchievements) ((MainActivity) activity).getFlavorManager().getAchievements();
    }

    /**
     * Walks the list the client calls return for this activity and gives the s0() value of the
     * entry with this androidId whose u() is 0. The tests treat that value as the server's unlock
     * time; 0 means no entry matched.
     */
    private static long serverUnlockTime(Activity activity, String androidId) {
        for (k0.a_2 ach : j0.e_2.a(activity, a_2.c(activity)).b(false).j().a()) {
            if (ach.w().equals(androidId) && ach.u() == 0) {
                return ach.s0();
            }
        }
        return 0;
    }

    @Test
    public void unlocksSyncFromTheServerAfterSignOutAndSignIn() {
        MainActivity activity = signedIn("unlocker@example.com");
        GoogleAchievements achievements = achievements(activity);
        achievements.init(XML);
        // Parsing alone does not make the achievements available; the first tick does.
        assertFalse(achievements.areAchievementsAvailable());
        achievements.tick(0.016f);
        assertTrue(achievements.areAchievementsAvailable());

        // Progress 4 of 5 leaves achievement 2 locked. Reaching 5 unlocks it and counts one
        // unlock.
        achievements.setAchievementProgress(2, 4.0f, 5);
        assertFalse(achievements.isUnlocked(2));
        achievements.setAchievementProgress(2, 5.0f, 5);
        assertTrue(achievements.isUnlocked(2));
        assertEquals(1, achievements.getNumUnlocked(2));
        long serverTime = serverUnlockTime(activity, "ach_two");
        assertNotEquals(0, serverTime);

        // After sign-out, the next tick clears the local unlock and its time and marks the set as
        // changed. Reading getHaveAchievementsChanged resets the flag, so the second read is
        // false.
        activity.getFlavorManager().signOut();
        achievements.tick(0.016f);
        assertFalse(achievements.isUnlocked(2));
        assertEquals(0, achievements.getUnlockTime(2));
        assertFalse(achievements.areAchievementsAvailable());
        assertTrue(achievements.getHaveAchievementsChanged());
        assertFalse(achievements.getHaveAchievementsChanged());

        // Signing in again as the same account restores the unlock with the server's exact time.
        // Achievement 1, never unlocked, stays locked.
        activity.getFlavorManager().signIn();
        answer(activity, Activity.RESULT_OK, "unlocker@example.com");
        achievements.tick(0.016f);
        assertTrue(achievements.areAchievementsAvailable());
        assertTrue(achievements.isUnlocked(2));
        assertEquals(serverTime, achievements.getUnlockTime(2));
        assertFalse(achievements.isUnlocked(1));
    }

    @Test
    public void entriesWithoutAndroidIdAreSkippedAndBadDocumentsLeaveAchievementsUnavailable() {
        MainActivity activity = signedIn("parser@example.com");
        GoogleAchievements good = achievements(activity);
        good.init(XML);
        // Id 3 has no androidId, so progress at its target records no unlock, time or count.
        good.setAchievementProgress(3, 1.0f, 1);
        assertFalse(good.isUnlocked(3));
        assertEquals(0, good.getUnlockTime(3));
        assertEquals(0, good.getNumUnlocked(3));

        // An unterminated document, a root element other than achievements, and a non-numeric id
        // each leave achievements unavailable even after a tick.
        for (String bad : new String[] {"<achievements><achievement id=\"1\"", "<achievement id=\"1\" androidId=\"a\"/>",
                "<achievements><achievement id=\"one\" androidId=\"a\"/></achievements>"}) {
            // Each case gets its own started handler and achievements object, so an earlier parse
            // cannot affect the next.
            GoogleSignInHandler player = new GoogleSignInHandler(activity);
            player.onStart();
            GoogleAchievements achievements = new GoogleAchievements(activity, player);
            achievements.init(bad);
            achievements.tick(0.016f);
            assertFalse(bad, achievements.areAchievementsAvailable());
        }
    }

    @Test
    public void withoutAPlayerNothingUnlocksOrShows() {
        // start() without signing in leaves no player, so even full progress does not unlock and
        // the screen is refused.
        MainActivity activity = start().get();
        GoogleAchievements achievements = achievements(activity);
        achievements.init(XML);
        achievements.setAchievementProgress(1, 5.0f, 5);
        assertFalse(achievements.isUnlocked(1));
        assertFalse(achievements.showAchievements());
    }

    @Test
    public void showAchievementsStartsTheScreenForASignedInPlayer() {
        MainActivity activity = signedIn("viewer@example.com");
        assertTrue(achievements(activity).showAchievements());
        // The achievements screen is started for a result with request code 9003.
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
