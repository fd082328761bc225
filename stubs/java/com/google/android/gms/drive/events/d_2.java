// Stand-in for Drive's DriveEventService (not the real library): the service that Play services
// binds to deliver events; it calls c(event) for each completion event.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class d_2 extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public abstract void c(b_2 event);
}
