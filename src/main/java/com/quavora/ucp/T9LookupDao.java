/*
 * Declares the T9_LOOKUP table, which pairs a contact data row id with a T9 key and the text to
 * display. It also holds the create, drop and per-open hooks. No column is NOT NULL and the table
 * has no index, so rows may hold nulls and a lookup by key scans the whole table.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;

/**
 * Table helper for T9_LOOKUP: the T9 keys of contact data rows, read by T9Manager in its database
 * mode through T9LookupContentProvider.
 */
public class T9LookupDao {

    public static final String TABLENAME = "T9_LOOKUP";

    /**
     * Column names used by T9Manager.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * RAW_DATA_ID is TEXT, so ids compare as strings in selections and sort orders; for
         * example, "10" sorts before "9".
         */
        public final static Property RawDataId = new Property(1, String.class, "rawDataId", false, "RAW_DATA_ID");
        public final static Property T9Key = new Property(2, String.class, "t9Key", false, "T9_KEY");
        public final static Property DisplayString = new Property(3, String.class, "displayString", false, "DISPLAY_STRING");
    };

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The flag only guards the table, since no index is created.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'T9_LOOKUP' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'RAW_DATA_ID' TEXT," + // 1: rawDataId
                "'T9_KEY' TEXT," + // 2: t9Key
                "'DISPLAY_STRING' TEXT);"); // 3: displayString
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'T9_LOOKUP'";
        db.execSQL(sql);
    }

    /**
     * Called each time the database is opened. The table is filled only by T9DataService, which
     * T9Manager starts in its database mode; nothing needs preparing here.
     */
    public static void initDao(Context context) {
    }
}
