// Stand-in for Firebase's DataCollectionDefaultChange event payload (not the real library).
package com.google.firebase;

public class b_2 {
    public final boolean a;

    public b_2(boolean enabled) {
        a = enabled;
    }
}
