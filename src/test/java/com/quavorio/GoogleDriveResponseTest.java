/*
 * Checks what the GoogleDriveResponse service stores in its private "GoogleDriveResponse"
 * preferences for the events passed to c. Each test builds the service through Robolectric, makes
 * its calls, and only then reads the stored keys back through prefs.
 */
package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.drive.a_2;
import com.google.android.gms.drive.events.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveResponseTest {
    /**
     * The main looper is idled first so that work the service posted there has run before the
     * preferences are read; without it, the reads would depend on whether that work had run yet.
     */
    private static SharedPreferences prefs(GoogleDriveResponse service) {
        ShadowLooper.idleMainLooper();
        return service.getSharedPreferences("GoogleDriveResponse", Context.MODE_PRIVATE);
    }

    @Test
    public void completionEventsAreQueuedStoredAndDismissed() {
        GoogleDriveResponse service = Robolectric.buildService(GoogleDriveResponse.class).create().get();
        b_2 first = new b_2(new a_2("res-1"), new e0.b_2("meta-1"), 0);
        b_2 second = new b_2(new a_2("res-2"), null, 1);
        service.c(first);
        service.c(second);

        SharedPreferences prefs = prefs(service);
        // Keys are indexed by arrival order: the first event goes under the event0 keys and the
        // second under the event1 keys, and numEvents holds the count, 2 here.
        assertEquals(2, prefs.getInt("numEvents", 0));
        assertEquals("res-1", prefs.getString("event0resourceId", null));
        assertEquals("meta-1", prefs.getString("event0metadata", null));
        assertEquals(0, prefs.getInt("event0stauts", -1));
        assertEquals("res-2", prefs.getString("event1resourceId", null));
        // The second event had null metadata, and it is expected to be stored as the empty string
        // rather than left out.
        assertEquals("", prefs.getString("event1metadata", null));
        assertEquals(1, prefs.getInt("event1stauts", -1));
        assertTrue(first.isDismissed());
        assertTrue(second.isDismissed());
    }

    @Test
    public void anEventWithoutADriveIdIsDropped() {
        GoogleDriveResponse service = Robolectric.buildService(GoogleDriveResponse.class).create().get();
        // With a null first argument nothing at all is written, not even numEvents, and the event
        // is not dismissed.
        b_2 event = new b_2(null, new e0.b_2("meta"), 0);
        service.c(event);
        assertTrue(prefs(service).getAll().isEmpty());
        assertFalse(event.isDismissed());
    }
}
