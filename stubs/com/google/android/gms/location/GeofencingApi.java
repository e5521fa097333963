// Stand-in for Google Play services, the device's location service: keeps the geofences it is asked
// to monitor, by the PendingIntent that a transition would be sent to.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> monitored = new LinkedHashMap<>();

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // Keeps a repeated request id twice; the real service replaces the geofence with that id.
        monitored.computeIfAbsent(pendingIntent, k -> new ArrayList<>()).addAll(request.getGeofences());
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        monitored.remove(pendingIntent);
    }

    /** What is monitored now, by the PendingIntent that a transition would be sent to. */
    public Map<PendingIntent, List<Geofence>> getMonitored() {
        return monitored;
    }
}
