// Stand-in for the Google account credential (not the real library): remembers the picked account's name.
package I0;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

public class a_2 {
    private volatile String accountName;

    private a_2() {
    }

    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2();
    }

    public a_2 c(Account account) {
        accountName = account != null ? account.name : null;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }
}
