package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import com.obvalin.sdk.dapi.UserConfig;
import com.obvalin.sdk.session.IGetAvSessionCallback;

/** The binder of RCSWorkingService: one call per SDK job, each naming its user first. */
interface IRCSWorkingService {
    int addUser(String tUserName, in UserConfig tConfig);
    boolean removeUser(String tUserName);
    boolean setUserCaps(String tUserName, boolean msg, boolean ft, boolean group, boolean voicecall,
            boolean videocall, boolean vemotion, boolean cloudfile, boolean redbag, boolean card,
            boolean transient_cap);
    boolean existUser(String tUserName);
    String[] getAllUsers();
    boolean useTls(String owner, boolean value);
    void setDmUrl(String tUserName, String tUrl, String tPort, String tToken);
    void notifyConnection(int state);
    void setClientInfo(String push_token, String vendor, String model, String version, String updateTime);
    void getEPStatus(String username, String caps, in PendingIntent pi);
    void kickEndPoint(String username, String deviceId, String reason, String ifRenew, String mo, in PendingIntent pi);
    void genPCToken(String username, String caps, String ctype, in PendingIntent pi);
    void setProvisionUrl(String username, String url, String port);
    void getSMSCode(String tUserName, in PendingIntent tPi);
    void provision(String tUserName, String tCredential, in PendingIntent tPi);
    void provisionOtp(String tUserName, String tImsi, String tImei, String tMac, String tTel, in PendingIntent tPi);
    void getConfig(boolean fromProvision, String tImei, String tImsi, int tVenderVersion, in PendingIntent tPi);
    void getConfigByToken(String tUserName, boolean fromProvision, String tImei, String tImsi, String tToken,
            int tVenderVersion, in PendingIntent tPi);
    void getConfigByOtp(String tToken, in PendingIntent tPi);
    void login(String tUserName, String tToken, in PendingIntent tPi);
    void loginAKA(String tUserName, int tEx_IsAsyn_en, in PendingIntent tPi);
    void logout(String tUserName, in PendingIntent tPi);
    void keepAlive(String owner);
    void getUserStates(String owner, in PendingIntent pi);
    void avInvite(String caller, String callee, boolean audioOnly, in PendingIntent pi);
    void avMultiInvite(String caller, String callees, boolean audioOnly, in PendingIntent pi);
    void avInviteUser(String username, int callId, String callee, in PendingIntent pi);
    void avAnswer(String caller, int callId, boolean isAcceptCall);
    void avRing(String caller, int callId);
    void avHungUp(String caller, int callId);
    void avMute(String caller, int callId);
    void avToggle(String caller, int callId);
    void getAvSession(String caller, int callId, IGetAvSessionCallback callback);
    void msgSendReport(String tUserName, String tDestAddress, String tMessageId, int dispositionNotification,
            int imdnSendAgain, String destType, in PendingIntent tPi);
    void msgSetStatus(String tUserName, String tDestAddress, String tMessageId, int readStatus, int isCancel,
            in PendingIntent tPi);
    void msgSetConvStatus(String tUserName, String tConversationID, String columnkey, int sendtype, int status,
            in PendingIntent tPi);
    void msgSendText(String tUserName, String tDestAddress, String tMessageId, String tText, boolean tIsTextSms,
            boolean tIsSensitiveData, int tMessageType, boolean tSpamReport, String tMessageExtra,
            in PendingIntent tPi);
    void msgSendFile(String tUserName, String tSendTo, String tMessageId, String tFileName, int tOriginalPicSize,
            String tMime, boolean is403, int tPicWidth, String tDBPath, int tMessageType, boolean tSensitiveData,
            int tDntype, boolean tSpamReport, String tExtra, in PendingIntent tPi);
    void msgSendVemoticon(String tUserName, String tDestAddress, String tMessageId, String tFilename,
            String tDuration, boolean tWidth, boolean tSensitiveData, int tMessageType, in PendingIntent tPi);
    void msgSendCloudfile(String tUserName, String tDestAddress, String tId, String tTitle, String tLink,
            String tFileExtra, boolean tSensitiveData, boolean tMessageType, int dnType, in PendingIntent tPi);
    void msgSendRedbag(String tUserName, String tDestAddress, String tMessageId, String tTitle, boolean tSpamReport,
            in PendingIntent tPi);
    void msgSendCard(String tUserName, String tSource, String tDestinationAddress, String tTitle,
            boolean tSpamReport, in PendingIntent tPi);
    void msgFetchFile(String tUserName, String tConversationID, String tCpim, int tMessageType, String tFileid,
            int tFileCount, String tFiletype, String tCType, int tDesttype, int tPanmSubFlag, String tMetaInfo,
            boolean tSpamReport, in PendingIntent tPi);
    void msgHttpFetch(String tUserName, String tCpimID, int tMessageType, String tFileinfo, int tOffset, int tMsize,
            String tOrigLink, in PendingIntent tPi);
    void msgPubSendText(String tUserName, String tDestAddress, String tCpim, String tMessageContent,
            boolean tSpamReport, in PendingIntent tPi);
    void msgPubSendFile(String tUserName, String tDestAddress, String tCpim, String tFileName, int tIOriginalPicSize,
            String tMime, boolean tIs403, int tPicWidth, String tDBPath, int tMessageType, in PendingIntent tPi);
    void msgGpSendText(String username, String source, String destinationAddress, String origCpim, String cpim,
            boolean spamReport, String rootId, in PendingIntent pi);
    void msgGpSendVemoticon(String username, String source, String destinationAddress, String origCpim, String box,
            String cpim, boolean sensitiveData, in PendingIntent pi);
    void msgGpSendCloudfile(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim,
            String tCpim, String tFileInfo, String tAuxInfo, boolean tExtraInfo, in PendingIntent tPi);
    void msgGpSendFile(String tUserName, String tSource, String tDestinationAddress, String tCpim, String tFileName,
            int tIOriginalPicSize, String tMime, boolean tIs403, int tPicWidth, String tDBPath, int tDNType,
            in PendingIntent tPi);
    void msgGpSendRedbag(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim,
            String tCpim, boolean tFilenameOrMetaInfo, in PendingIntent tPi);
    void msgGpSendCard(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim, String tCpim,
            boolean tMsgInfo, in PendingIntent tPi);
    void msg2Shorturl(String caller, String cpim, int messageType, String destType, String destinationAddress,
            in PendingIntent pi);
    void complainText(String tSource, String tDestinationAddress, String tCpim, String tSpamFrom, String tSpamTo,
            long tTime, in PendingIntent tPi);
    void complainFile(String tSource, String tDestinationAddress, String tCpim, String tFilename, String tDir,
            int tAvailable, String tSpamFrom, String tSpamTo, long tPicWidth, in PendingIntent tPi);
    void gpSubList(String username, String gpInfo, in PendingIntent pi);
    void gpSubInfo(String tUserName, String tGroupUri, in PendingIntent tPi);
    void gpJoin(String tUserName, String name, String tGroupUri, in PendingIntent tPi);
    void gpCreate(String tSource, String groupName, String groupPara, String extroInfo, in PendingIntent tPi);
    void gpInviteMember(String tSource, String name, String tGroupUri, String tMember, in PendingIntent tPi);
    void gpInviteMultiMember(String tSource, String name, String tGroupUri, in String[] tMembers, in PendingIntent tPi);
    void gpExit(String tUserName, String name, String tGroupUri, in PendingIntent tPi);
    void gpSetSubject(String tUserName, String name, String tGroupUri, String tSubject, in PendingIntent tPi);
    void gpRemoveMember(String tUserName, String name, String tGroupUri, String tMember, in PendingIntent tPi);
    void gpRemoveMultiMember(String tUserName, String name, String tGroupUri, in String[] tMembers,
            in PendingIntent tPi);
    void gpAssignAdmin(String tUserName, String name, String tGroupUri, String tMember, in PendingIntent tPi);
    void gpModifyNickName(String tUserName, String name, String tGroupUri, String tSubject, in PendingIntent tPi);
    void getCap(String tUserName, String tDestinationAddress, in PendingIntent tPi);
    void userGetInfo(String tUserName, String tUser, in PendingIntent tPi);
    void userGetPortrait(String tUserName, int tSize, boolean tUpdate, in PendingIntent tPi);
    void userSetPortrait(String tUserName, String tPic, in PendingIntent tPi);
    void userGetProfile(String tUserName, String user, in PendingIntent tPi);
    void userSetProfile(String tUserName, String tDisplayName, String tBirth, String tAddr, String tCareer,
            int tGender, String param, String password, in PendingIntent tPi);
    void subPresence(String tUserName, String tCids, in PendingIntent tPi);
    void unSubPresence(String tUserName, String tCids, in PendingIntent tPi);
    void getPresence(String tUserName, String tContact, in PendingIntent tPi);
}
