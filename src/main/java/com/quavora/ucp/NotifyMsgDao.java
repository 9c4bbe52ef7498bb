/*
 * Holds the notify_msg table name and the raw SQL that creates, drops and extends the table.
 * NotifyMsgContentProvider reads and writes the table through TABLENAME, and the column names here
 * are the keys callers put in ContentValues. createTable already includes OWNER, while
 * addOwnerColumn adds that column to a table created without it.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** 
 * Table helpers for notify_msg.
*/
public class NotifyMsgDao {

    public static final String TABLENAME = "notify_msg";

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix is empty when ifNotExists is false, so creating a table that already exists
        // then fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // date defaults to 0 at the SQL level, though inserts through the provider always fill it.
        // Under SQLite's type-name rules, the declared type uri gets NUMERIC affinity.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'msg_id' TEXT ," + // 1: Msg_id
                "'from_uri' TEXT," + // 2: From_uri
                "'subject' TEXT," + // 3: Subject
                "'body' TEXT," + // 4: Body
                "'icon_path' TEXT," + // 5: Icon_path
                "'status' INTEGER DEFAULT 0,"+// 6: Status
                "'type' INTEGER DEFAULT 0," + // 7: Type
                "'seen' INTEGER DEFAULT 0,"+// 8: Seen
                "'date' INTEGER DEFAULT 0,"+// 9: Date
                "'uri' uri," + // 10: Uri
                "'extension' TEXT," + // 11: Extension
                "'OWNER' TEXT"+ // 12: OWNER
                ");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }
    
    /**
     * Add owner column
     */
    final static void addOwnerColumn(Context context, SQLiteDatabase db) {
        // Produces ALTER TABLE notify_msg ADD OWNER TEXT;. Existing rows get NULL in the new
        // column. Running it on a table that already has OWNER, such as one made by createTable,
        // fails with a duplicate column error.
        StringBuilder sbBuilder = new StringBuilder();
        sbBuilder.append("ALTER ")
                .append("TABLE ")
                .append(TABLENAME)
                .append(" ADD ")
                .append("OWNER")
                .append(" ")
                .append("TEXT")
                .append(";");
        
        db.execSQL(sbBuilder.toString());
    }
}
