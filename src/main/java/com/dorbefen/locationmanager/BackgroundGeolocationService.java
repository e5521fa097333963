/*
 * Android service that, when created, builds a Play services client for the location API,
 * registers itself for the connected callback and connects. Only after onConnected does it pass
 * itself and that client to TSGeofence.initialize, so geofence calls depend on the connection
 * completing.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class BackgroundGeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks {
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        TSGeofence.initialize(this, googleApiClient);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service runs only when started.
        return null;
    }
}
