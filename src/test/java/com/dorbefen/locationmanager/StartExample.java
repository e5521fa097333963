package com.dorbefen.locationmanager;

import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the service starts as Android would start it, and an app adds one geofence. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // create() alone connects the client, which initializes TSGeofence before the add below.
        Robolectric.buildService(BackgroundGeolocationService.class).create();
        TSGeofence.addGeofenceAndSync("home", 150f, 52.52, 13.405, true, true, false, 0);
        // Prints null if nothing was registered under that intent.
        System.out.println("Play services was asked to monitor: " + LocationServices.GeofencingApi.getMonitored().get(TSGeofence.geofencePendingIntent));
    }
}
