package com.enterprise.alcosystems.openAndroid.FHR_Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "devices_db";

    /**
     * Raising DATABASE_VERSION above the version stored on the device makes SQLiteOpenHelper call
     * onUpgrade on the next open.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // create devices table
        db.execSQL("CREATE TABLE fhr_database(id INTEGER PRIMARY KEY AUTOINCREMENT,mac_address TEXT,timestamp INTEGER )");
    }


    /**
     * The old and new version numbers are ignored, so any upgrade wipes every row instead of
     * migrating the data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS fhr_database");

        // Create tables again
        onCreate(db);

    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertDevice(String toInsert) {
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // `id` will be inserted automatically.
        values.put("mac_address", toInsert);
        // The timestamp is set here at insert time and never changed by updateDevice, so it is the
        // order used by getAllDevices.
        values.put("timestamp", new Date().getTime());
        // insert row
        long id = db.insert("fhr_database", null, values);

        // close db connection
        db.close();

        // return newly inserted row id
        return id;
    }

    public DeviceEntry getDevice(long id) {
        // get readable database as we are not inserting anything
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is passed as a bound selection argument rather than joined into the SQL text.
        Cursor cursor = db.query("fhr_database",
                new String[]{
                        "id",
                        "mac_address",
                        "timestamp"
                },
                "id=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        // prepare device entry
        DeviceEntry entry = new DeviceEntry(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("mac_address")),
                cursor.getLong(cursor.getColumnIndex("timestamp")));

        // close the cursor
        cursor.close();

        return entry;
    }

    /**
     * Returns an empty list when the table has no rows, because moveToFirst returns false.
     */
    public List<DeviceEntry> getAllDevices() {
        List<DeviceEntry> devices = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM fhr_database ORDER BY timestamp DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // A fresh entry is made for each row, so the list never shares objects between
                // rows.
                DeviceEntry data = new DeviceEntry();
                data.setId(cursor.getInt(cursor.getColumnIndex("id")));
                data.setDevice(cursor.getString(cursor.getColumnIndex("mac_address")));
                data.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));

                devices.add(data);
            } while (cursor.moveToNext());
        }

        // close cursor and db connection
        cursor.close();
        db.close();

        // return devices list
        return devices;
    }

    public int getDevicesCount() {
        // Counts by fetching every row and reading the cursor's row count.
        String countQuery = "SELECT  * FROM fhr_database";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Only the address column is written, and the row is matched by the entry's id. The return
     * value is the number of rows changed, so it is 0 when no row has that id.
     */
    public int updateDevice(DeviceEntry data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mac_address", data.getDevice());

        // updating row
        return db.update("fhr_database", values, "id = ?",
                new String[]{String.valueOf(data.getId())});
    }

    /**
     * Deletes the row matching the entry's id. An id with no row removes nothing.
     */
    public void deleteDevice(DeviceEntry device) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("fhr_database", "id = ?",
                new String[]{String.valueOf(device.getId())});
        db.close();
    }
}
