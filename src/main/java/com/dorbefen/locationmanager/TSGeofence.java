/*
 * Keeps one shared registry of circular geofences, keyed by identifier. It stores the registry as
 * a JSON array in shared preferences and gives the whole set to the Google Play services
 * geofencing API. initialize must run first: it stores the client and service, opens the
 * preferences, restores the saved fences and registers them. Callers can add fences one at a time
 * or from a JSON array, and can remove or clear them. The syncing paths write the full map back
 * and re-register it, replacing the previous registration, and triggers arrive through a pending
 * intent aimed at GeofenceService.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence
{
    private static String logTag = GeofenceStrings.decode("");
    private static SharedPreferences preferences;
    private static String logPrefix;
    private static GoogleApiClient googleClient;
    private static BackgroundGeolocationService locationService;

    /**
     * Adding a fence whose identifier is already present replaces the earlier entry. clearAll
     * replaces the whole map, and addGeofencesFromJson replaces it when it rolls back.
     */
    private static Map<String, TSGeofence> geofences = new HashMap<String, TSGeofence>();

    /**
     * Set by registerGeofences and used by unregisterGeofences to withdraw the last registration.
     * It stays null until a registration with at least one fence has happened.
     */
    public static PendingIntent geofencePendingIntent;

    private static String missingIdError = GeofenceStrings.decode("");
    private static String missingLatitudeError = GeofenceStrings.decode("");
    private static String missingLongitudeError = GeofenceStrings.decode("");
    private static String missingRadiusError = GeofenceStrings.decode("");
    private static String missingTransitionError = GeofenceStrings.decode("");


    /**
     * Holds the validation messages from the latest addGeofencesFromJson call. That call clears
     * the list first, and getErrors reads it.
     */
    private static ArrayList<String> errors = new ArrayList<String>();

    /**
     * Built on first use by getGeofence from the field values at that moment, then reused.
     */
    private Geofence cachedGeofence;

    public String requestId;
    public float radius;
    public int tag;
    public double latitude;
    public double longitude;
    public boolean transitionEnter;
    public boolean transitionExit;
    public boolean transitionDwell;
    public int transitionTypes;
    public int loiteringDelay;

    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay)
    {
        this.requestId = identifier;
        this.radius = radius;

        this.latitude = latitude;
        this.longitude = longitude;

        this.transitionEnter = notifyOnEntry;
        this.transitionExit  = notifyOnExit;
        this.transitionDwell = notifyOnDwell;
        this.loiteringDelay  = loiteringDelay;

        // Combines the enabled transitions into a bitmask. With the library's constants ENTER=1,
        // EXIT=2 and DWELL=4, entry plus dwell gives 1|4 = 5, and no flags at all gives 0.
        int transitionTypes = 0;

        if (this.transitionEnter) {
            transitionTypes |=  Geofence.GEOFENCE_TRANSITION_ENTER;
        }

        if (this.transitionExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        if (this.transitionDwell) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }

        this.transitionTypes = transitionTypes;
    }

    /**
     * Changes only the in-memory map. Nothing is persisted or registered until saveToPreferences
     * and registerGeofences run, as addGeofenceAndSync does.
     */
    public static TSGeofence addGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay)
    {
        TSGeofence geofence = new TSGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        geofences.put(identifier, geofence);
        TSLog.info(GeofenceStrings.decode("") + identifier);
        return geofence;
    }

    /// Clear all geofences
    public static void clearAll()
    {
        // Before initialize there are no preferences and no client, so clearing does nothing.
        if (preferences == null) { return; }
        // Unregistering must happen before the map is replaced, because it withdraws the
        // registration through the existing pending intent.
        unregisterGeofences();
        geofences = new HashMap<String, TSGeofence>();
        saveToPreferences();
        TSLog.info(GeofenceStrings.decode(""));
    }

    public static void initialize(BackgroundGeolocationService service, GoogleApiClient client)
    {
        googleClient = client;
        locationService = service;
        // Opens a private preferences file named by logTag.
        preferences  = locationService.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        // Loading has to come before registering so that the restored fences are part of the first
        // registration.
        loadFromPreferences();
        registerGeofences();

    }

    public static boolean removeGeofence(String identifier)
    {
        // An unknown identifier returns false without touching preferences or registration.
        if (!geofences.containsKey(identifier)) {
            return false;
        }

        TSLog.info(LocationStrings.decode("") + identifier);

        geofences.remove(identifier);

        saveToPreferences();

        // While disconnected, the removed fence stays registered with the platform until
        // registerGeofences next runs, for example from initialize.
        if (googleClient.isConnected()) {
            registerGeofences();
        }

        return true;
    }

    public static boolean addGeofencesFromJson(JSONArray params)
    {
        boolean success = false;
        String identifier;

        float radius;
        double latitude, longitude;
        boolean notifyOnEntry, notifyOnExit, notifyOnDwell;
        int loiteringDelay;

        errors.clear();
        // A snapshot taken for rollback. addGeofence writes into the live map, so restoring this
        // copy discards every fence added earlier in the call, which makes the batch
        // all-or-nothing.
        Map<String, TSGeofence> previous = new HashMap<String, TSGeofence>(geofences);
        int i = 0;

        try {
            int length = params.length();
            while (i < length) {
                JSONObject entry = params.getJSONObject(i);
                try {

                    // The transition flags and the loitering delay are optional; they default to
                    // false and 0.
                    notifyOnEntry   = entry.has(LocationStrings.decode("")) ? entry.getBoolean(LocationStrings.decode("")) : false;
                    notifyOnExit    = entry.has(LocationStrings.decode("")) ? entry.getBoolean(LocationStrings.decode("")) : false;
                    notifyOnDwell   = entry.has(LocationStrings.decode("")) ? entry.getBoolean(LocationStrings.decode("")) : false;
                    loiteringDelay  = entry.has(LocationStrings.decode("")) ? entry.getInt(LocationStrings.decode("")) : 0;

                    if (!entry.has(LocationStrings.decode(""))) {
                        errors.add(missingIdError);
                    }
                    if (!entry.has(LocationStrings.decode(""))) {
                        errors.add(missingLatitudeError);
                    }
                    if (!entry.has(LocationStrings.decode(""))) {
                        errors.add(missingLongitudeError);
                    }
                    if (!entry.has(LocationStrings.decode(""))) {
                        errors.add(missingRadiusError);
                    }
                    // Each entry needs at least one transition. An entry with all three flags
                    // false adds the transition error even if its other fields are present.
                    if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                        errors.add(missingTransitionError);
                    }

                    // If the entry at index 2 has errors, the fences from entries 0 and 1 are
                    // rolled back. Nothing is saved or registered, and the call returns false.
                    if (!errors.isEmpty()) {
                        geofences = previous;
                        return false;
                    }

                    identifier = entry.getString(LocationStrings.decode(""));
                    // The stored double is narrowed to float to match the radius field.
                    radius = (float) entry.getDouble(LocationStrings.decode(""));
                    latitude = entry.getDouble(LocationStrings.decode(""));
                    longitude = entry.getDouble(LocationStrings.decode(""));

                    TSGeofence.addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);

                    i++;
                } catch (IllegalArgumentException e) {
                    TSLog.error(LocationStrings.decode(""));
                    e.printStackTrace();
                    geofences = previous;
                    return false;
                }

            }

            // Saving and registering run once, after every entry has passed, so one platform
            // request covers the whole batch. An empty array still saves and re-registers the
            // current map and returns true.
            saveToPreferences();
            registerGeofences();
            success = true;
        } catch (JSONException e) {
            TSLog.error(LocationStrings.decode(""));
            e.printStackTrace();
            geofences = previous;
        }
        return success;
    }

    public static TSGeofence addGeofenceAndSync(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay)
    {
        TSGeofence geofence = TSGeofence.addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        saveToPreferences();
        registerGeofences();

        return geofence;
    }

    public static String getErrors()
    {
        // An empty error list gives an empty string. Otherwise each message is followed by a
        // separator from GeofenceStrings.
        String result = "";
        for (Iterator<String> iter = errors.iterator(); iter.hasNext();) {
            result += iter.next() + GeofenceStrings.decode("");
        }
        return result;
    }

    public static void unregisterGeofences()
    {
        // The removal call returns without waiting for the platform to finish.
        if (geofencePendingIntent != null && googleClient.isConnected()) {
            TSLog.info(LocationStrings.decode(""));
            LocationServices.GeofencingApi.removeGeofences(googleClient, geofencePendingIntent);
        }
    }

    public static void registerGeofences()
    {
        // When disconnected, nothing changes, including any earlier registration.
        if (!googleClient.isConnected()) {
            return;
        }
        unregisterGeofences();

        // After unregistering, an empty map leaves nothing registered. This is how removing the
        // last fence or clearing all fences takes effect.
        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With this initial trigger, a device that is already inside a fence gets an enter event
        // as soon as the fence is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        Iterator<TSGeofence> iterator = geofences.values().iterator();
        while (iterator.hasNext()) {
            builder.addGeofence(iterator.next().getGeofence());
        }
        GeofencingRequest request = builder.build();

        Intent intent = new Intent(locationService, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same pending intent for the same
        // GeofenceService intent on every call, updating it rather than creating a new one.
        geofencePendingIntent = PendingIntent.getService(locationService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.GeofencingApi.addGeofences(googleClient, request, geofencePendingIntent);
        TSLog.info(LocationStrings.decode("") + geofences.size() + LocationStrings.decode(""));
    }


    private static void saveToPreferences()
    {
        // Does nothing before initialize has opened the preferences.
        if (preferences == null) { return; }
        
        // The whole map is written as one array under a single key, overwriting the previous
        // contents.
        JSONArray data = new JSONArray();
        Iterator<Map.Entry<String, TSGeofence>> it = geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TSGeofence> pair = it.next();
            TSGeofence geofence = pair.getValue();
            data.put(geofence.toJson());
        }

        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(GeofenceStrings.decode(""), data.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.apply();
        TSLog.info(GeofenceStrings.decode(""));
    }

    private static void loadFromPreferences()
    {
        try {
            // Reads the saved array string, or a fallback from GeofenceStrings when nothing has
            // been saved yet.
            JSONArray data = new JSONArray(preferences.getString(GeofenceStrings.decode(""), GeofenceStrings.decode("")));
            TSLog.info(GeofenceStrings.decode("") + data.length() + GeofenceStrings.decode(""));

            boolean notifyOnEntry, notifyOnExit, notifyOnDwell;
            int loiteringDelay;
            for (int i = 0; i < data.length(); i++) {
                JSONObject params = data.getJSONObject(i);

                notifyOnEntry   = params.has(GeofenceStrings.decode("")) ? params.getBoolean(GeofenceStrings.decode("")) : false;
                notifyOnExit    = params.has(GeofenceStrings.decode("")) ? params.getBoolean(GeofenceStrings.decode("")) : false;
                notifyOnDwell   = params.has(GeofenceStrings.decode("")) ? params.getBoolean(GeofenceStrings.decode("")) : false;
                loiteringDelay  = params.has(GeofenceStrings.decode("")) ? params.getInt(GeofenceStrings.decode("")) : 0;

                // A stored fence with no transitions is restored with entry enabled. Every
                // restored fence therefore has a nonzero mask, the same condition
                // addGeofencesFromJson enforces.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;
                }

                try {
                    TSGeofence geofence = TSGeofence.addGeofence(
                        params.getString(GeofenceStrings.decode("")),
                        (float) params.getDouble(GeofenceStrings.decode("")),
                        params.getDouble(GeofenceStrings.decode("")),
                        params.getDouble(GeofenceStrings.decode("")),
                        notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay
                    );
                    geofences.put(geofence.requestId, geofence);
                } catch (IllegalArgumentException e) {
                    // A fence that fails here is skipped, and the remaining entries still load.
                    Log.w(logTag, GeofenceStrings.decode(""));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // If the stored string cannot be parsed or an entry cannot be read, the error is
            // logged. Fences loaded before the failure stay in the map.
            Log.w(logTag, GeofenceStrings.decode(""));
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared static intent set by registerGeofences, not one built for this fence. The
     * service argument plays no part in the result.
     */
    public PendingIntent getPendingIntent(BackgroundGeolocationService service)
    {
        return geofencePendingIntent;
    }

    public Geofence getGeofence()
    {
        // Fields changed after the first call are not seen here, because the cached object is
        // returned as is.
        if (this.cachedGeofence != null) {
            return this.cachedGeofence;
        }
        // NEVER_EXPIRE keeps the fence active until it is removed. The loitering delay only
        // matters when the dwell bit is set in the transition mask.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(this.requestId)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(this.transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();

        this.cachedGeofence = geofence;
        return geofence;
    }

    public JSONObject toJson()
    {
        // Writes the identifier, radius, coordinates, the three transition flags and the loitering
        // delay under keys from LocationStrings. A JSONException is only printed, so the object
        // may be returned with some fields missing.
        JSONObject params = new JSONObject();
        try {
            params.put(LocationStrings.decode(""), this.requestId);
            params.put(LocationStrings.decode(""), this.radius);
            params.put(LocationStrings.decode(""), this.latitude);
            params.put(LocationStrings.decode(""), this.longitude);
            params.put(LocationStrings.decode(""), this.transitionEnter);
            params.put(LocationStrings.decode(""), this.transitionExit);
            params.put(LocationStrings.decode(""), this.transitionDwell);
            params.put(LocationStrings.decode(""), this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
