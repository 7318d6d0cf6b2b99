package com.blogspot.melvarex.radarauto.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.parsers.ParserConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The RadarsDatabase controller. Every action done at the RadarsDatabase has to be solved
 * by this class.
 */
public class RadarDatabase extends SQLiteOpenHelper {
    private String TAG = this.getClass().getName();

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Radars.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * Column order is ID, LATITUDE, LONGITUDE, DESCRIPTION, SPEED_LIMIT, TYPE; getAllRadars reads
     * by index and depends on it.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DatabaseConstants.TABLE_NAME + " (" +
                    DatabaseConstants._ID + " INTEGER PRIMARY KEY," +
                    DatabaseConstants.COLUMN_NAME_LATITUDE + REAL_TYPE + COMMA_SEP +
                    DatabaseConstants.COLUMN_NAME_LONGITUDE + REAL_TYPE + COMMA_SEP +
                    DatabaseConstants.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    DatabaseConstants.COLUMN_NAME_LIMIT + REAL_TYPE + COMMA_SEP +
                    DatabaseConstants.COLUMN_NAME_TYPE + TEXT_TYPE +
                    " )";


    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_NAME;

    private Context mContext;

    /**
     * Default constructor
     * @param context what is the call context
     */
    public RadarDatabase (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and created again, discarding its data
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade also drops and recreates the table, so any version change discards every
        // stored radar.
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * Recreates the radars table, discarding all its rows.
     */
    public  void cleanTable(){
        // The handle is closed afterwards, so each call opens the database again.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_NAME);
        db.execSQL(SQL_CREATE_ENTRIES);
        db.close();
    }

    /**
     * Add a radar to the database
     * @param data the parsed data row to introduce the database
     */
    public void addRadarToDatabase (String[] data, String limit, String type){
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows whose length differs from ParserConstants.ITEMS_PER_ROW are skipped and nothing is
        // inserted.
        if (data.length==ParserConstants.ITEMS_PER_ROW){

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // The parsed row holds longitude first and latitude second, the reverse of the table's
            // column order.
            values.put(DatabaseConstants.COLUMN_NAME_LONGITUDE, data[0]);
            values.put(DatabaseConstants.COLUMN_NAME_LATITUDE, data[1]);
            values.put(DatabaseConstants.COLUMN_NAME_DESCRIPTION, data[2]);
            values.put(DatabaseConstants.COLUMN_NAME_LIMIT, limit);
            values.put(DatabaseConstants.COLUMN_NAME_TYPE, type);

            // Insert the new row, returning the primary key value of the new row
            long newRowId;
            // SQLiteDatabase.insert returns -1 on failure; the id is only logged.
            newRowId = db.insert(DatabaseConstants.TABLE_NAME, null, values);
            Log.d(TAG, "Added row "+newRowId);
            db.close();
        }
    }

    /**
     * Get all the radars from the database.
     * @return a list of radars from the database
     */
    public List<Radar> getAllRadars(){
        SQLiteDatabase db = this.getReadableDatabase();
        List<Radar> radars = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + DatabaseConstants.TABLE_NAME;

        // 2. run the query
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build a radar and add it to the list
        Radar radar;
        // An empty table yields an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                radar = new Radar();
                // Indices 0 to 5 follow the column order of SQL_CREATE_ENTRIES.
                radar.setId(cursor.getInt(0));
                radar.setLatitude(cursor.getDouble(1));
                radar.setLongitude(cursor.getDouble(2));
                radar.setDescription(cursor.getString(3));
                radar.setLimit(cursor.getDouble(4));
                radar.setType(cursor.getString(5));

                // Add radar to radars
                radars.add(radar);
            } while (cursor.moveToNext());
        } else{
            Log.d(TAG, "No database found");
        }

        cursor.close();
        db.close();
        return radars;
    }
}
