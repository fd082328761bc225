/*
 * Drives Google sign-in through whole MainActivity starts, answering the sign-in screen through
 * the SignInTestSupport helpers. It checks the flavor manager's signed-in state, its user name and
 * the stored autoSignIn flag. asked gives the request code of the screen the activity opened, or
 * -1 for none, and syncs counts nativeCallbackOnFinishUserProfileSync calls. Those calls are
 * recorded statically and cleared only before each test, so the counts add up over every activity
 * a test starts.
 */
package com.quavorio;

import static com.quavorio.SignInTestSupport.answer;
import static com.quavorio.SignInTestSupport.asked;
import static com.quavorio.SignInTestSupport.signedIn;
import static com.quavorio.SignInTestSupport.start;
import static com.quavorio.SignInTestSupport.syncs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.auth.api.signin.b_2;

import engine.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInHandlerTest {
    private static final String EMAIL = "player@example.com";

    @Before
    public void clear() {
        NativeCalls.clear();
    }

    private static boolean autoSignIn(Activity activity) {
        // A missing key reads as true, so auto sign-in counts as on until something writes false.
        return activity.getSharedPreferences("GoogleLogin", Context.MODE_PRIVATE).getBoolean("autoSignIn", true);
    }

    @Test
    public void firstStartAsksForTheScreenAndLaterStartsSignInByThemselves() {
        MainActivity first = start().get();
        // A first start with no account opens the sign-in screen under SIGN_IN_REQUEST_ID.
        assertEquals(GoogleSignInHandler.SIGN_IN_REQUEST_ID, asked(first));
        answer(first, Activity.RESULT_OK, EMAIL);
        assertTrue(first.getFlavorManager().isSignedIn());
        assertEquals(EMAIL, first.getFlavorManager().getUserName());
        // There are two syncs: one from the sign-in attempt made at start and one from this
        // answer.
        assertEquals(2, syncs());

        // Restart: the last signed-in account is taken at once.
        MainActivity second = start().get();
        assertEquals(EMAIL, second.getFlavorManager().getUserName());
        // The remembered account needs no screen, so nothing was asked for.
        assertEquals(-1, asked(second));

        // Signed out of Play services but access still granted: silent sign-in succeeds.
        a_2.a(second, GoogleSignInOptions.y).A();
        MainActivity third = start().get();
        assertTrue(third.getFlavorManager().isSignedIn());
        assertEquals(EMAIL, third.getFlavorManager().getUserName());
        assertEquals(-1, asked(third));
        // The second and third starts together made one more sync, giving a total of 3.
        assertEquals(3, syncs());
    }

    @Test
    public void silentStatus4OpensTheScreenOnlyOnceInTheHandlersLife() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Cancelling with no account leaves the player signed out after the screen has been shown
        // once.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getFlavorManager().isSignedIn());
        assertEquals(2, syncs());

        // Stopping and restarting the same activity does not open the screen a second time, but it
        // still makes one sync.
        controller.pause().stop().start();
        assertEquals(-1, asked(activity));
        assertEquals(3, syncs());
    }

    @Test
    public void silentStatus12502LeavesSignInFreeAndOtherStatusesOpenTheScreen() {
        // The failure is set before start, so the silent sign-in made during start fails with that
        // status.
        b_2.failNextSilentSignIn(12502);
        MainActivity inProgress = start().get();
        assertEquals(-1, asked(inProgress));
        // An explicit signIn still opens the screen after that status.
        inProgress.getFlavorManager().signIn();
        assertEquals(GoogleSignInHandler.SIGN_IN_REQUEST_ID, asked(inProgress));

        // Another status, 7 here, makes start open the screen.
        b_2.failNextSilentSignIn(7);
        assertEquals(GoogleSignInHandler.SIGN_IN_REQUEST_ID, asked(start().get()));
    }

    @Test
    public void failedCancelledAndResolveResults() {
        MainActivity activity = start().get();
        // RESULT_OK without an account is still a failure, and it still syncs.
        answer(activity, Activity.RESULT_OK, null);
        assertFalse(activity.getFlavorManager().isSignedIn());
        assertEquals(2, syncs());

        activity.getFlavorManager().signIn();
        answer(activity, Activity.RESULT_OK, EMAIL);
        // Cancelled with an account already there: still signed in.
        assertTrue(activity.getFlavorManager().onActivityResult(GoogleSignInHandler.SIGN_IN_REQUEST_ID, Activity.RESULT_CANCELED, null));
        assertTrue(activity.getFlavorManager().isSignedIn());
        assertEquals(4, syncs());

        // Request code 5000 is also reported as handled, but it changes nothing: the account stays
        // and no sync is made.
        assertTrue(activity.getFlavorManager().onActivityResult(5000, Activity.RESULT_OK, null));
        assertTrue(activity.getFlavorManager().isSignedIn());
        assertEquals(4, syncs());
    }

    @Test
    public void signOutEndsAutoSignInUntilTheNextRequest() {
        MainActivity activity = signedIn(EMAIL);
        // signOut clears the account and user name at once, stores autoSignIn as false and makes
        // one more sync, the third.
        activity.getFlavorManager().signOut();
        assertFalse(activity.getFlavorManager().isSignedIn());
        assertEquals("", activity.getFlavorManager().getUserName());
        assertFalse(autoSignIn(activity));
        assertEquals(3, syncs());

        MainActivity restarted = start().get();
        assertFalse(restarted.getFlavorManager().isSignedIn());
        // With autoSignIn false, a restart neither opens the screen nor syncs.
        assertEquals(-1, asked(restarted));
        assertEquals(3, syncs());

        // Asking to sign in turns autoSignIn back on and opens the screen.
        restarted.getFlavorManager().signIn();
        assertTrue(autoSignIn(restarted));
        assertEquals(GoogleSignInHandler.SIGN_IN_REQUEST_ID, asked(restarted));
    }

    @Test
    public void signOutDuringSignInRunsWhenTheSignInEnds() {
        MainActivity activity = start().get();
        // While the screen is still open, signOut does not act yet: the flag stays true.
        activity.getFlavorManager().signOut();
        assertTrue(autoSignIn(activity));

        // The successful answer ends in the waiting sign-out, so the email never becomes the user
        // name and the syncs stay at 2, the same as for a plain answer.
        answer(activity, Activity.RESULT_OK, EMAIL);
        assertFalse(activity.getFlavorManager().isSignedIn());
        assertEquals("", activity.getFlavorManager().getUserName());
        assertFalse(autoSignIn(activity));
        assertEquals(2, syncs());
    }
}
