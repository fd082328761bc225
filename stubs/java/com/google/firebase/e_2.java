// Stand-in for FirebaseApp (not the real library): an app with a name and its
// data-collection-by-default setting.
package com.google.firebase;

public class e_2 {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    public e_2(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean s() {
        return dataCollectionDefaultEnabled;
    }

    public boolean t() {
        return DEFAULT_APP_NAME.equals(name);
    }
}
