// Stand-in for Play Games' entry points (not the real library): the games scopes and the clients
// of a signed-in account.
package j0;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class e_2 {
    public static final Scope a = new Scope("https://www.googleapis.com/auth/games");
    public static final Scope b = new Scope("https://www.googleapis.com/auth/games_lite");

    public static c_2 a(Activity activity, GoogleSignInAccount account) {
        return new c_2(account.r());
    }

    public static d_2 b(Activity activity, GoogleSignInAccount account) {
        return new d_2();
    }
}
