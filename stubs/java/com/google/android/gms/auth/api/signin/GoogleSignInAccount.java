// Stand-in for Play services' GoogleSignInAccount (not the real library): a signed-in Google
// account, known by its email, with the scopes it granted.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> scopes;

    GoogleSignInAccount(String email, Set<Scope> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    public String r() {
        return email;
    }

    public String u0() {
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    public String w0() {
        return Integer.toString(email.hashCode() & 0x7fffffff);
    }

    public Set<Scope> x0() {
        return scopes;
    }

    public Account I() {
        return new Account(email, "com.google");
    }
}
