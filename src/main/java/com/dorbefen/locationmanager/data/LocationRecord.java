package com.dorbefen.locationmanager.data;

/** One stored location: its row id, its JSON and its uuid. */
public class LocationRecord {
    private final LocationStore store;
    /**
     * Boxed type, though the constructor always fills it from an int.
     */
    public Integer id;
    public String data;
    public String uuid;
    public boolean deleted;

    public LocationRecord(LocationStore store, int id, String data, String uuid) {
        this.store = store;
        this.id = id;
        this.data = data;
        this.uuid = uuid;
    }
}
