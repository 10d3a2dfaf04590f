/*
 * Keeps one process-wide SQLite helper for the database file xscribus.db at schema version 1,
 * whose only table maps a media location to a saved time, and reads every row of that table into a
 * map.
 */
package org.obnevan.xscribus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DatabaseManager extends SQLiteOpenHelper
{
    private static DatabaseManager instance;

    private DatabaseManager(Context context)
    {
        super(context, "xscribus.db", null, 1);
    }

    /**
     * Synchronized so two first calls cannot build two helpers; the application context is kept so
     * the static instance does not hold on to an activity.
     */
    public synchronized static DatabaseManager getInstance(Context context)
    {
        if (instance == null)
            instance = new DatabaseManager(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Location is the primary key, so a location has at most one saved time.
        db.execSQL("CREATE TABLE media_times (location TEXT PRIMARY KEY, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** The saved time of each media, by location. */
    public HashMap<String, Long> getVideoTimes(Context context)
    {
        HashMap<String, Long> times = new HashMap<String, Long>();
        Cursor cursor = getReadableDatabase().query("media_times", new String[] { "location", "time" }, null, null, null, null, null);
        while (cursor.moveToNext())
            times.put(cursor.getString(0), cursor.getLong(1));
        cursor.close();
        return times;
    }
}
