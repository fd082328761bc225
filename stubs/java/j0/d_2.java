// Stand-in for Play Games' GamesClient (not the real library): knows the view its pop-ups show over.
package j0;

import android.view.View;

public class d_2 {
    private View popupView;

    public void f(View view) {
        popupView = view;
    }
}
