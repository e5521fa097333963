/*
 * Robolectric tests that create BackgroundGeolocationService, whose connected callback initializes
 * TSGeofence, and then add, remove and clear geofences. They check what
 * LocationServices.GeofencingApi holds under TSGeofence's PendingIntent and the transition mask
 * built from the three boolean flags. The last test checks that GeofenceService, given an error
 * intent, logs the code and posts no GeofencingEvent on the default EventBus. The @After step
 * resets static TSGeofence state, because that state and the GeofencingApi map outlive each test.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final List<GeofencingEvent> posted = new ArrayList<>();
    private BackgroundGeolocationService service;

    @Before
    public void start() {
        // With the stubbed client, create() runs onCreate, which connects at once, so TSGeofence
        // is initialized before any test body runs.
        service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
    }

    @After
    public void reset() {
        TSGeofence.clearAll();
        // geofencePendingIntent is static, so it is cleared here and the next test cannot read the
        // previous test's intent.
        TSGeofence.geofencePendingIntent = null;
    }

    private List<Geofence> monitored() {
        // The map lookup gives null if nothing was registered under the current PendingIntent, so
        // size() would then throw.
        return LocationServices.GeofencingApi.getMonitored().get(TSGeofence.geofencePendingIntent);
    }

    @Test
    public void startedServiceRegistersGeofenceForGeofenceService() {
        TSGeofence.addGeofenceAndSync("home", 150f, 52.52, 13.405, true, false, false, 0);

        PendingIntent pendingIntent = TSGeofence.geofencePendingIntent;
        // The PendingIntent is tied to the created service and is a service intent for
        // GeofenceService, which is where a transition for "home" would be delivered.
        assertSame(service, shadowOf(pendingIntent).getSavedContext());
        assertTrue(shadowOf(pendingIntent).isServiceIntent());
        assertEquals(GeofenceService.class.getName(), shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, monitored().size());
        assertEquals("home", monitored().get(0).getRequestId());
    }

    @Test
    public void notifyFlagsGiveTransitionBits() {
        // The flags map to ENTER 1, EXIT 2 and DWELL 4, each on its own; all three together give
        // 1|2|4 = 7.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, new TSGeofence("a", 1f, 0, 0, true, false, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, new TSGeofence("a", 1f, 0, 0, false, true, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, new TSGeofence("a", 1f, 0, 0, false, false, true, 0).transitionTypes);
        assertEquals(7, new TSGeofence("a", 1f, 0, 0, true, true, true, 0).transitionTypes);
    }

    @Test
    public void removeAndClearStopMonitoring() {
        TSGeofence.addGeofenceAndSync("home", 150f, 52.52, 13.405, true, false, false, 0);
        TSGeofence.addGeofenceAndSync("work", 80f, 52.50, 13.39, false, true, false, 0);

        // An id that was never added returns false and changes nothing; removing "home" returns
        // true and leaves only "work" under the same intent.
        assertFalse(TSGeofence.removeGeofence("unknown"));
        assertTrue(TSGeofence.removeGeofence("home"));
        assertEquals(1, monitored().size());
        assertEquals("work", monitored().get(0).getRequestId());

        TSGeofence.clearAll();
        // The whole map must be empty, not just hold an empty list, so clearAll has to remove the
        // intent's entry.
        assertTrue(LocationServices.GeofencingApi.getMonitored().isEmpty());
    }

    /**
     * greenrobot EventBus finds this subscriber by the onEvent name and collects each
     * GeofencingEvent posted while the test is registered.
     */
    public void onEvent(GeofencingEvent event) {
        posted.add(event);
    }

    @Test
    public void geofenceServiceLogsErrorAndPostsNothing() {
        // Only an error code is set; the event reads 1000, so hasError is true because it is not
        // -1.
        Intent intent = new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000);
        EventBus.getDefault().register(this);
        try {
            Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
        } finally {
            // Unregistering in finally keeps this test off the global bus even when handleIntent
            // throws.
            EventBus.getDefault().unregister(this);
        }

        assertTrue(posted.isEmpty());
        // The error log entry must end with the code, 1000, so the message has to put the code
        // last.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.endsWith("1000")));
    }
}
