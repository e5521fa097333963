// Stand-in for Google Play services, the device's location service: the transition that it sends to
// a geofence's PendingIntent, read from the intent's extras under the names declared here.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int errorCode;
    private final int geofenceTransition;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int geofenceTransition, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
