/*
 * Defines the BLACK_NUMBER table, with one blocked number per row and an index on NUMBER, and the
 * step that fills it when the schema moves from version 1006 to 1007. The createTable and
 * dropTable flags add IF NOT EXISTS or IF EXISTS, so the caller decides whether a repeated run
 * fails. The upgrade reads BlackContactsDao's table, so BLACK_CONTACTS must still exist when it
 * runs, and its rows land only if BLACK_NUMBER was created first.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvalin.sdk.utils.NgccTextUtils;

import de.greenrobot.dao.Property;

/**
 * Table helper for BLACK_NUMBER, the blocked numbers (international form), read and written
 * through BlackNumberContentProvider.
 */
public class BlackNumberDao {

    public static final String TABLENAME = "BLACK_NUMBER";

    /**
     * Column names; BlackNumber.readEntity reads them by position.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
    };

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the same prefix also guards the index, so both statements can run again
        // on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'BLACK_NUMBER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NUMBER' TEXT NOT NULL );"); // 1: number
        db.execSQL("CREATE INDEX " + constraint + "blackNumber ON BLACK_NUMBER (NUMBER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BLACK_NUMBER'";
        db.execSQL(sql);
    }

    /**
     * Version 1007 keeps blocked numbers in BLACK_NUMBER: the numbers of BLACK_CONTACTS are copied
     * there in the international form that BlackNumber stores and looks up.
     */
    public static void updateFrom1006To1007(Context context, SQLiteDatabase db) {
        // Only the number column is selected, so getString(0) below reads that column.
        Cursor cursor = db.query(BlackContactsDao.TABLENAME,
                new String[] {BlackContactsDao.Properties.Number.columnName}, null, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // A number whose international form is empty or null (TextUtils.isEmpty covers
                // both) is skipped rather than inserted, because NUMBER is NOT NULL.
                String number = NgccTextUtils.getInternationalNumber(cursor.getString(0));
                if (!TextUtils.isEmpty(number)) {
                    ContentValues values = new ContentValues(1);
                    values.put(Properties.Number.columnName, number);
                    // Duplicates are kept, so two contacts whose numbers normalize alike give two
                    // rows. A failed insert returns -1, which is not checked, and the loop goes
                    // on.
                    db.insert(TABLENAME, null, values);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when normalization or an insert
            // throws.
            cursor.close();
        }
    }
}
