/*
 * Builds one greenDAO session over the shared database. For each of eighteen DAOs it clones the
 * master's config, gives the clone an identity scope of the requested type, creates the DAO on it
 * and registers the DAO under its entity class. Sessions share the database but not their entity
 * caches, since each owns its cloned configs. clear empties those caches, and the getters return
 * the DAOs created once in the constructor.
 */
package com.quavora.ucp;

import android.database.sqlite.SQLiteDatabase;

import com.quavora.ucp.data.BlackContact;
import com.quavora.ucp.data.CallLog;
import com.quavora.ucp.data.Capability;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Contact;
import com.quavora.ucp.data.Favorite;
import com.quavora.ucp.data.GroupLeft;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.PADetail;
import com.quavora.ucp.data.PAMenu;
import com.quavora.ucp.data.PAMsg;
import com.quavora.ucp.data.PASubscribe;
import com.quavora.ucp.data.PAUser;
import com.quavora.ucp.data.Profile;
import com.quavora.ucp.data.RcsConversation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of one session and their configurations.*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the master's configs; each holds this session's identity scope, the
     * entity cache that clear empties.
     */
    private final DaoConfig chatInfoConfig;
    private final DaoConfig conversationConfig;
    private final DaoConfig groupMemberConfig;
    private final DaoConfig groupLeftConfig;
    private final DaoConfig contactConfig;
    private final DaoConfig favoriteConfig;
    private final DaoConfig callLogConfig;
    private final DaoConfig crashLogConfig;
    private final DaoConfig capabilityConfig;
    private final DaoConfig profileConfig;
    private final DaoConfig groupsConfig;
    private final DaoConfig logDataConfig;
    private final DaoConfig blackContactsConfig;
    private final DaoConfig paDetailConfig;
    private final DaoConfig paMenuConfig;
    private final DaoConfig paMsgConfig;
    private final DaoConfig paSubscribeConfig;
    private final DaoConfig paUserConfig;

    /**
     * Created once in the constructor and never replaced, so repeated getter calls return the same
     * instance.
     */
    private final ChatInfoDao chatInfoDao;
    private final ConversationDao conversationDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupLeftDao groupLeftDao;
    private final ContactDao contactDao;
    private final FavoriteDao favoriteDao;
    private final CallLogDao callLogDao;
    private final CrashLogDao crashLogDao;
    private final CapabilityDao capabilityDao;
    private final ProfileDao profileDao;
    private final GroupsDao groupsDao;
    private final LogDataDao logDataDao;
    private final BlackContactsDao blackContactsDao;
    private final PADetailDao paDetailDao;
    private final PAMenuDao paMenuDao;
    private final PAMsgDao paMsgDao;
    private final PASubscribeDao paSubscribeDao;
    private final PAUserDao paUserDao;

    /**
     * daoConfigMap comes from DaoMaster and must contain every DAO class looked up here. A missing
     * entry makes get return null, and the clone call then throws a NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned before initIdentityScope, so the scope lives only on this session's
        // copy. The master's template config stays without a scope, and other sessions do not
        // share cached entities. With IdentityScopeType.None no scope is created.
        chatInfoConfig = daoConfigMap.get(ChatInfoDao.class).clone();
        chatInfoConfig.initIdentityScope(type);

        conversationConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationConfig.initIdentityScope(type);

        groupMemberConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberConfig.initIdentityScope(type);

        groupLeftConfig = daoConfigMap.get(GroupLeftDao.class).clone();
        groupLeftConfig.initIdentityScope(type);

        contactConfig = daoConfigMap.get(ContactDao.class).clone();
        contactConfig.initIdentityScope(type);

        favoriteConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteConfig.initIdentityScope(type);

        callLogConfig = daoConfigMap.get(CallLogDao.class).clone();
        callLogConfig.initIdentityScope(type);

        crashLogConfig = daoConfigMap.get(CrashLogDao.class).clone();
        crashLogConfig.initIdentityScope(type);

        capabilityConfig = daoConfigMap.get(CapabilityDao.class).clone();
        capabilityConfig.initIdentityScope(type);

        profileConfig = daoConfigMap.get(ProfileDao.class).clone();
        profileConfig.initIdentityScope(type);

        groupsConfig = daoConfigMap.get(GroupsDao.class).clone();
        groupsConfig.initIdentityScope(type);

        logDataConfig = daoConfigMap.get(LogDataDao.class).clone();
        logDataConfig.initIdentityScope(type);

        blackContactsConfig = daoConfigMap.get(BlackContactsDao.class).clone();
        blackContactsConfig.initIdentityScope(type);

        paDetailConfig = daoConfigMap.get(PADetailDao.class).clone();
        paDetailConfig.initIdentityScope(type);

        paMenuConfig = daoConfigMap.get(PAMenuDao.class).clone();
        paMenuConfig.initIdentityScope(type);

        paMsgConfig = daoConfigMap.get(PAMsgDao.class).clone();
        paMsgConfig.initIdentityScope(type);

        paSubscribeConfig = daoConfigMap.get(PASubscribeDao.class).clone();
        paSubscribeConfig.initIdentityScope(type);

        paUserConfig = daoConfigMap.get(PAUserDao.class).clone();
        paUserConfig.initIdentityScope(type);

        // DAOs are built only after all configs are ready; each uses its own cloned config, so its
        // cache is the scope set up above, and each receives this session as its owner.
        chatInfoDao = new ChatInfoDao(chatInfoConfig, this);
        conversationDao = new ConversationDao(conversationConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberConfig, this);
        groupLeftDao = new GroupLeftDao(groupLeftConfig, this);
        contactDao = new ContactDao(contactConfig, this);
        favoriteDao = new FavoriteDao(favoriteConfig, this);
        callLogDao = new CallLogDao(callLogConfig, this);
        crashLogDao = new CrashLogDao(crashLogConfig, this);
        capabilityDao = new CapabilityDao(capabilityConfig, this);
        profileDao = new ProfileDao(profileConfig, this);
        groupsDao = new GroupsDao(groupsConfig, this);
        logDataDao = new LogDataDao(logDataConfig, this);
        blackContactsDao = new BlackContactsDao(blackContactsConfig, this);
        paDetailDao = new PADetailDao(paDetailConfig, this);
        paMenuDao = new PAMenuDao(paMenuConfig, this);
        paMsgDao = new PAMsgDao(paMsgConfig, this);
        paSubscribeDao = new PASubscribeDao(paSubscribeConfig, this);
        paUserDao = new PAUserDao(paUserConfig, this);

        // Maps each entity class to its DAO so that the base session's generic insert, update,
        // delete and load calls find the DAO from the entity's class. RcsConversation entities go
        // to ConversationDao.
        registerDao(ChatInfo.class, chatInfoDao);
        registerDao(RcsConversation.class, conversationDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupLeft.class, groupLeftDao);
        registerDao(Contact.class, contactDao);
        registerDao(Favorite.class, favoriteDao);
        registerDao(CallLog.class, callLogDao);
        registerDao(CrashLog.class, crashLogDao);
        registerDao(Capability.class, capabilityDao);
        registerDao(Profile.class, profileDao);
        registerDao(Groups.class, groupsDao);
        registerDao(LogData.class, logDataDao);
        registerDao(BlackContact.class, blackContactsDao);
        registerDao(PADetail.class, paDetailDao);
        registerDao(PAMenu.class, paMenuDao);
        registerDao(PAMsg.class, paMsgDao);
        registerDao(PASubscribe.class, paSubscribeDao);
        registerDao(PAUser.class, paUserDao);
    }
    
    /**
     * Empties every entity cache so that later loads read current rows, for example conversation
     * rows the chat_info triggers changed in the database. In a session created with
     * IdentityScopeType.None, getIdentityScope returns null, so this call throws a
     * NullPointerException.
     */
    public void clear() {
        chatInfoConfig.getIdentityScope().clear();
        conversationConfig.getIdentityScope().clear();
        groupMemberConfig.getIdentityScope().clear();
        groupLeftConfig.getIdentityScope().clear();
        contactConfig.getIdentityScope().clear();
        favoriteConfig.getIdentityScope().clear();
        callLogConfig.getIdentityScope().clear();
        crashLogConfig.getIdentityScope().clear();
        capabilityConfig.getIdentityScope().clear();
        profileConfig.getIdentityScope().clear();
        groupsConfig.getIdentityScope().clear();
        logDataConfig.getIdentityScope().clear();
        blackContactsConfig.getIdentityScope().clear();
        paDetailConfig.getIdentityScope().clear();
        paMenuConfig.getIdentityScope().clear();
        paMsgConfig.getIdentityScope().clear();
        paSubscribeConfig.getIdentityScope().clear();
        paUserConfig.getIdentityScope().clear();
    }

    /**
     * Like every getter below, this returns the DAO built in the constructor and never creates
     * one.
     */
    public ChatInfoDao getChatInfoDao() {
        return chatInfoDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupLeftDao getGroupLeftDao() {
        return groupLeftDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

    public CrashLogDao getCrashLogDao() {
        return crashLogDao;
    }

    public CapabilityDao getCapabilityDao() {
        return capabilityDao;
    }

    public ProfileDao getProfileDao() {
        return profileDao;
    }

    public GroupsDao getGroupsDao() {
        return groupsDao;
    }

    public LogDataDao getLogDataDao() {
        return logDataDao;
    }

    public BlackContactsDao getBlackContactsDao() {
        return blackContactsDao;
    }

    public PADetailDao getPADetailDao() {
        return paDetailDao;
    }

    public PAMenuDao getPAMenuDao() {
        return paMenuDao;
    }

    public PAMsgDao getPAMsgDao() {
        return paMsgDao;
    }

    public PASubscribeDao getPASubscribeDao() {
        return paSubscribeDao;
    }

    public PAUserDao getPAUserDao() {
        return paUserDao;
    }

}
