/*
 * Builds and upgrades the SQLite schema for the chat store and hands out greenDAO sessions over
 * it. The DevOpenHelper constructor first loads localized placeholder texts. onCreate then creates
 * every table, followed by triggers that keep conversation rows (unread count, preview text,
 * subject, last-message fields) in step with chat_info, groups and padetail. onUpgrade applies
 * versioned migration steps in order and then broadcasts that the upgrade happened. The
 * placeholder texts are static state shared between the helper and the trigger builder, and the
 * DaoMaster constructor registers the DAO configs that each DaoSession clones.
 */
package com.quavora.ucp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Master of DAO: knows all DAOs.*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to greenDAO and to SQLiteOpenHelper. Raising it makes Android call onUpgrade
     * with the stored version, so each increase needs a matching guarded step at the end of
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1016;

    /**
     * SQLite drops a table's triggers together with the table, and every trigger here sits on
     * chat_info, conversation, groups or padetail, so no separate trigger drop is needed.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ChatInfoDao.dropTable(db, ifExists);
        ChatInfoFavoritesDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
        GroupLeftDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        CallLogDao.dropTable(db, ifExists);
        CrashLogDao.dropTable(db, ifExists);
        CapabilityDao.dropTable(db, ifExists);
        ProfileDao.dropTable(db, ifExists);
        GroupsDao.dropTable(db, ifExists);
        LogDataDao.dropTable(db, ifExists);
        T9LookupDao.dropTable(db, ifExists);
        BlackContactsDao.dropTable(db, ifExists);
        PADetailDao.dropTable(db, ifExists);
        PAMenuDao.dropTable(db, ifExists);
        PAMsgDao.dropTable(db, ifExists);
        PASubscribeDao.dropTable(db, ifExists);
        PAUserDao.dropTable(db, ifExists);
        NotifyMsgDao.dropTable(db, ifExists);
        BlackNumberDao.dropTable(db, ifExists);
        PortraitDao.dropTable(db, ifExists);
        UserInfoDao.dropTable(db, ifExists);
    }

    /**
     * Default placeholders used as conversation preview text for non-text messages.
     * initDescriptions replaces them with localized strings, and createTriggers copies whichever
     * values are current into the trigger SQL.
     */
    private static String pictureDescription = "[Picture]";
    private static String audioDescription = "[Audio]";
    private static String locationDescription = "[Location]";
    private static String vcardDescription = "[VCard]";
    private static String videoDescription = "[Video]";
    private static String burnDescription = "[Burn]";
    private static String fileDescription = "[File]";
    private static String cloudFileDescription = "[CloudFile]";
    private static String publicMessageDescription = "[PublicMessage]";
    private static String redEnvelopeDescription = "[RedEnvelope]";
    private static String cardMessageDescription = "[CardMessage]";

    /**
     * Must run before createTriggers to have any effect, because the texts are baked into the
     * trigger bodies when they are created. A later locale change reaches an existing database
     * only when an upgrade step recreates the triggers. fileDescription takes the generic
     * description_other string.
     */
    private static void initDescriptions(Context context) {
        pictureDescription = context.getString(R.string.description_picture);
        audioDescription = context.getString(R.string.description_audio);
        videoDescription = context.getString(R.string.description_video);
        locationDescription = context.getString(R.string.description_location);
        vcardDescription = context.getString(R.string.description_vcard);
        burnDescription = context.getString(R.string.description_burn);
        fileDescription = context.getString(R.string.description_other);
        cloudFileDescription = context.getString(R.string.description_cloud_file);
        publicMessageDescription = context.getString(R.string.description_pub_message);
        redEnvelopeDescription = context.getString(R.string.description_red_envelope);
        cardMessageDescription = context.getString(R.string.description_card_message);
    }

    /**
     * Tables come first because each trigger is attached to chat_info, conversation, groups or
     * padetail, and SQLite rejects a trigger on a table that does not exist yet.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ChatInfoDao.createTable(db, ifNotExists);
        ChatInfoFavoritesDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupLeftDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
        CrashLogDao.createTable(db, ifNotExists);
        CapabilityDao.createTable(db, ifNotExists);
        ProfileDao.createTable(db, ifNotExists);
        GroupsDao.createTable(db, ifNotExists);
        LogDataDao.createTable(db, ifNotExists);
        T9LookupDao.createTable(db, ifNotExists);
        BlackContactsDao.createTable(db, ifNotExists);
        BlackNumberDao.createTable(db, ifNotExists);
        PADetailDao.createTable(db, ifNotExists);
        PAMenuDao.createTable(db, ifNotExists);
        PAMsgDao.createTable(db, ifNotExists);
        PASubscribeDao.createTable(db, ifNotExists);
        PAUserDao.createTable(db, ifNotExists);
        NotifyMsgDao.createTable(db, ifNotExists);
        PortraitDao.createTable(db, ifNotExists);
        UserInfoDao.createTable(db, ifNotExists);
        createTriggers(db);
        createPadetailTriggers(db);
    }

    /**
     * Installs the triggers that copy chat_info state into conversation. They are plain CREATE
     * TRIGGER statements without IF NOT EXISTS, so calling this while they exist throws; the
     * upgrade steps call dropTriggers first.
     */
    private static void createTriggers(SQLiteDatabase db) {
        String sql;
        // On each new message this trigger recounts unread rows for its conversation, sets the
        // preview, and copies time, message id, direction and status. Example: an insert with
        // is_burn=0 and content_type=3 sets description to audioDescription. With is_burn=1 the
        // preview is burnDescription whatever the type. A content_type such as 1 or 5 has no case,
        // so the message's own content becomes the preview.
        sql = "create trigger update_conversation_after_insert_chatinfo after insert on chat_info begin " +
                "  update conversation set un_read_count=" +
                "       (select count(*) from chat_info where is_read=0 and conversation_id=conversation._id)" +
                "       where conversation._id=new.conversation_id;" +
                "   update conversation set description=" +
                "       case new.is_burn" +
                "           when 1 then '" + burnDescription + "'" +
                "           else" +
                "               case new.content_type" +
                "                   when 2 then '" + pictureDescription + "'" +
                "                   when 3 then '" + audioDescription + "'" +
                "                   when 4 then '" + locationDescription + "'" +
                "                   when 6 then '" + fileDescription + "'" +
                "                   when 7 then '" + vcardDescription + "'" +
                "                   when 8 then '" + videoDescription + "'" +
                "                   when 10 then '" + cloudFileDescription + "'" +
                "                   when 11 then '" + publicMessageDescription + "'" +
                "                   when 12 then '" + redEnvelopeDescription + "'" +
                "                   when 13 then '" + cardMessageDescription + "'" +
                "                   else new.content" +
                "               end" +
                "       end" +
                "       where conversation._id=new.conversation_id;" +
                "   update conversation set " +
                "       time=new.receive_time," +
                "       message_id=new.imdn_id," +
                "       direction=new.direction," +
                "       status=new.status" +
                "       where conversation._id=new.conversation_id;" +
                " end;";
        db.execSQL(sql);

        // Recounts is_read=0 rows instead of adjusting by one, so marking a message read twice or
        // in bulk still yields the exact count.
        sql = "create trigger update_conversation_on_update_chatinfo_read after " +
                " update of is_read on chat_info begin " +
                "  update conversation set un_read_count=" +
                "       (select count(*) from chat_info where is_read=0 and conversation_id=conversation._id)" +
                "       where conversation._id=new.conversation_id;" +
                " end;";
        db.execSQL(sql);

        // Matches on conversation.message_id, so only a conversation whose latest message is this
        // one takes the new status. Status changes on older messages leave it alone.
        sql = "create trigger update_conversation_on_update_chatinfo_status after " +
                " update of status on chat_info begin " +
                "  update conversation set " +
                "       status=new.status" +
                "       where conversation.message_id=new.imdn_id;" +
                " end;";
        db.execSQL(sql);

        // Uses old because a delete has no new row; the unread count of the message's former
        // conversation is recounted.
        sql = "create trigger update_conversation_after_delete_chatinfo after " +
                " delete on chat_info begin " +
                "  update conversation set un_read_count=" +
                "       (select count(*) from chat_info where is_read=0 and conversation_id=conversation._id)" +
                "       where conversation._id=old.conversation_id;" +
                " end;";
        db.execSQL(sql);

        // Deleting a conversation deletes its messages. Each of those deletes fires the chat_info
        // delete triggers, whose updates then find no conversation row.
        sql = "create trigger delete_chatinfo_after_delete_conversation after " +
                " delete on conversation begin " +
                "  delete from chat_info where conversation_id=old._id;" +
                " end;";
        db.execSQL(sql);

        // Removes a conversation once its last message is gone, except chat_type 4 conversations,
        // which stay even when empty. The count runs after the row is removed, so deleting a
        // conversation's only message gives 0 and the conversation is deleted.
        sql = "create trigger delete_conversation_after_delete_last_chatinfo after " +
                " delete on chat_info begin " +
                "  delete from conversation where _id=old.conversation_id and chat_type!=4" +
                "        and (select count(*) from chat_info where conversation_id=old.conversation_id)<1;" +
                " end;";
        db.execSQL(sql);

        sql = "create trigger delete_member_after_delete_group after " +
                " delete on groups begin " +
                "  delete from group_member where group_uri=old.uri;" +
                " end;";
        db.execSQL(sql);

        // For chat_type 3 the conversation's number serves as the group_uri of its member rows, so
        // they are removed with the conversation.
        sql = "create trigger delete_broadcast_member_after_delete_conversation after " +
                " delete on conversation when old.chat_type=3 begin " +
                "  delete from group_member where group_uri=old.number;" +
                " end;";
        db.execSQL(sql);

        // Keeps the subject of chat_type 2 conversations equal to the group's nick_name, or to its
        // name when nick_name is null.
        sql = "create trigger update_conversation_subject_on_update_group_name after " +
                " update of name,nick_name on groups begin " +
                "  update conversation set subject=ifnull(new.nick_name,new.name)" +
                "       where chat_type=2 and number=new.uri;" +
                " end;";
        db.execSQL(sql);

        // Covers a group row that arrives after its conversation already exists.
        sql = "create trigger update_conversation_subject_after_insert_group after " +
                " insert on groups begin " +
                "  update conversation set subject=ifnull(new.nick_name,new.name)" +
                "       where chat_type=2 and number=new.uri;" +
                " end;";
        db.execSQL(sql);

        // Covers the opposite order: a new chat_type 2 or 4 conversation looks up its subject in
        // groups or padetail. If no matching row exists, the subquery yields null for either type,
        // because the padetail ifnull only applies to a row that was found.
        sql = "create trigger update_conversation_subject_after_insert_conversation after " +
                " insert on conversation when new.chat_type=2 or new.chat_type=4 begin " +
                "  update conversation set subject=" +
                "           case new.chat_type" +
                "               when 2 then (select ifnull(nick_name,name) from groups where uri=new.number)" +
                "               when 4 then (select ifnull(name,'') from padetail where pa_id=new.number)" +
                "               else ''" +
                "            end" +
                "       where _id=new._id;" +
                " end;";
        db.execSQL(sql);
    }



    /**
     * Drops the eleven triggers from createTriggers but not the two padetail ones. DROP TRIGGER
     * without IF EXISTS throws when a trigger is missing, so all eleven must exist when this runs.
     */
    private static void dropTriggers(SQLiteDatabase db) {
        db.execSQL("drop trigger update_conversation_after_insert_chatinfo");
        db.execSQL("drop trigger update_conversation_on_update_chatinfo_read");
        db.execSQL("drop trigger update_conversation_on_update_chatinfo_status");
        db.execSQL("drop trigger update_conversation_after_delete_chatinfo");
        db.execSQL("drop trigger delete_chatinfo_after_delete_conversation");
        db.execSQL("drop trigger delete_conversation_after_delete_last_chatinfo");
        db.execSQL("drop trigger delete_member_after_delete_group");
        db.execSQL("drop trigger delete_broadcast_member_after_delete_conversation");
        db.execSQL("drop trigger update_conversation_subject_on_update_group_name");
        db.execSQL("drop trigger update_conversation_subject_after_insert_group");
        db.execSQL("drop trigger update_conversation_subject_after_insert_conversation");
    }

    /**
     * Mirrors the group subject triggers for chat_type 4 conversations, matched by padetail.pa_id;
     * a null name becomes an empty subject.
     */
    private static void createPadetailTriggers(SQLiteDatabase db) {
        String sql;
        sql = "create trigger update_conversation_subject_on_update_padetail_name after " +
                " update of name on padetail begin " +
                "  update conversation set subject=ifnull(new.name,'')" +
                "       where chat_type=4 and number=new.pa_id;" +
                " end;";
        db.execSQL(sql);

        sql = "create trigger update_conversation_subject_after_insert_padetail after " +
                " insert on padetail begin " +
                "  update conversation set subject=ifnull(new.name,'')" +
                "       where chat_type=4 and number=new.pa_id;" +
                " end;";
        db.execSQL(sql);
    }

    /**
     * Runs a SQL script from external storage, one complete statement per non-empty line, logging
     * each statement. Any failure, such as a missing file or a bad statement, is printed and ends
     * the run, and earlier statements stay applied. If the file cannot be opened, reader stays
     * null and the close in finally throws a NullPointerException, which the inner catch prints.
     */
    public static void initializeDB(SQLiteDatabase database) {
        String line;
        BufferedReader reader = null;
        try {
            FileInputStream in = new FileInputStream("/sdcard/test/ucpdb_init_sql.txt");
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    database.execSQL(line);
                    Log.i("Mms", line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Registers DAO classes so the base class builds their configs into daoConfigMap. DaoSession
     * clones a config for every DAO it creates, so each class it looks up must be registered here.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatInfoDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupLeftDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(CallLogDao.class);
        registerDaoClass(CrashLogDao.class);
        registerDaoClass(CapabilityDao.class);
        registerDaoClass(ProfileDao.class);
        registerDaoClass(GroupsDao.class);
        registerDaoClass(LogDataDao.class);
        registerDaoClass(BlackContactsDao.class);
        registerDaoClass(PADetailDao.class);
        registerDaoClass(PAMenuDao.class);
        registerDaoClass(PAMsgDao.class);
        registerDaoClass(PASubscribeDao.class);
        registerDaoClass(PAUserDao.class);
        registerDaoClass(PortraitDao.class);
        registerDaoClass(UserInfoDao.class);
    }

    /**
     * A default session caches loaded entities per session, so loading the same key twice returns
     * the same object.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Only forwards the context to T9LookupDao's static initDao.
     */
    public void initDao(Context context) {
        T9LookupDao.initDao(context);
    }

    /**
     * A SQLiteOpenHelper that creates the schema on first open and migrates it in place when the
     * stored version is lower. onUpgrade never calls dropAllTables.
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        /**
         * Kept for upgrade steps that need a context and for the broadcast sent after upgrading.
         */
        private Context context;

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
            this.context = context;
            // Runs here, before any database is opened, so that onCreate and the upgrade steps
            // build triggers with localized placeholder texts.
            initDescriptions(context);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate only runs on a database that has no schema
            // yet.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            // Steps run in order, and each is guarded by oldVersion <= N and newVersion >= N+1, so
            // one call applies every step in between. Example: upgrading from 1012 to 1016 runs
            // the 1013, 1014, 1015 and 1016 steps and skips the earlier ones. SQLiteOpenHelper
            // wraps onUpgrade in a transaction, so a step that throws leaves the stored version
            // unchanged.
            if(oldVersion <= 1001 && newVersion >= 1002) {
                ChatInfoDao.createContentTypeIndex(db);
                NotifyMsgDao.createTable(db, false);
            }

            if (oldVersion <= 1002 && newVersion >= 1003) {
                GroupMemberDao.updateFrom1002To1003(db);
            }

            if (oldVersion <= 1003 && newVersion >= 1004) {
                // Triggers are dropped and recreated to replace their SQL, which also picks up the
                // current placeholder texts.
                dropTriggers(db);
                createTriggers(db);
            }

            if (oldVersion <= 1004 && newVersion >= 1005) {
                // A standalone DAO is built from a fresh DaoConfig because no DaoMaster or session
                // exists during the upgrade.
                DaoConfig daoConfig = new DaoConfig(db, ProfileDao.class);
                ProfileDao profileDao = new ProfileDao(daoConfig);
                profileDao.deleteAll();
            }

            if (oldVersion <= 1005 && newVersion >= 1006) {
                DaoConfig daoConfig = new DaoConfig(db, ConversationDao.class);
                ConversationDao conversationDao = new ConversationDao(daoConfig);
                conversationDao.updateFrom1005To1006();
            }

            if (oldVersion <= 1006 && newVersion >= 1007) {
                // The table must exist before the following call fills it from existing data.
                BlackNumberDao.createTable(db,false);
                BlackNumberDao.updateFrom1006To1007(context,db);
            }
            if(oldVersion <= 1007 && newVersion >= 1008) //添加创建padetail的触发器
            {
                dropTriggers(db);
                createTriggers(db);
                createPadetailTriggers(db);
            }
            if(oldVersion <= 1008 && newVersion >= 1009) {
                ChatInfoDao.addFileInfoColumn(context,db);
                Log.e("greenDap","updated from 1008 tp 1009!");
            }
            if(oldVersion <= 1009 && newVersion >= 1010) {
                // Deleting chat_type 4 conversations also deletes their chat_info rows through
                // delete_chatinfo_after_delete_conversation.
                db.execSQL("DELETE FROM CONVERSATION WHERE CHAT_TYPE = 4;");
                db.execSQL("DELETE FROM PAMSG;");
            }
            if(oldVersion <= 1010 && newVersion >= 1011) {
                dropTriggers(db);
                createTriggers(db);
            }
            if(oldVersion <= 1011 && newVersion >= 1012) {
                ChatInfoFavoritesDao.addFileInfoColumn(context, db);
            }

            if(oldVersion <= 1012 && newVersion >= 1013) {
                // Adds an owner column to five tables; the conversation table gets its owner
                // column only in the 1016 step.
                ChatInfoDao.addOwnerColumn(context, db);
                GroupsDao.addOwnerColumn(context, db);
                CallLogDao.addOwnerColumn(context, db);
                NotifyMsgDao.addOwnerColumn(context, db);
                ChatInfoFavoritesDao.addOwnerColumn(context, db);
            }

            if (oldVersion <= 1013 && newVersion >= 1014) {
                ChatInfoDao.addMessageTypeColumn(context, db);
                ChatInfoFavoritesDao.addMessageTypeColumn(context, db);
            }
            if(oldVersion <= 1014 && newVersion >= 1015) {
                // Fresh installs get these tables from createAllTables; this step adds them to
                // databases from 1014 or earlier.
                PortraitDao.createTable(db, false);
                UserInfoDao.createTable(db, false);
            }
            if(oldVersion <= 1015 && newVersion >= 1016) {
                ConversationDao.addOwnerColumn(context, db);
            }

            // Posting to the main looper sends the broadcast from the main thread rather than from
            // the thread opening the database. It carries the database name and both versions.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Addressed to the app's package, so its manifest receiver gets it from API 26 on.
                    context.sendBroadcast(new Intent("com.jalvezo.sdk.rongxin.broadcast.ucp_db_upgraded")
                            .setPackage(context.getPackageName())
                            .putExtra("EXTRA_DB_NAME", getDatabaseName())
                            .putExtra("EXTRA_DB_OLD_VERSION", oldVersion)
                            .putExtra("EXTRA_DB_NEW_VERSION", newVersion));
                }
            });
        }
    }

}
