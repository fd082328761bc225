// Stand-in for Drive's CompletionEvent (not the real library): the drive id, status and metadata
// of a finished action, dismissed once handled.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.a_2;

public class b_2 {
    private final a_2 driveId;
    private final e0.b_2 metadata;
    private final int status;
    private boolean dismissed;

    public b_2(a_2 driveId, e0.b_2 metadata, int status) {
        this.driveId = driveId;
        this.metadata = metadata;
        this.status = status;
    }

    public a_2 v0() {
        return driveId;
    }

    public e0.b_2 w0() {
        return metadata;
    }

    public int x0() {
        return status;
    }

    public void u0() {
        dismissed = true;
    }

    public boolean isDismissed() {
        return dismissed;
    }
}
