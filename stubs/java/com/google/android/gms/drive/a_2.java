// Stand-in for Drive's DriveId (not the real library): the id of a drive resource.
package com.google.android.gms.drive;

public class a_2 {
    private final String resourceId;

    public a_2(String resourceId) {
        this.resourceId = resourceId;
    }

    public String v0() {
        return resourceId;
    }
}
