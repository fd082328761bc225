// Stand-in for Play services' GoogleSignInClient (not the real library). The sign-in screen is
// Play services' own; its answer is a result Intent naming the chosen account in EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;

import D0.e_2;

public class b_2 {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.ACCOUNT";

    private static int nextSilentFailure = 0;

    private final SignInStore store;
    private final GoogleSignInOptions options;

    b_2(SignInStore store, GoogleSignInOptions options) {
        this.store = store;
        this.options = options;
    }

    // For tests: the next silent sign-in fails with this status.
    public static synchronized void failNextSilentSignIn(int status) {
        nextSilentFailure = status;
    }

    private static synchronized int takeSilentFailure() {
        int status = nextSilentFailure;
        nextSilentFailure = 0;
        return status;
    }

    // Silent sign-in succeeds with the account that granted access; without one, status 4.
    public e_2<GoogleSignInAccount> B() {
        int failure = takeSilentFailure();
        String granted = store.granted();
        if (failure != 0 || granted == null) {
            return new e_2<>(null, new ApiException(failure != 0 ? failure : 4));
        }
        store.signIn(granted);
        return new e_2<>(store.signedIn(), null);
    }

    public e_2<Void> A() {
        store.signOut();
        return new e_2<>(null, null);
    }

    public Intent y() {
        store.requestScopes(options.scopes);
        return new Intent(ACTION_SIGN_IN);
    }

    public e_2<Void> z() {
        store.revoke();
        return new e_2<>(null, null);
    }
}
