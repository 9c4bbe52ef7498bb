/*
 * Opens the existing ngcc-db SQLite database at schema version 1014 so that Android runs a chain
 * of version-gated migration steps on it. tryToUpdateToUcp first checks that the database file
 * exists, then builds a DatabaseHelper and opens it for writing. SQLiteOpenHelper calls onUpgrade
 * when the stored version is lower, and onUpgrade hands off to upgradeTables. upgradeTables runs
 * each step whose range the upgrade spans, in ascending order, then calls createAllTables with IF
 * NOT EXISTS so that any table still absent is built with the current schema. Several steps read
 * and rewrite CHAT_INFO rows, storing per-message extras as JSON built from ChatExtensions, and
 * one step hands data to the separate UCP database.
 */
package com.obvalin.rongtalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.message.FileTransfer;
import com.obvalin.rongtalk.message.VCardUtil;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.google.gson.Gson;
import com.quavora.ucp.ProfileDao;
import com.quavora.ucp.UcpDB;

import de.greenrobot.dao.internal.DaoConfig;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;

import org.json.JSONObject;

public class DBHelper {
    /**
     * Reports whether the named database file sits in the app's databases directory, which is
     * found as a sibling of the directory getFilesDir returns. Example: a files dir of
     * /data/data/pkg/files gives /data/data/pkg/databases/ngcc-db. Returns false when getFilesDir
     * gives null or any step throws, because the catch swallows the exception.
     */
    public static boolean dbExist(Context context, String name) {
        boolean exist = false;
        NLog.i("DaoMaster", "exist()");

        try {
            File externalFilesDir = context.getFilesDir();
            if (externalFilesDir == null) {
                NLog.i("DaoMaster", "getFilesDir got null");
            } else {
                NLog.i("DaoMaster", "external dir : " + externalFilesDir.getAbsolutePath());
                File dbFile = new File(externalFilesDir.getParentFile().getAbsolutePath()
                        + "/databases/" + name);
                NLog.i("DaoMaster", "db file : " + dbFile.getAbsolutePath());
                exist = dbFile.exists();
            }
        } catch (Exception e) {}

        return exist;
    }

    /**
     * Starts the migration of ngcc-db by opening it, but only when the file already exists, so a
     * missing file is never created here. It returns false on every path, and the work is the side
     * effect of opening. Any exception from opening is caught and also yields false, including the
     * SQLiteException that SQLiteOpenHelper's default onDowngrade throws when the stored version
     * is above 1014.
     */
    public static boolean tryToUpdateToUcp(Context ctx){
        boolean result = false;
        if(!dbExist(ctx,"ngcc-db")){
            NLog.i("DaoMaster", "db file does not exist");
            return result;
        }else{
            NLog.i("DaoMaster", "db file exist");
            try {
                // opening the database runs the upgrade steps in onUpgrade
                SQLiteOpenHelper helper = new DatabaseHelper(ctx, "ngcc-db", null);
                helper.getWritableDatabase();
            } catch (Exception e) {
                return result;
            }

        }
        return result;
    }

    /**
     * SQLiteOpenHelper bound to schema version 1014. SQLiteOpenHelper compares this number with
     * the version stored in the file and passes both to onUpgrade, so this constant decides which
     * steps in upgradeTables run.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        public DatabaseHelper(Context context, String db, SQLiteDatabase.CursorFactory factory) {
            super(context, db, factory, 1014);
            this.context = context;
        }

        /**
         * Creates no tables and only logs. SQLiteOpenHelper calls it when the opened file has no
         * stored version.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            NLog.i("DaoMaster", "Creating tables for schema version " + 1014);
        }

        /**
         * SQLiteOpenHelper calls this inside the transaction it opens for version changes. If a
         * step throws, the changes roll back and the stored version is left as it was, so the
         * whole chain runs again on the next open.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            NLog.i("DaoMaster", "onUpgrade, oldVersion = " + oldVersion + ", newVersion = "
                    + newVersion);
            upgradeTables(db, oldVersion, newVersion);
        }

    }

    /**
     * Creates all thirteen tables this class defines. With ifNotExists true, as upgradeTables
     * passes it, existing tables and indexes are left untouched and only absent ones are created
     * with the current column set.
     */
    private static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ConversationTable.createTable(db, ifNotExists);
        ChatInfoTable.createTable(db, ifNotExists);
        ContactTable.createTable(db, ifNotExists);
        FavoriteTable.createTable(db, ifNotExists);
        CallLogTable.createTable(db, ifNotExists);
        CrashLogTable.createTable(db, ifNotExists);
        LogDataTable.createTable(db, ifNotExists);
        CapabilityTable.createTable(db, ifNotExists);
        GroupMemberTable.createTable(db, ifNotExists);
        GroupLeftTable.createTable(db, ifNotExists);
        GroupsTable.createTable(db, ifNotExists);
        ChatSavedTable.createTable(db, ifNotExists);
        ProfileTable.createTable(db, ifNotExists);
    }

    /**
     * Each block runs when oldVersion is at or below its starting version and newVersion reaches
     * its target, so one call applies every step the range spans, in ascending order. Example:
     * oldVersion 1006 with newVersion 1014 skips the first four blocks, then runs upgradeToV1007,
     * upgradeToV1008, upgradeToV1010, upgradeToUcp and clearProfiles, and ends with
     * createAllTables.
     */
    private static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        NLog.i("DaoMaster", "upgrade");
        // Drops both message tables, discarding all their rows.
        if (oldVersion <= 1001 && newVersion >= 1002) {
            ConversationTable.dropTable(db, true);
            ChatInfoTable.dropTable(db, true);
        }
        if (oldVersion <= 1002 && newVersion >= 1003) {
            CapabilityTable.createTable(db, true);
        }
        // This step has to come before the later ones. It creates GROUP_MEMBER, which
        // upgradeToV1007 queries, and it adds the CHAT_INFO EXTENSIONS and CHAT_TYPE columns,
        // which upgradeToV1008 reads.
        if (oldVersion <= 1003 && newVersion >= 1004) {
            upgradeToV1004(db);
        }
        // Adds IS_SEEN and IS_BURN, which appear in the column lists that upgradeToV1008 and
        // upgradeToV1010 query, so this step has to run before them.
        if (oldVersion <= 1005 && newVersion >= 1006) {
            upgradeToV1006(db);
        }
        if (oldVersion <= 1006 && newVersion >= 1007) {
            upgradeToV1007(db);
        }
        if (oldVersion <= 1007 && newVersion >= 1008) {
            upgradeToV1008(db);
        }
        if (oldVersion <= 1009 && newVersion >= 1010) {
            upgradeToV1010(db);
        }
        // Copies data into the UCP database before the next block clears this database's profile
        // rows.
        if (oldVersion <= 1010 && newVersion >= 1011) {
            upgradeToUcp(db);
        }
        // The gate needs a start at or below 1011. A database stored at 1012 or 1013 therefore
        // keeps its PROFILE rows on the way to 1014.
        if (oldVersion <= 1011 && newVersion >= 1014) {
            //清除profile表
            clearProfiles(db);
        }

        // Runs last, so that every table exists afterwards, including any table that was never in
        // the old file.
        createAllTables(db,true);
    }


    /**
     * Adds the group tables and the new columns, then fills the new CHAT_INFO columns for existing
     * rows. RECEIVE_TIME copies TIME, and because the UPDATE has no WHERE clause, every existing
     * row is marked as a single chat.
     */
    private static void upgradeToV1004(SQLiteDatabase db) {
        GroupMemberTable.createTable(db, true);
        GroupLeftTable.createTable(db, true);
        db.execSQL("ALTER TABLE CONVERSATION ADD EXTENSIONS TEXT");
        db.execSQL("ALTER TABLE CHAT_INFO ADD RECEIVE_TIME INTEGER");
        db.execSQL("ALTER TABLE CHAT_INFO ADD CHAT_TYPE INTEGER");
        db.execSQL("ALTER TABLE CHAT_INFO ADD EXTENSIONS TEXT");
        db.execSQL("UPDATE CHAT_INFO SET RECEIVE_TIME = TIME , CHAT_TYPE = " + ChatType.SINGLE.value());
    }

    /**
     * The new columns start as NULL in existing rows. The UPDATE has no WHERE clause, so every
     * message gets IS_SEEN equal to its IS_READ value and IS_BURN set to 1.
     */
    private static void upgradeToV1006(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CHAT_INFO ADD IS_SEEN INTEGER");
        db.execSQL("ALTER TABLE CHAT_INFO ADD IS_BURN INTEGER");
        db.execSQL("UPDATE CHAT_INFO SET IS_SEEN = IS_READ, IS_BURN = 1");
    }

    /**
     * Creates PROFILE with AUTOINCREMENT ids, so SQLite never hands out the id of a deleted row
     * again. It also adds a non-unique index named Mobile on MOBILE.
     */
    static class ProfileTable{
        public static void createTable(SQLiteDatabase db,boolean ifNotExists){
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'PROFILE' ("
                    + "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," // 0: id
                    + "'MOBILE' TEXT NOT NULL ," // 1: mobile
                    + "'COMM_ADDR' TEXT," // 2: commAddr
                    + "'NAME' TEXT," // 3: name
                    + "'BIRTH' TEXT," // 4: birth
                    + "'ADDRESS' TEXT," // 5: address
                    + "'CAREER' TEXT," // 6: career
                    + "'ETAG' TEXT," // 7: etag
                    + "'ETAG_ICON' TEXT," // 8: etagIcon
                    + "'HEAD_ICON' BLOB," // 9: head_icon
                    + "'ETAG_TWO_DIMENSION_CODE_CARD' TEXT," // 10: etagTwoDimensionCodeCard
                    + "'TWO_DIMENSION_CODE_CARD_ICON' BLOB," // 11: twoDimensionCodeCardIcon
                    + "'EXTENSION' TEXT" // 12: extension
                    + ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "Mobile ON " + "PROFILE" + " (" + "MOBILE" + ");");
        }
    }

    /**
     * Fills GROUPS from conversations whose NUMBER appears as a GROUP_URI in GROUP_MEMBER. The
     * group name is taken from the JSON in that conversation's EXTENSIONS, and each match is
     * inserted as one GROUPS row with NAME and URI.
     */
    private static void upgradeToV1007(SQLiteDatabase db) {
        GroupsTable.createTable(db,true);
        String[] columns = {"_id","NUMBER","UN_READ_COUNT",
            "TIME","DESCRIPTION","MESSAGE_ID",
            "DIRECTION","CHAT_TYPE","STATUS",
            "EXTENSIONS"};

        NLog.d("DaoMaster", "in upgradeTable 1007");
        // The subquery groups by group_uri, so each group URI appears once in the IN list.
        // selectionArgs is empty because the where clause has no placeholders.
        Cursor cursor = db.query("CONVERSATION", columns,
                "NUMBER in (select group_uri from group_member group by group_uri)",
                new String[]{}, null, null, null);
        NLog.d("DaoMaster", "in upgradeTable 1007, after get cursor");

        if (cursor != null) {
            NLog.d("DaoMaster", "cursor.size:" + cursor.getCount());
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("NUMBER"));
                String name = cursor.getString(cursor.getColumnIndex("EXTENSIONS"));
                // parseGroupName already turns missing or unreadable JSON into an empty string.
                name = parseGroupName(name);
                if (name == null) {
                    name = "";
                }
                NLog.d("DaoMaster", "uri:" + uri + ",name:" + name);
                String sql = String.format("insert into Groups(%s, %s) values(?, ?)",
                        "NAME", "URI");
                NLog.d("DaoMaster", "sql is:" + sql);
                // GROUPS.URI is UNIQUE, so the insert fails for a URI that is already present.
                // That includes a second conversation with the same NUMBER. The exception is
                // logged and the loop moves on to the next row.
                try {
                    db.execSQL(sql, new Object[]{name, uri});
                } catch (Exception e) {
                    NLog.d("DaoMaster", e.toString());
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads the group_name key from a JSON object string. Example: {"group_name":"Team"} gives
     * "Team". A null or empty input, a JSON null value, an absent key, or text that is not a JSON
     * object all give "".
     */
    private static String parseGroupName(String ext) {
        String groupName = "";

        if (TextUtils.isEmpty(ext)) {
            return groupName;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(ext);
                if (!jsonObject.isNull("group_name")) {
                    groupName = jsonObject.getString("group_name");
                }
            } catch (Exception e) {
                NLog.e("DaoMaster", "", e);
            }
        }
        return groupName;
    }

    /**
     * Makes two passes over CHAT_INFO. The first pass rewrites EXTENSIONS for every non-text
     * message into the ChatExtensions JSON form. The second pass handles vCard messages this user
     * sent: it replaces the file name in CONTENT with a full file path and records the card's
     * display name.
     */
    private static void upgradeToV1008(SQLiteDatabase db) {
        NLog.d("DaoMaster", "in upgradeTable 1008");

        String[] columns = {"_id","CONTRIBUTION_ID","IMDN_ID",
                "MSG_FROM","MSG_TO","RECEIVE_TIME",
                "TIME","IS_SEEN","IS_READ",
                "IS_BURN","CONTENT","CHAT_TYPE",
                "CONTENT_TYPE","STATUS","CONVERSATION_ID",
                "EXTENSIONS"
        };
        String where = "CONTENT_TYPE <> ? ";
        Cursor cursor = db.query("CHAT_INFO", columns, where,
                new String[] { String.valueOf(ContentType.TEXT.value())}, null, null, null);

        if (cursor != null) {
            NLog.d("DaoMaster", "cursor.size:" + cursor.getCount());
            while (cursor.moveToNext()) {
                // The new JSON starts from an empty ChatExtensions marked as finished. Only the
                // location address and audio duration are carried over from the old JSON, and all
                // other keys are dropped. Example: {"chat_audio_duration":"12","foo":1} becomes an
                // object with audioDuration "12", finish true, and every other field at its
                // default.
                ChatExtensions extensions = new ChatExtensions();
                extensions.setFinish(true);

                String ext = cursor.getString(cursor.getColumnIndex("EXTENSIONS"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));

                if (!TextUtils.isEmpty(ext)) {
                    try {
                        JSONObject jsonObject = new JSONObject(ext);
                        if (!jsonObject.isNull("chat_location_address")) {
                            extensions.setLocationAddress(jsonObject.getString("chat_location_address"));
                        }
                        if (!jsonObject.isNull("chat_audio_duration")) {
                            extensions.setAudioDuration(jsonObject.getString("chat_audio_duration"));
                        }
                    } catch (Exception e) {
                        NLog.e("DaoMaster", "", e);
                    }
                }

                // This runs even when EXTENSIONS was empty or failed to parse, because the catch
                // above only logs. So every selected row ends up with the new JSON.
                ContentValues values = new ContentValues();
                values.put("EXTENSIONS", JsonUtils.toJson(extensions));
                db.update("CHAT_INFO", values, "_id = ? ",
                        new String[] { String.valueOf(id) });
            }
            cursor.close();
        }


        // Reuses the variable for a second query that selects only vCard rows. It runs on the same
        // connection, so it sees the EXTENSIONS values the first pass just wrote.
        cursor = db.query("CHAT_INFO", columns, "CONTENT_TYPE = ? ",
                new String[] { String.valueOf(ContentType.VCARD.value())}, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ChatType type = ChatType.fromInt(cursor.getInt(cursor.getColumnIndex("CHAT_TYPE")));
                        // Only single and group chats are handled, and the next check keeps only
                        // cards this user sent. Inside a do-while, continue jumps to the
                        // moveToNext condition, so skipped rows still advance the cursor.
                        if (type != ChatType.SINGLE && type != ChatType.GROUP) {
                            continue;
                        }
                        String from = cursor.getString(cursor.getColumnIndex("MSG_FROM"));
                        if (!isFromMe(from)) {
                            continue;
                        }
                        // For these rows CONTENT holds a file name, which
                        // FileTransfer.generateVCardFile turns into a File. A null File or an
                        // empty path leaves the row unchanged.
                        String fileName = cursor.getString(cursor.getColumnIndex("CONTENT"));

                        File file = FileTransfer.generateVCardFile(fileName);
                        String filePath = (file == null ? null : file.getAbsolutePath());
                        if (!TextUtils.isEmpty(filePath)) {
                            ContentValues values = new ContentValues();
                            values.put("CONTENT", filePath);

                            try {
                                // Reads only the first card in the file. The display name is the
                                // formatted name when it is present and non-empty; otherwise it is
                                // the text of the first telephone number; otherwise there is no
                                // name.
                                VCard vcard = Ezvcard.parse(new File(filePath)).first();
                                String name = null;

                                if (vcard.getFormattedName() != null && !TextUtils.isEmpty(vcard.getFormattedName().getValue())) {
                                    name = vcard.getFormattedName().getValue();
                                } else if (!vcard.getTelephoneNumbers().isEmpty() &&
                                        !TextUtils.isEmpty(vcard.getTelephoneNumbers().get(0).getText())) {
                                    name = vcard.getTelephoneNumbers().get(0).getText();
                                }

                                // CONTENT and EXTENSIONS are written in a single update, and only
                                // when a name was found. A card with neither a formatted name nor
                                // a phone number therefore keeps its old CONTENT too.
                                if (!TextUtils.isEmpty(name)) {
                                    String ext = cursor.getString(cursor.getColumnIndex("EXTENSIONS"));
                                    Gson gson = new Gson();
                                    // Gson returns null for a null EXTENSIONS string, and
                                    // setVcardName then throws. The catch swallows that, as it
                                    // does errors from reading the file, and the row stays as it
                                    // was.
                                    ChatExtensions extensions = gson.fromJson(ext, ChatExtensions.class);
                                    extensions.setVcardName(name);

                                    values.put("EXTENSIONS", gson.toJson(extensions));
                                    db.update("CHAT_INFO", values, "_id = ? ",
                                            new String[] { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) });
                                }
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The finally block releases the cursor even when an unchecked exception escapes
                // the loop.
                cursor.close();
            }
        }
    }

    /**
     * Handles vCard messages received from others, which complements the second pass of
     * upgradeToV1008 for cards the user sent. Each VCARD row with non-empty CONTENT from another
     * sender has that CONTENT passed to FileTransfer.writeVCardFile. When a path comes back,
     * CONTENT becomes that path and EXTENSIONS gains the name VCardUtil reads from the original
     * CONTENT.
     */
    private static void upgradeToV1010(SQLiteDatabase db) {
        NLog.d("DaoMaster", "in upgradeTable 1010");

        String[] columns = {"_id","CONTRIBUTION_ID","IMDN_ID",
                "MSG_FROM","MSG_TO","RECEIVE_TIME",
                "TIME","IS_SEEN","IS_READ",
                "IS_BURN","CONTENT","CHAT_TYPE",
                "CONTENT_TYPE","STATUS","CONVERSATION_ID",
                "EXTENSIONS"
        };

        Cursor cursor = db.query("CHAT_INFO", columns, "CONTENT_TYPE = ? ",
                new String[] { String.valueOf(ContentType.VCARD.value())}, null, null, null);

        if (cursor != null) {
            NLog.d("DaoMaster", "cursor.size:" + cursor.getCount());
            while (cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String content = cursor.getString(cursor.getColumnIndex("CONTENT"));
                String msg_from = cursor.getString(cursor.getColumnIndex("MSG_FROM"));
                String json = cursor.getString(cursor.getColumnIndex("EXTENSIONS"));

                // isFromMe counts an empty sender as this user, so rows with no MSG_FROM are
                // skipped here.
                if(!TextUtils.isEmpty(content) && !isFromMe(msg_from)){
                    try {
                        String newPath = FileTransfer.writeVCardFile(content);
                        if (!TextUtils.isEmpty(newPath)) {
                            String name = VCardUtil.getVCardName(VCardUtil.parseVCard(content));
                            // Keeps whatever JSON EXTENSIONS already held, and starts from an
                            // empty object only when JsonUtils returns null.
                            ChatExtensions extensions = JsonUtils.fromJson(json, ChatExtensions.class);
                            if (extensions == null) {
                                extensions = new ChatExtensions();
                            }
                            extensions.setVcardName(name);
                            ContentValues values = new ContentValues();
                            values.put("CONTENT", newPath);
                            values.put("EXTENSIONS", JsonUtils.toJson(extensions));
                            db.update("CHAT_INFO", values, "_id = ? ",
                                    new String[]{String.valueOf(id)});
                        }
                    }catch (Exception e){
                        // A failure on one row is logged and the loop carries on with the next, so
                        // one bad card does not stop the step.
                        NLog.e("DaoMaster", "", e);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Passes the database being upgraded and the database of the UCP DAO session to
     * UpdateToUcp.start. The Context comes from MmsApp because this static method has none of its
     * own.
     */
    private static void upgradeToUcp(SQLiteDatabase db) {
        Context context = MmsApp.getApplication();
        UpdateToUcp.start(context, db, UcpDB.getDaoSession(context).getDatabase());
    }

    /**
     * Deletes all rows through a ProfileDao built over the database being upgraded, not over the
     * UCP database from UcpDB.
     */
    private static void clearProfiles(SQLiteDatabase db){
        ProfileDao profileDao = new ProfileDao(new DaoConfig(db, ProfileDao.class));
        profileDao.deleteAll();
    }

    /**
     * A null or empty sender counts as the current user. Any other sender is compared with the
     * logged-in number using PhoneNumberUtils.compare, which matches numbers loosely rather than
     * as exact strings.
     */
    protected static boolean isFromMe(String from) {
        if (TextUtils.isEmpty(from)) {
            return true;
        }
        return PhoneNumberUtils.compare(from, LoginState.getNumber());
    }

    /**
     * CONVERSATION has a non-unique index named number on NUMBER. SQLite keeps all index names of
     * a database in one namespace, so each table in this class uses a distinct index name.
     */
    static class ConversationTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String sql = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'CONVERSATION' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'NUMBER' TEXT NOT NULL ," + // 1: number
                    "'UN_READ_COUNT' INTEGER," + // 2: un_read_count
                    "'TIME' INTEGER," + // 3: time
                    "'DESCRIPTION' TEXT," + // 4: description
                    "'MESSAGE_ID' TEXT," + // 5: message_id
                    "'DIRECTION' INTEGER," + // 6: direction
                    "'CHAT_TYPE' INTEGER," + // 7: chat_type
                    "'STATUS' INTEGER," + // 8: status
                    "'EXTENSIONS' TEXT," + // 9: extensions
                    "'SUBJECT' TEXT" + // 10: subject
                    ");";
            db.execSQL(sql);
            // Add Indexes
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "") + "number"
                    + " ON CONVERSATION (" //
                    + "NUMBER);"//
            ;
            db.execSQL(sql);
        }

        /**
         * With ifExists false, dropping a table that is absent throws. upgradeTables always passes
         * true.
         */
        public static void dropTable(SQLiteDatabase db, boolean ifExists) {
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
            db.execSQL(sql);
        }
    }

    /**
     * CHAT_INFO gets eight single-column indexes. IMDN_ID and CONVERSATION_ID are NOT NULL, so any
     * insert that lacks either value fails.
     */
    static class ChatInfoTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String sql = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'CHAT_INFO' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'CONTRIBUTION_ID' TEXT," + // 1: contribution_id
                    "'IMDN_ID' TEXT NOT NULL ," + // 2: imdn_id
                    "'MSG_FROM' TEXT," + // 3: msg_from
                    "'MSG_TO' TEXT," + // 4: msg_to
                    "'RECEIVE_TIME' INTEGER," + // 5: receive_time
                    "'TIME' INTEGER," + // 6: time
                    "'IS_SEEN' INTEGER," + // 7: is_seen
                    "'IS_READ' INTEGER," + // 8: is_read
                    "'IS_BURN' INTEGER," + // 9: is_burn
                    "'CONTENT' TEXT," + // 10: content
                    "'CHAT_TYPE' INTEGER," + // 11: chat_type
                    "'CONTENT_TYPE' INTEGER," + // 12: content_type
                    "'STATUS' INTEGER," + // 13: status
                    "'CONVERSATION_ID' TEXT NOT NULL ," + // 14: conversationId
                    "'EXTENSIONS' TEXT" + // 15: extensions
                    ");";
            db.execSQL(sql);
            // Add Indexes
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "imdnId" + " ON CHAT_INFO"
                    + " (" //
                    + "IMDN_ID);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "msgTo" + " ON CHAT_INFO"
                    + " (" //
                    + "MSG_TO);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "receiveTime" + " ON "
                    + "CHAT_INFO (" //
                    + "RECEIVE_TIME);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "isSeen" + " ON CHAT_INFO"
                    + " (" //
                    + "IS_SEEN);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "isRead" + " ON CHAT_INFO"
                    + " (" //
                    + "IS_READ);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "isBurn" + " ON CHAT_INFO"
                    + " (" //
                    + "IS_BURN);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "status" + " ON CHAT_INFO"
                    + " (" //
                    + "STATUS);"//
            ;
            db.execSQL(sql);
            sql = "CREATE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "conversationId" + " ON "
                    + "CHAT_INFO (" //
                    + "CONVERSATION_ID);"//
            ;
            db.execSQL(sql);
        }

        public static void dropTable(SQLiteDatabase db, boolean ifExists) {
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_INFO'";
            db.execSQL(sql);
        }
    }

    /**
     * CONTACT rows are indexed on ASCIINAME through the index named asciiname.
     */
    static class ContactTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'CONTACT' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'NAME' TEXT," + // 1: name
                    "'URI' TEXT," + // 2: uri
                    "'INFO' TEXT," + // 3: info
                    "'ASCIINAME' TEXT" + // 4: AsciiName
                    ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "asciiname ON "
                    + "CONTACT (ASCIINAME"
                    + ");");
        }
    }

    /**
     * CONTACT_LOOKUP is UNIQUE, so inserting a value that is already present fails under SQLite's
     * default conflict rule. SQLite still allows several NULL values in that column.
     */
    static class FavoriteTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String sql = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'FAVORITE' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'CONTACT_LOOKUP' TEXT UNIQUE " + // 1: contact_lookup
                    ");";
            db.execSQL(sql);
        }
    }

    /**
     * CALL_LOG uses AUTOINCREMENT ids and requires a SESSIONID in every row, which the sessionid
     * index covers.
     */
    static class CallLogTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'CALL_LOG' (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "'NUMBER' TEXT," + // 1: number
                    "'DATE' INTEGER," + // 2: date
                    "'DURATION' INTEGER," + // 3: duration
                    "'TYPE' INTEGER," + // 4: type
                    "'SESSIONID' INTEGER NOT NULL " + // 5: sessionId
                    ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "sessionid ON "
                    + "CALL_LOG (SESSIONID"
                    + ");");
        }
    }

    /**
     * CRASH_LOG has AUTOINCREMENT ids and no secondary index.
     */
    static class CrashLogTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String sql = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'CRASH_LOG' (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "'LOG' TEXT," + // 1: log
                    "'DATE' INTEGER" + // 2: date
                    ");";
            db.execSQL(sql);
        }
    }

    /**
     * LOG_DATA stores raw bytes in a BLOB column and has no secondary index.
     */
    static class LogDataTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String sql = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'LOG_DATA' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'LOGDATA' BLOB," + // 1: logData
                    "'DATE' INTEGER" + // 2: date
                    ");";
            db.execSQL(sql);
        }
    }

    /**
     * Called both by the 1003 step and by createAllTables. With IF NOT EXISTS, the second call
     * finds the table and index already present and does nothing.
     */
    static class CapabilityTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'CAPABILITY' (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "'PHONE_NUMBER' TEXT NOT NULL ," + // 1: phoneNumber
                    "'CAPABILITY' INTEGER" + // 2: capability
                    ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "phoneNumber ON "
                    + "CAPABILITY (PHONE_NUMBER"
                    + ");");
        }
    }

    /**
     * GROUP_URI is NOT NULL and indexed. upgradeToV1007's subquery groups on it to decide which
     * conversations are groups.
     */
    static class GroupMemberTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'GROUP_MEMBER' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'GROUP_URI' TEXT NOT NULL ," + // 1: groupUri
                    "'URI' TEXT NOT NULL ," + // 2: uri
                    "'NAME' TEXT," + // 3: name
                    "'EXTENSIONS' TEXT" + // 4: extensions
                    ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "groupUri ON "
                    + "GROUP_MEMBER (GROUP_URI"
                    + ");");
            db.execSQL("CREATE INDEX " + constraint + "memberUri ON "
                    + "GROUP_MEMBER (URI"
                    + ");");
        }
    }

    /**
     * GROUP_LEFT holds one required URI per row, indexed by leftUri.
     */
    static class GroupLeftTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'GROUP_LEFT' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'URI' TEXT NOT NULL " + // 1: uri
                    ");");
            // Add Indexes
            db.execSQL("CREATE INDEX " + constraint + "leftUri ON "
                    + "GROUP_LEFT (URI"
                    + ");");
        }
    }

    /**
     * The UNIQUE constraint on URI makes SQLite build an automatic index. It is also why duplicate
     * inserts in upgradeToV1007 throw and are skipped.
     */
    static class GroupsTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'GROUPS' (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "'URI' TEXT UNIQUE ," + // 1: uri
                    "'NAME' TEXT" + // 2: name
                    ");");
        }
    }

    /**
     * CHAT_SAVED has the same columns as CHAT_INFO plus SAVED_TIME, but no secondary indexes.
     */
    static class ChatSavedTable {
        public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "'CHAT_SAVED' (" + //
                    "'_id' INTEGER PRIMARY KEY ," + // 0: id
                    "'CONTRIBUTION_ID' TEXT," + // 1: contributionId
                    "'IMDN_ID' TEXT NOT NULL ," + // 2: imdnId
                    "'MSG_FROM' TEXT," + // 3: msgFrom
                    "'MSG_TO' TEXT," + // 4: msgTo
                    "'RECEIVE_TIME' INTEGER," + // 5: receiveTime
                    "'TIME' INTEGER," + // 6: time
                    "'IS_SEEN' INTEGER," + // 7: isSeen
                    "'IS_READ' INTEGER," + // 8: isRead
                    "'IS_BURN' INTEGER," + // 9: isBurn
                    "'CONTENT' TEXT," + // 10: content
                    "'CHAT_TYPE' INTEGER," + // 11: chatType
                    "'CONTENT_TYPE' INTEGER," + // 12: contentType
                    "'STATUS' INTEGER," + // 13: status
                    "'CONVERSATION_ID' TEXT NOT NULL ," + // 14: conversationId
                    "'EXTENSIONS' TEXT," + // 15: extensions
                    "'SAVED_TIME' INTEGER" + // 16: savedTime
                    ");");
        }
    }

    /**
     * Holds the per-message extras that the upgrade steps serialize as JSON into
     * CHAT_INFO.EXTENSIONS, through JsonUtils or Gson. Fields are plain values with getters and
     * setters and no validation.
     */
    static public class ChatExtensions {
        private String audioDuration;// 音频时长
        private String locationAddress;// 位置信息
        private String filePath;// 路径
        private String fileName;// 名称
        private String transferId;
        /**
         * fileRange and fileSize are int, so they hold values only up to Integer.MAX_VALUE.
         */
        private int fileRange;
        private int fileSize;
        private String fileHash;
        /**
         * upgradeToV1008 sets this to true for every non-text message it rewrites.
         */
        private boolean finish;
        /**
         * upgradeToV1008 and upgradeToV1010 fill this with the name taken from the vCard.
         */
        private String vcardName;  //名片名字
        public String getAudioDuration() {
            return audioDuration;
        }

        public void setAudioDuration(String audioDuration) {
            this.audioDuration = audioDuration;
        }

        public String getLocationAddress() {
            return locationAddress;
        }

        public void setLocationAddress(String locationAddress) {
            this.locationAddress = locationAddress;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String path) {
            this.filePath = path;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String name) {
            this.fileName = name;
        }

        public String getTransferId() {
            return transferId;
        }

        public void setTransferId(String id) {
            this.transferId = id;
        }

        /**
         * @return the fileRange
         */
        public int getFileRange() {
            return fileRange;
        }

        /**
         * @param fileRange the fileRange to set
         */
        public void setFileRange(int fileRange) {
            this.fileRange = fileRange;
        }

        /**
         * @return the fileSize
         */
        public int getFileSize() {
            return fileSize;
        }

        /**
         * @param fileSize the fileSize to set
         */
        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public boolean isFinish() {
            return finish;
        }

        public void setFinish(boolean finish) {
            this.finish = finish;
        }

        /**
         * @return the fileHash
         */
        public String getFileHash() {
            return fileHash;
        }

        /**
         * @param fileHash the fileHash to set
         */
        public void setFileHash(String fileHash) {
            this.fileHash = fileHash;
        }

        public String getVcardName(){
            return vcardName;
        }

        public void setVcardName(String name){
            vcardName = name;
        }
    }
}
