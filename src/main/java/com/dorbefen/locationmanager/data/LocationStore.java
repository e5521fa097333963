/*
 * Contract for a store of LocationRecord entries: records go in from a JSONObject, come back as
 * lists, and several of the changing methods report success as a boolean.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    List<LocationRecord> getAll();

    void deleteById(int id);

    boolean markUnsent(LocationRecord record);

    boolean markUnsent(List<LocationRecord> records);

    boolean insertRecord(JSONObject jsonObject, int existingId);

    List<LocationRecord> fetchUnsent();

    void deleteRecords(List<LocationRecord> records);

    boolean deleteRecord(LocationRecord record);

    boolean markAllUnsent();

    boolean deleteAll();

    int count();

    void close();
}
