package com.quavorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.b_2;

import engine.NativeCalls;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as the program does and answers its sign-in screen as a person would. */
final class SignInTestSupport {
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The request code of the screen the activity asked for, or -1. */
    static int asked(MainActivity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        return asked == null ? -1 : asked.requestCode;
    }

    /** Answers the sign-in screen through MainActivity.onActivityResult; a null email chooses none. */
    static void answer(MainActivity activity, int resultCode, String email) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = email == null ? new Intent() : new Intent().putExtra(b_2.EXTRA_ACCOUNT, email);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
    }

    static MainActivity signedIn(String email) {
        MainActivity activity = start().get();
        answer(activity, android.app.Activity.RESULT_OK, email);
        return activity;
    }

    static int syncs() {
        return NativeCalls.named("nativeCallbackOnFinishUserProfileSync").size();
    }
}
