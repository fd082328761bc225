// Stand-in for Play services' GoogleSignIn entry points (not the real library).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;

import D0.e_2;

public final class a_2 {
    public static b_2 a(Activity activity, GoogleSignInOptions options) {
        return new b_2(SignInStore.of(activity), options);
    }

    public static GoogleSignInAccount c(Context context) {
        return SignInStore.of(context).signedIn();
    }

    // The sign-in screen answers with the account the person chose, or with none (status 12501).
    public static e_2<GoogleSignInAccount> d(Intent data) {
        String email = data == null ? null : data.getStringExtra(b_2.EXTRA_ACCOUNT);
        SignInStore store = SignInStore.current();
        if (email == null || store == null) {
            return new e_2<>(null, new ApiException(12501));
        }
        store.grant(email);
        return new e_2<>(store.signedIn(), null);
    }
}
