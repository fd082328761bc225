package com.quavorio;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Vector;

public class GoogleDriveResponse extends com.google.android.gms.drive.events.d_2 {

    public static class DriveEvent {
        public String resourceId;
        public String metadata;
        public int status;
        DriveEvent(String _resourceId, String _metadata, int _status) {
            this.resourceId = _resourceId;
            this.metadata = _metadata;
            this.status = _status;
        }
    }

    /**
     * Static and shared by all instances. Vector synchronizes each add and get.
     */
    private static Vector<DriveEvent> pendingEvents = new Vector<DriveEvent>();

    private static SharedPreferences prefs;
    private static boolean suppressPersist = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("GoogleDriveResponse", MODE_PRIVATE);
    }

    /**
     * Queues the completion event and stores all pending events in the preferences.
     *
     * @param event The completion event.
     */
    @Override
    public void c(com.google.android.gms.drive.events.b_2 event) {
        // An event without a drive ID is dropped before u0() is called on it.
        if (event.v0() == null) {
            Log.e("GoogleDriveResponse", "DriveID null in CompletionEvent!");
            return;
        }
        final String resId = event.v0().v0();
        final int status = event.x0();
        String metadata = "";
        // metadata stays an empty string when w0() returns null.
        e0.b_2 md = event.w0();
        if (md != null)
            metadata = md.a();
        pendingEvents.add(new DriveEvent(resId, metadata, status));
        // The whole queue is rewritten each time: clear, then numEvents plus three keys per event.
        // For example, index 0 writes event0resourceId, event0metadata and event0stauts.
        if (!suppressPersist) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            int numRequests = pendingEvents.size();
            edit.putInt("numEvents", numRequests);
            for (int i = 0; i < numRequests; i++) {
                DriveEvent request = pendingEvents.get(i);
                edit.putString("event" + i + "resourceId", request.resourceId);
                edit.putString("event" + i + "metadata", request.metadata);
                // Anything reading these values must use exactly these key names.
                edit.putInt("event" + i + "stauts", request.status);
            }
            // apply commits asynchronously, so the write may finish after this method returns.
            edit.apply();
        }

        // u0() is called only after the event is queued.
        event.u0();
    }
}
