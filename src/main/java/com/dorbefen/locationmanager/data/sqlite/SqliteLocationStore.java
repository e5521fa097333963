/*
 * Stores location records as JSON text in one SQLite table, using a writable database from a
 * shared helper that is opened in the constructor and reopened by any later call that finds it
 * null or closed. Every data method locks on the database object it gets, and all writes except
 * the update in fetchUnsent run inside a transaction. Each row carries a flag column: inserts
 * write 0, fetchUnsent sets the rows it returns to 1, and the markUnsent methods set rows back to
 * 0. Read paths turn each cursor row into a LocationRecord through readRecord, which hands this
 * store to every record.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationStore implements LocationStore {
    private static final String TAG = StringDecoder.decode("");

    private Context context;
    /**
     * Cached connection, shared by all methods. close() may close it, and the next getDatabase
     * call then opens a fresh one.
     */
    private SQLiteDatabase database;

    public SqliteLocationStore(Context context) {
        this.context = context;

        // Open database.
        getDatabase();
    }

    /**
     * Builds an insert row from the full JSON text, one string field read from the object, and
     * flag 0. If that field is missing, getString throws, the flag put is skipped, and the row
     * carries only the JSON text.
     */
    private ContentValues toContentValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecoder.decode(""), jsonObject.toString());
            values.put(StringDecoder.decode(""), jsonObject.getString(StringDecoder.decode("")));
            values.put(StringDecoder.decode(""), 0);
        } catch (JSONException e) {
            TSLog.error(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Columns are looked up by name, so this works with any column order in the query. The cursor
     * must already be positioned on a row.
     */
    private LocationRecord readRecord(Cursor cursor) {
        return new LocationRecord(this,
                cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")))
        );
    }

    /**
     * Reuses the cached connection while it is open. If opening fails, the exception is logged and
     * the method returns whatever the field held before, which is null on a first failure.
     */
    private SQLiteDatabase getDatabase() {
        if ((this.database == null) || !this.database.isOpen()) {
            try {
                this.database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.debug(StringDecoder.decode(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.error(StringDecoder.decode(""));
                e.printStackTrace();
            }
        }
        return this.database;
    }

    @Override
    public List<LocationRecord> getAll() {
        List<LocationRecord> rs = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        // Locking on the database object makes this store's methods that get the same object run
        // one at a time.
        synchronized (db) {
            Cursor cursor = null;
            try {
                // All null arguments select every column of every row, in no stated order.
                cursor = db.query(
                    false,
                    StringDecoder.decode(""),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                );
                while (cursor.moveToNext()) {
                    LocationRecord record = readRecord(cursor);
                    rs.add(record);
                }
            } finally {
                // Closing in finally releases the cursor even if readRecord throws partway
                // through.
                if (cursor != null) cursor.close();
            }
            return rs;
        }
    }

    @Override
    public void deleteById(int id) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.debug(StringDecoder.decode("") + id + StringDecoder.decode(""));
            db.delete(
                StringDecoder.decode(""),
                StringDecoder.decode("") + id + StringDecoder.decode(""),
                null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    @Override
    public boolean markUnsent(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            // The id is bound through selection arguments. The result is true only when exactly
            // one row changed, so an id already deleted gives 0 rows and false.
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(""), 0);
            int affected = db.update(
                StringDecoder.decode(""),
                values,
                StringDecoder.decode(""),
                new String[] { record.id.toString() }
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.debug(StringDecoder.decode("") + record.data);
            return (affected == 1);
        }
    }

    @Override
    public boolean markUnsent(List<LocationRecord> records) {
        SQLiteDatabase db = getDatabase();
        // Ids are gathered before taking the lock. Duplicates count twice in records.size(): ids 5
        // and 5 update one row, so 1 is compared with 2 and the call returns false.
        List<Integer> ids = new ArrayList<>();
        for (LocationRecord record : records) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecoder.decode(""), 0);

        synchronized (db) {
            db.beginTransaction();

            Integer affected = db.update(StringDecoder.decode(""),
                values,
                StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""),
                null);

            boolean result = (affected == records.size());
            if (result) {
                TSLog.debug(StringDecoder.decode("") + affected + StringDecoder.decode(""));
            } else {
                TSLog.error(StringDecoder.decode("") + affected + StringDecoder.decode(""));
            }

            // The transaction commits even when the count does not match, so any rows that were
            // updated stay updated.
            db.setTransactionSuccessful();
            db.endTransaction();

            return result;
       }
    }
    /**
     * Inserts a record. When the insert succeeds and existingId is not negative,
     * the row with that id is removed.
     * @return whether the insert succeeded
     */
    @Override
    public boolean insertRecord(JSONObject jsonObject, int existingId) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = toContentValues(jsonObject);
        long rowid = -1;
        synchronized (db) {
            db.beginTransaction();

            // insert returns -1 on failure, which the result check after the lock relies on.
            rowid = db.insert(StringDecoder.decode(""), null, values);
            try {
                // The field is read again only for the log line. A missing field is swallowed and
                // does not affect the result.
                String uuid = jsonObject.getString(StringDecoder.decode(""));
                TSLog.debug(StringDecoder.decode("") + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        boolean result = (rowid > -1);
        if (result && (existingId >= 0)) {
            // The old row is removed in a separate lock and transaction after the insert commits,
            // so for a moment both rows exist.
            removeById(existingId);
        }

        return result;
    }

    @Override
    public List<LocationRecord> fetchUnsent() {
        List<LocationRecord> rs = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        false,
                        StringDecoder.decode(""),
                        null,
                        StringDecoder.decode(""),
                        null,
                        null,
                        null,
                        null,
                        null
                );

                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 is the table's first column, because the query passes null for the
                    // column list. The update below relies on it holding the row id.
                    int id = cursor.getInt(0);
                    ids.add(id);
                    rs.add(readRecord(cursor));
                }
                // Set the flag column to 1 on every fetched row.
                ContentValues values = new ContentValues();
                values.put(StringDecoder.decode(""), 1);
                int affected = db.update(StringDecoder.decode(""), values, StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""), null);
                TSLog.debug(StringDecoder.decode("") + affected + StringDecoder.decode(""));

            } finally {
                if (cursor != null) cursor.close();
            }
            return rs;
        }
    }

    /**
     * Public but not part of the interface. insertRecord uses it to drop the row being replaced.
     */
    public void removeById(int id) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            TSLog.debug(StringDecoder.decode("") + id);
            String where = StringDecoder.decode("") + id + StringDecoder.decode("");
            db.delete(StringDecoder.decode(""), where, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void deleteRecords(List<LocationRecord> records) {
        SQLiteDatabase database = getDatabase();
        // Ids are collected outside the lock, as in the list form of markUnsent.
        List<Integer> ids = new ArrayList<>();
        for (LocationRecord record : records) {
            ids.add(record.id);
        }

        synchronized (database) {
            database.beginTransaction();

            Integer numDeleted = database.delete(StringDecoder.decode(""),
                    StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""),
                    null
            );

            // Example: for 3 records where only 2 rows exist, 2 rows are deleted and a warning is
            // logged. No record gets deleted set to true, yet the 2 deletions still commit.
            boolean result = (numDeleted == records.size());
            if (result) {
                TSLog.debug(StringDecoder.decode("") + numDeleted + StringDecoder.decode(""));
                for (LocationRecord record : records) {
                    record.deleted = true;
                }
            } else {
                TSLog.warn(StringDecoder.decode("") + numDeleted + StringDecoder.decode(""));
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public boolean deleteRecord(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            // The id is bound as a selection argument. True is returned only when exactly one row
            // went away.
            int affected = db.delete(
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                new String[] { record.id.toString() }
            );
            if (affected == 1) {
                TSLog.debug(StringDecoder.decode("") + record.data);
            } else {
                TSLog.warn(StringDecoder.decode("") + record.data);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            return (affected == 1);
        }

    }

    @Override
    public boolean markAllUnsent() {
        // Open if necessary.
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(""), 0);
            // A null where clause resets the flag on every row. The method returns true whatever
            // the row count.
            db.update(StringDecoder.decode(""), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            return true;
        }
    }

    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row. The result is true whether or not the table
            // held any rows.
            db.delete(StringDecoder.decode(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        String countQuery = StringDecoder.decode("");
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            Cursor cursor = null;
            try {
                // The count is read from the first column of the first result row. The return
                // value of moveToFirst is not checked.
                cursor = db.rawQuery(countQuery, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public void close() {
        // This only closes a connection that is open. Any later data call reopens it through
        // getDatabase.
        if ((this.database != null) && this.database.isOpen()) {
            TSLog.info(StringDecoder.decode(""));
            this.database.close();
        }
    }
}
