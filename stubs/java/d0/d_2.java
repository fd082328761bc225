// Stand-in for Play services' package manager wrapper (not the real library): hands on to the
// context's PackageManager.
package d0;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class d_2 {
    private final Context context;

    private d_2(Context context) {
        this.context = context;
    }

    public static d_2 a(Context context) {
        return new d_2(context);
    }

    public PackageInfo d(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
