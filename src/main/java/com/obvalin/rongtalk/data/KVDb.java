/*
 * A string or byte-array key-value store kept in one SQLite table, ITEMS, in kv.db. The database
 * is opened on first use and shared by every static method. put inserts a row and relies on the
 * KEY column's REPLACE conflict rule to overwrite an existing key. get reads the VALUE blob. The
 * string variants encode and decode UTF-8.
 */
package com.obvalin.rongtalk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;

import java.io.UnsupportedEncodingException;

public class KVDb
{
    public static final String TAG = "KVDb";
    /**
     * Created on the first getDatabase call and kept open for the life of the process.
     */
    private static SQLiteDatabase database;
    private static final Object lock = new Object();

    static class KvOpenHelper extends SQLiteOpenHelper
    {
        KvOpenHelper(Context context, String filename)
        {
            // The schema version is 1000, and onUpgrade does nothing, so the table created in
            // onCreate is never altered.
            super(context, filename, null, 1000);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // UNIQUE ON CONFLICT REPLACE turns a plain INSERT into an upsert: inserting an
            // existing key deletes the old row and adds a new one with a new _id.
            db.execSQL("CREATE TABLE 'ITEMS' ('_id' INTEGER PRIMARY KEY ,'KEY' TEXT " +
                    "UNIQUE ON CONFLICT REPLACE,'VALUE' BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    private static SQLiteDatabase getDatabase()
    {
        if (database == null)
        {
            synchronized (lock)
            {
                if (database == null)
                {
                    database = new KvOpenHelper(App.getContext(), "kv.db").getWritableDatabase();
                }
            }

        }
        return database;
    }

    /**
     * Returns false when the database is missing or the insert throws; the error is logged, not
     * rethrown.
     */
    public static boolean put(String key, byte[] value)
    {
        SQLiteDatabase db = getDatabase();
        boolean ret = false;
        if (db == null)
        {
            NLog.e(TAG, "cannot get database");
            return ret;
        }
        try
        {
            db.execSQL("INSERT INTO ITEMS(KEY,VALUE) VALUES(?, ?);", new Object[] { key, value });
            ret = true;
        } catch (Exception ex)
        {
            NLog.e(TAG, ex);
        }
        return ret;
    }

    /**
     * A null value throws a NullPointerException from getBytes, since only
     * UnsupportedEncodingException is caught.
     */
    public static boolean put(String key, String value)
    {
        boolean ret = false;
        try
        {
            byte[] rowValue = value.getBytes("UTF-8");
            ret = put(key, rowValue);
        } catch (UnsupportedEncodingException ex)
        {
            NLog.e(TAG, ex);
        }
        return ret;
    }

    /**
     * Unlike put, failures are thrown as SQLException, with any inner exception's text wrapped in
     * the message. A missing key returns null.
     */
    public static byte[] get(String key)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
        {
            throw new SQLException("Cannot get DB instance");
        }
        try
        {
            byte[] ret = null;
            Cursor cursor = db.query("ITEMS", null, "KEY=?", new String[] { key }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // Index 2 is VALUE, because a null projection returns every column in table order:
                // _id, KEY, VALUE.
                ret = cursor.getBlob(2);
                cursor.close();
            }
            else if (cursor != null)
            {
                cursor.close();
            }

            return ret;

        } catch (Exception ex)
        {
            throw new SQLException("inner error:" + ex.toString());
        }

    }

    /**
     * Returns null for a missing key. SQLExceptions from get propagate to the caller.
     */
    public static String getAsString(String key)
    {
        String ret = null;
        byte[] value = get(key);
        if (value != null)
        {
            try
            {
                ret = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException ex)
            {
                NLog.e(TAG, ex);
            }
        }
        return ret;
    }

    /**
     * Returns true even when no row matched the key; it returns false only when the delete throws.
     */
    public static boolean remove(String key)
    {
        boolean ret = true;
        try
        {
            SQLiteDatabase db = getDatabase();
            db.delete("ITEMS", "KEY=?", new String[] { key });
        } catch (Exception ex)
        {
            NLog.e(TAG, ex);
            ret = false;
        }
        return ret;
    }

}
