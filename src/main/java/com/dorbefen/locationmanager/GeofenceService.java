/*
 * Handles geofence transition intents on a worker thread. It reads the geofencing event and stops
 * if the event reports an error. Otherwise it adds a string entry, the battery charge fraction and
 * a charging flag to the triggering location's extras. It then posts the event on the default
 * EventBus, but only for enter, exit or dwell transitions.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String logTag = GeofenceStrings.decode("");

    public GeofenceService() {
        super(LocationStrings.decode(""));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.i(GeofenceStrings.decode(""), GeofenceStrings.decode("") + geofencingEvent);
        if (geofencingEvent.hasError()) {
            Log.e(GeofenceStrings.decode(""), GeofenceStrings.decode("") + geofencingEvent.getErrorCode());
            return;
        }
        Location location = geofencingEvent.getTriggeringLocation();
        // A location's extras may be null, so a fresh bundle is created before any keys are added.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(GeofenceStrings.decode(""), GeofenceStrings.decode(""));
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything, so there is nothing to unregister later.
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(GeofenceStrings.decode("")));
        int level = batteryStatus.getIntExtra(GeofenceStrings.decode("")
                , -1);
        int scale = batteryStatus.getIntExtra(GeofenceStrings.decode("")
                , -1);
        // Fraction of full charge: for example, level 45 over scale 100 gives 0.45.
        float batteryLevel = (float) level / scale;
        extras.putFloat(GeofenceStrings.decode(""), batteryLevel);
        int status = batteryStatus.getIntExtra(GeofenceStrings.decode(""), -1);
        // A full battery counts as charging, just like an actively charging one.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
        extras.putBoolean(GeofenceStrings.decode(""), isCharging);
        location.setExtras(extras);
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Any other transition value is dropped without posting.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
