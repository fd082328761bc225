// Stand-in for Play services' sign-in storage (not the real library): kept in the app's
// SharedPreferences, the account that granted access and the account signed in, with the granted
// scopes. The signed-in account object stays the same until the signed-in account changes.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

final class SignInStore {
    private static SignInStore instance;

    private final Context context;
    private final SharedPreferences prefs;
    private GoogleSignInAccount account;

    private SignInStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    static synchronized SignInStore of(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SignInStore(app);
        }
        return instance;
    }

    static synchronized SignInStore current() {
        return instance;
    }

    synchronized GoogleSignInAccount signedIn() {
        String email = prefs.getString("signedIn", null);
        if (email == null) {
            account = null;
        } else if (account == null || !account.r().equals(email)) {
            Set<Scope> scopes = new HashSet<>();
            for (String scope : prefs.getStringSet("scopes", Set.of())) {
                scopes.add(new Scope(scope));
            }
            account = new GoogleSignInAccount(email, scopes);
        }
        return account;
    }

    synchronized String granted() {
        return prefs.getString("granted", null);
    }

    synchronized void requestScopes(Set<Scope> scopes) {
        Set<String> names = new HashSet<>();
        for (Scope scope : scopes) {
            names.add(scope.toString());
        }
        prefs.edit().putStringSet("requested", names).commit();
    }

    synchronized void grant(String email) {
        prefs.edit().putString("granted", email).putString("signedIn", email)
                .putStringSet("scopes", prefs.getStringSet("requested", Set.of())).commit();
    }

    synchronized void signIn(String email) {
        prefs.edit().putString("signedIn", email).commit();
    }

    synchronized void signOut() {
        prefs.edit().remove("signedIn").commit();
    }

    synchronized void revoke() {
        prefs.edit().remove("signedIn").remove("granted").remove("scopes").commit();
    }
}
