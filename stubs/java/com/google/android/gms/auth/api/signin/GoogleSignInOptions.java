// Stand-in for Play services' GoogleSignInOptions (not the real library): the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    // The default games sign-in asks for the games-lite scope.
    public static final GoogleSignInOptions y =
            new GoogleSignInOptions(Set.of(new Scope("https://www.googleapis.com/auth/games_lite")));

    final Set<Scope> scopes;

    GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static class a_2 {
        private final Set<Scope> scopes;

        public a_2(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
        }

        // Asks for the account's id; every stand-in account carries it.
        public a_2 b() {
            return this;
        }

        // Asks for the account's email; every stand-in account carries it.
        public a_2 d() {
            return this;
        }

        public a_2 e(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(Set.copyOf(scopes));
        }
    }
}
