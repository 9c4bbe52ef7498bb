package com.obvalin.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.Sdk.SdkState;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.enums.GroupOpEnum;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.enums.UserStates;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.ConfigResult;
import com.obvalin.sdk.result.FetchFileResult;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.result.GroupOpResult;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.result.LogoutResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.result.ProvisionResult;
import com.obvalin.sdk.result.UserStateResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.result.v3.Msg2ShorturlResult;
import com.obvalin.sdk.result.v3.UserInfo;
import com.obvalin.sdk.result.v3.UserInfoResult;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.obvalin.sdk.session.AvSession;
import com.obvalin.sdk.session.CardMessageSession;
import com.obvalin.sdk.session.CloudfileSession;
import com.obvalin.sdk.session.EPManagerSession;
import com.obvalin.sdk.session.EPManagerStates;
import com.obvalin.sdk.session.EmoticonSession;
import com.obvalin.sdk.session.EndPoint;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupListSession;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.session.RedBagSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.keplerproject.luajava.LuaException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the RCS engine's API. The real engine, a native protocol stack scripted in Lua, spoke to the
 * operator's RCS servers, which can't be had here. This class does those servers' work in this process for every
 * user added to RCSWorkingService: sign-up by an SMS code, accounts and their passwords, login state, 1-1 and group
 * messages with delivery reports, a file store, groups, capabilities, presence, profiles, portraits and short links.
 * Each call answers through its Callback; what the server sends on its own reaches the addressed user's listeners,
 * held until that user is logged in. A user is named to V3 users by its user id, to RCS users by its number. No
 * audio or video is carried: a call only reaches the callee as a session.
 */
public class SdkApi {
    /** The number the sign-up SMS comes from, and where short links point. */
    private static final String SMS_SENDER = "10658000";
    private static final String LINK_HOST = "http://rcs.example/s/";

    /** One signed-up user; its V3 and RCS states share it. */
    private static class Account {
        int userId;
        String number;
        String password;
        String token;
        String imsi;
        String nickname;
        String impresa;
        File portrait;
        int portraitVersion;
        CapsResult caps = JsonUtils.fromJson("{\"msg\":true,\"ft\":true,\"transientMsg\":true,\"groupChat\":true,"
                + "\"vemoticon\":true,\"cloudfile\":true,\"voiceCall\":true,\"videoCall\":true}", CapsResult.class);
    }

    private static class Group {
        String uri;
        String conversationId;
        String subject;
        /** Those who joined, the chairman first. */
        final Map<Account, GroupMemberInfo> members = new LinkedHashMap<>();
        final Set<Account> invited = new HashSet<>();
    }

    /** What a message leaves with the user it reaches, given that user's state and the message's header fields. */
    private interface Delivery {
        void to(SdkState receiver, Map<String, Object> header);
    }

    static final List<SdkState> states = new ArrayList<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    /** Sign-up sessions: id to {number, code}. */
    private static final Map<String, String[]> codes = new HashMap<>();
    /** Uploaded files by transfer id, and short links to what they stand for. */
    private static final Map<String, File> files = new HashMap<>();
    private static final Map<String, String> links = new HashMap<>();
    /** The texts that RCS users sent to numbers with no account, as SMS: {number, text}. */
    public static final List<String[]> SMS_OUT = new ArrayList<>();
    private static final List<Group> groups = new ArrayList<>();
    /** Pushes waiting for a user (number, with "_v3" for V3) to log in. */
    private static final Map<String, List<Listener<SdkState>>> held = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int lastUserId = 100000;
    private static int lastCallId;

    // ---- transport and settings: the in-process server needs no access network and no transport

    public static synchronized void setNetworkConf(SdkState st, String pani, String accessType) {
    }

    /** After a network change a logged-in user registers again. */
    public static synchronized void doConnect(SdkState st) {
        if (st.online) {
            loginState(st, LoginStates.CONNECTED, null);
        }
    }

    public static synchronized boolean useTls(SdkState st, boolean value) {
        return true;
    }

    public static synchronized boolean setCaps(SdkState st, boolean msg, boolean ft, boolean group, boolean voice,
            boolean video, boolean vemoticon, boolean cloudfile, boolean redbag, boolean card, boolean transientMsg)
            throws LuaException {
        Account me = self(st);
        if (me == null) {
            return false;
        }
        me.caps.msg = msg;
        me.caps.ft = ft;
        me.caps.groupChat = group;
        me.caps.voiceCall = voice;
        me.caps.videoCall = video;
        me.caps.vemoticon = vemoticon;
        me.caps.cloudfile = cloudfile;
        me.caps.transientMsg = transientMsg;
        return true;
    }

    public static synchronized void setDmUrl(SdkState st, String url, String port, String token) throws LuaException {
        if (!TextUtils.isDigitsOnly(port)) {
            throw new LuaException("bad port " + port);
        }
    }

    public static synchronized void setProvisionUrl(SdkState st, String url, String port) {
    }

    // ---- sign-up, config and login

    /** Makes a fresh code for this user's number and sends it as the SMS the app reads. */
    public static synchronized void getsmscode(SdkState st, String user, Callback<GetSmsResult> cb) {
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        GetSmsResult r = new GetSmsResult();
        r.sessionId = UUID.randomUUID().toString();
        codes.put(r.sessionId, new String[] {bare(st), code});
        // The reply comes first; the SMS is carried after it, as the operator's network does.
        cb.run(result(r, 200));
        sms(st.context, "【发自融信】" + code + "（动态验证码）");
    }

    /** Checks the code against the latest one sent to this user's number. */
    public static synchronized void provision(SdkState st, String user, String credential, Callback<ProvisionResult> cb) {
        String session = null;
        for (Map.Entry<String, String[]> e : codes.entrySet()) {
            session = e.getValue()[0].equals(bare(st)) ? e.getKey() : session;
        }
        provisionOtp(st, credential, bare(st), null, session, cb);
    }

    /** Creates the account, or sets a new password on it, when the code of that sign-up session is right. */
    public static synchronized void provisionOtp(SdkState st, String code, String number, String password,
            String sessionId, Callback<ProvisionResult> cb) {
        String[] sent = codes.get(sessionId);
        ProvisionResult r = new ProvisionResult();
        if (sent == null || !sent[0].equals(NgccTextUtils.getNationalNumber(number)) || !sent[1].equals(code)) {
            cb.run(result(r, 431));
            return;
        }
        codes.remove(sessionId);
        Account a = accounts.get(sent[0]);
        if (a == null) {
            a = new Account();
            a.userId = ++lastUserId;
            a.number = sent[0];
            a.imsi = st.conf.imsi;
            accounts.put(a.number, a);
        }
        if (password != null) {
            a.password = password;
        }
        r.userId = a.userId;
        r.userinfo = info(a);
        cb.run(result(r, 200));
    }

    /** Config by SIM: for the account signed up with this IMSI. */
    public static synchronized void getConfig(SdkState st, boolean fromProvision, String imei, String imsi,
            int vendorVersion, Callback<ConfigResult> cb) {
        String number = null;
        for (Account a : accounts.values()) {
            number = a.imsi != null && a.imsi.equals(imsi) ? a.number : number;
        }
        config(number, cb);
    }

    public static synchronized void getConfigByToken(SdkState st, boolean fromProvision, String user, String imei,
            String imsi, String token, int vendorVersion, Callback<ConfigResult> cb) {
        config(user, cb);
    }

    /** Config for the number that was sent this code. */
    public static synchronized void getConfigByOtp(SdkState st, String otp, Callback<ConfigResult> cb) {
        String number = null;
        for (String[] sent : codes.values()) {
            number = sent[1].equals(otp) ? sent[0] : number;
        }
        config(number, cb);
    }

    private static void config(String number, Callback<ConfigResult> cb) {
        Account a = account(number);
        ConfigResult r = new ConfigResult();
        if (a != null) {
            a.token = UUID.randomUUID().toString();
            r.number = NgccTextUtils.getInternationalNumber(a.number);
            r.impi = r.number;
            r.token = a.token;
            r.version = "1";
            r.validity = "86400";
        }
        cb.run(result(r, a == null ? 404 : 200));
    }

    /** 403 for a number never signed up, 401 for a password (or config token) that isn't the account's. */
    public static synchronized void login(SdkState st, String user, String token, Callback<LoginResult> cb) {
        Account a = self(st);
        connect(st, a == null ? 403 : token != null && (token.equals(a.password) || token.equals(a.token)) ? 200 : 401,
                cb);
    }

    /** The SIM proves the number, so any signed-up number logs in. */
    public static synchronized void loginAKA(SdkState st, String user, int subId, Callback<LoginResult> cb) {
        connect(st, self(st) == null ? 403 : 200, cb);
    }

    private static void connect(SdkState st, int code, Callback<LoginResult> cb) {
        sip(false, "REGISTER", uri(bare(st)), bare(st));
        cb.run(result(new LoginResult(), code));
        if (code == 200) {
            // The same user logged in before on another device of the same kind (a phone, a PC) is dropped there.
            for (SdkState o : states) {
                if (otherDevice(st, o) && o.online && Objects.equals(o.conf.clientVendor, st.conf.clientVendor)) {
                    o.online = false;
                    loginState(o, LoginStates.REPEATLOGIN, null);
                }
            }
            st.online = true;
            loginState(st, LoginStates.CONNECTED, null);
            List<Listener<SdkState>> waiting = held.remove(st.conf.getNumber());
            for (int i = 0; waiting != null && i < waiting.size(); i++) {
                waiting.get(i).run(st);
            }
        }
    }

    /** Answered by its result alone: DISCONNECTED tells of a lost connection, which the app keeps as offline. */
    public static synchronized void logout(SdkState st, Callback<LogoutResult> cb) {
        st.online = false;
        cb.run(result(new LogoutResult(), 200));
    }

    public static synchronized void getUserStates(SdkState st, Callback<UserStateResult> cb) {
        UserStateResult r = new UserStateResult();
        r.userState = (self(st) == null ? UserStates.NOPROVISION
                : st.online ? UserStates.CONNECTED : UserStates.NOLOGIN).value();
        cb.run(result(r, 200));
    }

    private static void loginState(SdkState st, LoginStates type, String reason) {
        LoginStateSession s = new LoginStateSession();
        s.type = type.value();
        s.reason = reason;
        st.listeners.loginState.run(s);
    }

    // ---- endpoints: the user's other logged-in states

    public static synchronized void getEPStatus(SdkState st, String user, String caps, Callback<EPManagerSession> cb) {
        cb.run(endpoints(st));
    }

    /**
     * Logs the same user's endpoint off on the device that the last argument names (the epid of getEPStatus); the
     * token and the endpoint's type and version come before it.
     */
    public static synchronized void kickEndPoint(SdkState st, String user, String deviceId, String reason,
            String ifRenew, String mo, Callback<EPManagerSession> cb) {
        for (SdkState o : states) {
            if (st.online && otherDevice(st, o) && o.online && String.valueOf(o.conf.imei).equals(mo)) {
                o.online = false;
                loginState(o, LoginStates.FORCEOFFLINE, reason);
            }
        }
        cb.run(endpoints(st));
    }

    public static synchronized void genPCToken(SdkState st, String user, String caps, String ctype,
            Callback<EPManagerSession> cb) {
        cb.run(endpoints(st));
    }

    /**
     * A state of the same user on another device: one device's SDK holds a user once, so another V3 or RCS state of
     * the same number is on another device; its IMEI names that device.
     */
    private static boolean otherDevice(SdkState st, SdkState o) {
        return o != st && o.conf.getNumber().equals(st.conf.getNumber());
    }

    private static EPManagerSession endpoints(SdkState st) {
        EPManagerSession s = new EPManagerSession();
        s.code = (self(st) == null || !st.online ? EPManagerStates.InvalidIdentity : EPManagerStates.OK).value();
        List<EndPoint> list = new ArrayList<>();
        for (SdkState o : states) {
            if (otherDevice(st, o) && o.online && st.online) {
                EndPoint e = new EndPoint();
                e.epid = String.valueOf(o.conf.imei);
                e.clientType = o.conf.clientVendor;
                e.clientVersion = o.conf.clientVersion;
                list.add(e);
            }
        }
        s.endpoints = list.toArray(new EndPoint[0]);
        return s;
    }

    // ---- audio and video: the callee is told of the call; no media is carried

    public static synchronized void invite(SdkState st, String callee, boolean audioOnly, Callback<AvSession> cb) {
        AvSession s = new AvSession();
        s.id = ++lastCallId;
        s.number = callee;
        avInviteUser(st, s.id, callee);
        cb.run(s);
    }

    public static synchronized void avMultiInvite(SdkState st, String callees, boolean audioOnly,
            Callback<AvSession> cb) {
        AvSession s = new AvSession();
        s.id = ++lastCallId;
        s.number = callees;
        for (String callee : callees.split("[;,]")) {
            avInviteUser(st, s.id, callee);
        }
        cb.run(s);
    }

    public static synchronized void avInviteUser(SdkState st, int callId, String callee) {
        Account me = self(st);
        Account a = account(callee);
        SdkState t = a == null ? null : state(a, v3(st));
        if (me != null && st.online && t != null && t.online) {
            AvSession s = new AvSession();
            s.id = callId;
            s.number = name(me, v3(st));
            t.listeners.av.run(s);
        }
    }

    public static synchronized void answer(SdkState st, int callId, boolean accept) {
    }

    public static synchronized void ring(SdkState st, int callId) {
    }

    public static synchronized void hangeUp(SdkState st, int callId) {
    }

    // ---- 1-1 and group messages

    public static synchronized void msgSendText(SdkState st, String dest, String msgId, String text,
            boolean isTextSms, boolean sensitive, int msgType, boolean spam, String extra, Callback<MessageResult> cb) {
        if (self(st) != null && st.online && !v3(st) && dest != null && !dest.contains(";") && account(dest) == null) {
            // A number with no account gets the text as an SMS, as the operator's server hands it to the SMS centre.
            SMS_OUT.add(new String[] {NgccTextUtils.getNationalNumber(dest), text});
            cb.run(result(message(msgId), 200));
            return;
        }
        send(st, dest, false, msgId, cb, burn(msgType, text(text, null)));
    }

    /** rootId names the members the text mentions, ";" between them; each member gets them as ccNumber. */
    public static synchronized void msgGpSendText(SdkState st, String groupUri, String conversationId, String msgId,
            String text, boolean spam, String rootId, Callback<MessageResult> cb) {
        send(st, groupUri, true, msgId, cb, text(text, rootId));
    }

    public static synchronized void msgSendFile(SdkState st, String to, String msgId, String path, int origPicSize,
            String mime, boolean is403, int picWidth, String dbPath, int msgType, boolean sensitive, int dnType,
            boolean spam, String extra, Callback<MessageResult> cb) {
        sendFile(st, to, false, msgId, path, mime, msgType, cb);
    }

    public static synchronized void msgGpSendFile(SdkState st, String groupUri, String conversationId, String msgId,
            String path, int origPicSize, String mime, boolean is403, int picWidth, String dbPath, int dnType,
            Callback<MessageResult> cb) {
        sendFile(st, groupUri, true, msgId, path, mime, 0, cb);
    }

    public static synchronized void msgSendVemoticon(SdkState st, String dest, String msgId, String id, String name,
            boolean width, boolean sensitive, int msgType, Callback<MessageResult> cb) {
        send(st, dest, false, msgId, cb, vemoticon(id, name));
    }

    public static synchronized void msgGpSendVemoticon(SdkState st, String groupUri, String conversationId,
            String msgId, String name, String id, boolean sensitive, Callback<MessageResult> cb) {
        send(st, groupUri, true, msgId, cb, vemoticon(id, name));
    }

    public static synchronized void msgSendCloudfile(SdkState st, String dest, String msgId, String name, String url,
            String size, boolean sensitive, boolean msgType, int dnType, Callback<MessageResult> cb) {
        send(st, dest, false, msgId, cb, cloudfile(name, url, size));
    }

    public static synchronized void msgGpSendCloudfile(SdkState st, String groupUri, String conversationId,
            String msgId, String name, String url, String size, boolean extra, Callback<MessageResult> cb) {
        send(st, groupUri, true, msgId, cb, cloudfile(name, url, size));
    }

    public static synchronized void msgSendRedBag(SdkState st, String dest, String msgId, String xml, boolean spam,
            Callback<MessageResult> cb) {
        send(st, dest, false, msgId, cb, xml(xml, true));
    }

    public static synchronized void msgGpSendRedBag(SdkState st, String groupUri, String conversationId,
            String msgId, String xml, boolean spam, Callback<MessageResult> cb) {
        send(st, groupUri, true, msgId, cb, xml(xml, true));
    }

    public static synchronized void msgSendCard(SdkState st, String to, String msgId, String xml, boolean spam,
            Callback<MessageResult> cb) {
        send(st, to, false, msgId, cb, xml(xml, false));
    }

    public static synchronized void msgGpSendCard(SdkState st, String groupUri, String conversationId, String msgId,
            String xml, boolean spam, Callback<MessageResult> cb) {
        send(st, groupUri, true, msgId, cb, xml(xml, false));
    }

    /** There are no public accounts on this server. */
    public static synchronized void msgPubSendText(SdkState st, String dest, String msgId, String text, boolean spam,
            Callback<MessageResult> cb) {
        cb.run(result(message(msgId), 404));
    }

    public static synchronized void msgPubSendFile(SdkState st, String dest, String msgId, String path,
            int origPicSize, String mime, boolean is403, int picWidth, String dbPath, int msgType,
            Callback<MessageResult> cb) {
        cb.run(result(message(msgId), 404));
    }

    /**
     * Tells the sender of msgId of its fate (a ReportType). A report is not a message of its own, so it has no
     * result: one on message_send_result would mark the reported message as sent.
     */
    public static synchronized void msgSendReport(SdkState st, String dest, String msgId, int type, int again,
            String destType, Callback<MessageResult> cb) {
        Account me = self(st);
        Account a = account(dest);
        boolean v3 = v3(st);
        if (me != null && st.online && a != null) {
            sip(false, "MESSAGE", uri(a.number), me.number);
            push(a, v3, s -> {
                sip(true, "MESSAGE", uri(a.number), me.number);
                ReportMessageSession r = new ReportMessageSession();
                r.from = name(me, v3);
                r.to = name(a, v3);
                r.imdnId = msgId;
                r.reportType = type;
                s.listeners.report.run(r);
            });
        }
    }

    /** Read and similar marks are the user's own business; the server only takes note. */
    public static synchronized void msgSetStatus(SdkState st, String dest, String msgId, int status, int isCancel,
            Callback<MessageResult> cb) {
        cb.run(result(message(msgId), st.online ? 200 : -1));
    }

    public static synchronized void msgSetConvStatus(SdkState st, String conversationId, String msgId, int sendType,
            int status, Callback<MessageResult> cb) {
        cb.run(result(message(msgId), st.online ? 200 : -1));
    }

    public static synchronized void complainText(SdkState st, String dest, String msgId, String spamFrom,
            String spamTo, long time, Callback<MessageResult> cb) {
        cb.run(result(message(msgId), st.online ? 200 : -1));
    }

    public static synchronized void complainFile(SdkState st, String dest, String msgId, String fileName, String dir,
            int available, String spamFrom, String spamTo, long picWidth, Callback<MessageResult> cb) {
        cb.run(result(message(msgId), st.online ? 200 : -1));
    }

    /** A short link for a message to a number that isn't a V3 user: text, or a file's path. */
    public static synchronized void msg2Shorturl(SdkState st, String msgId, int msgType, String text, String fileUrl,
            Callback<Msg2ShorturlResult> cb) {
        Msg2ShorturlResult r = new Msg2ShorturlResult();
        r.imdnId = msgId;
        String content = TextUtils.isEmpty(text) ? fileUrl : text;
        if (st.online && !TextUtils.isEmpty(content)) {
            r.shorturl = LINK_HOST + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            links.put(r.shorturl, content);
        }
        cb.run(result(r, !st.online ? -1 : r.shorturl == null ? 400 : 200));
    }

    /** Fetches a received file (by its transfer id) into path. */
    public static synchronized void msgFetchFile(SdkState st, String conversationId, String msgId, int msgType,
            String path, int size, String fileType, String transferId, int destType, int subFlag, String meta,
            boolean spam, Callback<FetchFileResult> cb) {
        fetch(st, files.get(transferId), path, msgId, cb);
    }

    /** Fetches what a short link stands for, when that is a file. */
    public static synchronized void msgHttpFetch(SdkState st, String msgId, int msgType, String path, int offset,
            int size, String link, Callback<FetchFileResult> cb) {
        String content = links.get(link);
        fetch(st, content == null || !new File(content).isFile() ? null : new File(content), path, msgId, cb);
    }

    private static void fetch(SdkState st, File stored, String path, String msgId, Callback<FetchFileResult> cb) {
        FetchFileResult r = new FetchFileResult();
        r.imdnId = msgId;
        int code = !st.online ? -2 : stored == null ? 404 : copy(stored, new File(path), null, null) ? 200 : 500;
        r.filePath = code == 200 ? path : null;
        cb.run(result(r, code));
    }

    /**
     * Sends to each user dest names (numbers or user ids, ";" between them), or to the other members of the group
     * it names; each gets what delivery leaves, and the sender the result.
     */
    private static void send(SdkState st, String dest, boolean toGroup, String msgId, Callback<MessageResult> cb,
            Delivery delivery) {
        Account me = self(st);
        Group g = toGroup ? group(dest) : null;
        List<Account> to = new ArrayList<>();
        if (g != null) {
            to.addAll(g.members.keySet());
            to.remove(me);
        } else if (!toGroup) {
            for (String address : TextUtils.split(dest == null ? "" : dest, ";")) {
                to.add(account(address));
            }
        }
        boolean v3 = v3(st);
        if (me == null || !st.online) {
            cb.run(result(message(msgId), -1));
        } else if (g == null ? to.isEmpty() || to.contains(null) : !g.members.containsKey(me)) {
            cb.run(result(message(msgId), g == null ? 404 : 403));
        } else {
            if (g != null) {
                sip(false, "MESSAGE", g.uri, me.number);
            }
            for (Account a : to) {
                if (g == null) {
                    sip(false, "MESSAGE", uri(a.number), me.number);
                }
                Map<String, Object> header = new HashMap<>();
                header.put("from", name(me, v3));
                header.put("to", g != null ? g.uri : name(a, v3));
                header.put("chatType", (g != null ? ChatType.GROUP : ChatType.SINGLE).value());
                header.put("imdnId", msgId);
                header.put("sendTime", System.currentTimeMillis() / 1000);
                header.put("needReport", true);
                push(a, v3, s -> {
                    sip(true, "MESSAGE", g != null ? g.uri : uri(a.number), me.number);
                    delivery.to(s, header);
                });
            }
            cb.run(result(message(msgId), 200));
        }
    }

    /**
     * Uploads the file to the server's store, reporting the progress to the sender, then sends it. The receiving
     * engine fetches a voice note, a card or a location into its user's storage at once, and makes a picture's
     * thumbnail there; the app fetches the rest.
     */
    private static void sendFile(SdkState st, String dest, boolean toGroup, String msgId, String path, String mime,
            int msgType, Callback<MessageResult> cb) {
        File file = new File(path);
        String transferId = UUID.randomUUID().toString();
        File stored = new File(st.context.getFilesDir(), "rcs-server/" + transferId);
        if (self(st) != null && st.online) {
            if (!copy(file, stored, st, msgId)) {
                cb.run(result(message(msgId), 500));
                return;
            }
            files.put(transferId, stored);
        }
        ContentType type = contentType(mime);
        send(st, dest, toGroup, msgId, cb, burn(msgType, (s, m) -> {
            m.put("contentType", type.value());
            m.put("fileName", file.getName());
            m.put("fileSize", stored.length());
            m.put("transferId", transferId);
            File fetched = new File(storage(s), msgId + "_" + file.getName());
            if ((type == ContentType.AUDIO || type == ContentType.VCARD || type == ContentType.LOCATION)
                    && copy(stored, fetched, null, null)) {
                m.put("filePath", fetched.getPath());
            } else if (type == ContentType.PICTURE && thumbnail(stored, fetched)) {
                m.put("thumbnailPath", fetched.getPath());
            }
            s.listeners.file.run(session(m, FTMessageSession.class));
        }));
    }

    private static ContentType contentType(String mime) {
        String m = mime == null ? "" : mime;
        return m.startsWith("image/") ? ContentType.PICTURE : m.startsWith("audio/") ? ContentType.AUDIO
                : m.startsWith("video/") ? ContentType.VIDEO : m.equals("text/vcard") ? ContentType.VCARD
                : m.endsWith("rcspushlocation+xml") ? ContentType.LOCATION : ContentType.OTHER;
    }

    /** A 1-1 text or file of message type 1 is burnt after reading. */
    private static Delivery burn(int msgType, Delivery delivery) {
        return (s, m) -> {
            m.put("isBurn", msgType == 1);
            delivery.to(s, m);
        };
    }

    private static Delivery text(String text, String ccNumber) {
        return (s, m) -> {
            m.put("content", text);
            m.put("ccNumber", ccNumber);
            s.listeners.text.run(session(m, TextMessageSession.class));
        };
    }

    private static Delivery vemoticon(String id, String name) {
        return (s, m) -> {
            m.put("vemoticonId", id);
            m.put("vemoticonName", name);
            s.listeners.vemoticon.run(session(m, EmoticonSession.class));
        };
    }

    private static Delivery cloudfile(String name, String url, String size) {
        return (s, m) -> {
            m.put("cloudfileName", name);
            m.put("cloudfileUrl", url);
            m.put("cloudfileSize", size);
            s.listeners.cloudfile.run(session(m, CloudfileSession.class));
        };
    }

    private static Delivery xml(String xml, boolean redbag) {
        return (s, m) -> {
            m.put("contentXml", xml);
            if (redbag) {
                s.listeners.redbag.run(session(m, RedBagSession.class));
            } else {
                s.listeners.card.run(session(m, CardMessageSession.class));
            }
        };
    }

    private static <T> T session(Map<String, Object> fields, Class<T> type) {
        return JsonUtils.fromJson(JsonUtils.toJson(fields), type);
    }

    private static MessageResult message(String msgId) {
        MessageResult r = new MessageResult();
        r.imdnId = msgId;
        return r;
    }

    // ---- groups

    public static synchronized void createGroup(SdkState st, String name, String members, String extra,
            Callback<GroupOpResult> cb) {
        Account me = self(st);
        if (me == null || !st.online) {
            cb.run(op(null, GroupOpEnum.CREATE_GROUP, -1));
            return;
        }
        Group g = new Group();
        g.uri = "sip:" + UUID.randomUUID() + "@group";
        g.conversationId = UUID.randomUUID().toString();
        g.subject = name;
        g.members.put(me, member(me, GroupMemberInfo.ROLE_CHAIRMAN));
        groups.add(g);
        cb.run(op(g, GroupOpEnum.CREATE_GROUP, 200));
        invite(g, me, members, v3(st));
        pushInfo(g, v3(st));
    }

    public static synchronized void inviteGroupMember(SdkState st, String name, String uri, String members,
            Callback<GroupOpResult> cb) {
        Group g = memberOf(st, name, uri, cb);
        if (g != null) {
            cb.run(op(g, null, 200));
            invite(g, self(st), members, v3(st));
        }
    }

    /** An invited user becomes a member. */
    public static synchronized void joinGroup(SdkState st, String name, String uri, Callback<GroupOpResult> cb) {
        Account me = self(st);
        Group g = group(name) != null ? group(name) : group(uri);
        int code = me == null || !st.online ? -1 : g == null ? 404
                : g.invited.remove(me) || g.members.containsKey(me) ? 200 : 403;
        cb.run(op(g, GroupOpEnum.JOIN_GROUP, code));
        if (code == 200 && !g.members.containsKey(me)) {
            g.members.put(me, member(me, GroupMemberInfo.ROLE_PARTICIPANT));
            pushInfo(g, v3(st));
        }
    }

    /** A leaving chairman hands the chair on; the last one to leave ends the group. */
    public static synchronized void exitGroup(SdkState st, String name, String uri, Callback<GroupOpResult> cb) {
        Group g = memberOf(st, name, uri, cb);
        if (g != null) {
            GroupMemberInfo left = g.members.remove(self(st));
            cb.run(op(g, GroupOpEnum.EXIT_GROUP, 200));
            if (g.members.isEmpty()) {
                groups.remove(g);
            } else {
                if (left.role == GroupMemberInfo.ROLE_CHAIRMAN) {
                    g.members.values().iterator().next().role = GroupMemberInfo.ROLE_CHAIRMAN;
                }
                pushInfo(g, v3(st));
            }
        }
    }

    public static synchronized void gpModifySubject(SdkState st, String name, String uri, String subject,
            Callback<GroupOpResult> cb) {
        Group g = memberOf(st, name, uri, cb);
        if (g != null) {
            g.subject = subject;
            cb.run(op(g, null, 200));
            pushInfo(g, v3(st));
        }
    }

    /** The chairman removes members; they are told they were booted. */
    public static synchronized void gpRemoveUser(SdkState st, String name, String uri, String members,
            Callback<GroupOpResult> cb) {
        Group g = chairOf(st, name, uri, cb);
        if (g != null) {
            cb.run(op(g, null, 200));
            for (String address : TextUtils.split(members, ";")) {
                Account a = account(address);
                if (a != null && a != self(st) && g.members.remove(a) != null) {
                    event(a, v3(st), g, GroupEventType.BOOTED, self(st));
                }
            }
            pushInfo(g, v3(st));
        }
    }

    /** The chairman hands the chair to another member. */
    public static synchronized void gpChangeManager(SdkState st, String name, String uri, String member,
            Callback<GroupOpResult> cb) {
        Group g = chairOf(st, name, uri, cb);
        GroupMemberInfo next = g == null ? null : g.members.get(account(member));
        if (g != null) {
            cb.run(op(g, null, next == null ? 404 : 200));
        }
        if (next != null) {
            g.members.get(self(st)).role = GroupMemberInfo.ROLE_PARTICIPANT;
            next.role = GroupMemberInfo.ROLE_CHAIRMAN;
            pushInfo(g, v3(st));
        }
    }

    /** The caller's name in the group. */
    public static synchronized void gpModifyNickName(SdkState st, String name, String uri, String nickname,
            Callback<GroupOpResult> cb) {
        Group g = memberOf(st, name, uri, cb);
        if (g != null) {
            g.members.get(self(st)).displayName = nickname;
            cb.run(op(g, null, 200));
            pushInfo(g, v3(st));
        }
    }

    /** The group's members reach the caller as a group_info session. */
    public static synchronized void subGroupInfo(SdkState st, String uri, Callback<GroupOpResult> cb) {
        Group g = memberOf(st, uri, uri, cb);
        if (g != null) {
            cb.run(op(g, null, 200));
            st.listeners.groupInfo.run(info(g));
        }
    }

    /** The groups the caller is a member of reach it as a group_list session. */
    public static synchronized void subGroupList(SdkState st, String gpInfo, Callback<GroupOpResult> cb) {
        Account me = self(st);
        cb.run(op(null, null, me == null || !st.online ? -1 : 200));
        if (me != null && st.online) {
            GroupListSession list = new GroupListSession();
            list.syncMode = GroupListSession.SYNCMODE_FULL;
            List<com.obvalin.sdk.session.Group> mine = new ArrayList<>();
            for (Group g : groups) {
                if (g.members.containsKey(me)) {
                    com.obvalin.sdk.session.Group one = new com.obvalin.sdk.session.Group();
                    one.uri = g.uri;
                    one.subject = g.subject;
                    mine.add(one);
                }
            }
            list.groups = mine.toArray(new com.obvalin.sdk.session.Group[0]);
            st.listeners.groupList.run(list);
        }
    }

    /** A group by its uri or conversation id. */
    private static Group group(String id) {
        for (Group g : groups) {
            if (g.uri.equals(id) || g.conversationId.equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** The group a call names when the caller is a logged-in member of it; otherwise the call fails with null. */
    private static Group memberOf(SdkState st, String name, String uri, Callback<GroupOpResult> cb) {
        Account me = self(st);
        Group g = group(name) != null ? group(name) : group(uri);
        int code = me == null || !st.online ? -1 : g == null ? 404 : g.members.containsKey(me) ? 200 : 403;
        if (code != 200) {
            cb.run(op(g, null, code));
        }
        return code == 200 ? g : null;
    }

    private static Group chairOf(SdkState st, String name, String uri, Callback<GroupOpResult> cb) {
        Group g = memberOf(st, name, uri, cb);
        if (g != null && g.members.get(self(st)).role != GroupMemberInfo.ROLE_CHAIRMAN) {
            cb.run(op(g, null, 403));
            return null;
        }
        return g;
    }

    private static void invite(Group g, Account by, String members, boolean v3) {
        for (String address : TextUtils.split(members == null ? "" : members, ";")) {
            Account a = account(address);
            if (a != null && !g.members.containsKey(a) && g.invited.add(a)) {
                event(a, v3, g, GroupEventType.INVITED, by);
            }
        }
    }

    private static void event(Account to, boolean v3, Group g, GroupEventType type, Account source) {
        push(to, v3, s -> {
            GroupEventSession e = new GroupEventSession();
            e.eventType = type.value();
            e.groupUri = g.uri;
            e.subject = g.subject;
            e.source = NgccTextUtils.getInternationalNumber(source.number);
            s.listeners.groupEvent.run(e);
        });
    }

    private static void pushInfo(Group g, boolean v3) {
        for (Account a : g.members.keySet()) {
            push(a, v3, s -> s.listeners.groupInfo.run(info(g)));
        }
    }

    private static GroupSession info(Group g) {
        GroupSession s = new GroupSession();
        s.groupUri = g.uri;
        s.subject = g.subject;
        s.state = 1;
        s.members = g.members.values().toArray(new GroupMemberInfo[0]);
        return s;
    }

    private static GroupMemberInfo member(Account a, int role) {
        GroupMemberInfo m = new GroupMemberInfo();
        m.user = NgccTextUtils.getInternationalNumber(a.number);
        m.displayName = a.nickname;
        m.role = role;
        m.status = GroupMemberInfo.STATUS_CONNECTED;
        return m;
    }

    private static GroupOpResult op(Group g, GroupOpEnum op, int code) {
        GroupOpResult r = new GroupOpResult();
        if (g != null) {
            r.groupUri = g.uri;
            r.conversationId = g.conversationId;
            r.subject = g.subject;
        }
        r.op = op == null ? 0 : op.value();
        return result(r, code);
    }

    // ---- capabilities and presence

    /** 200 with the user's capabilities while its RCS state is logged in, 480 while not, 404 for no such user. */
    public static synchronized void capsexchange(SdkState st, String number, Callback<CapsResult> cb) {
        Account a = account(number);
        CapsResult r = a == null ? new CapsResult() : JsonUtils.fromJson(JsonUtils.toJson(a.caps), CapsResult.class);
        r.number = number;
        cb.run(result(r, !st.online ? -1 : a == null ? 404 : online(a, false) ? 200 : 480));
    }

    /** Whether the V3 user is logged in; 404 for no such user. */
    public static synchronized void getPresence(SdkState st, String contact, Callback<GetPresenceResult> cb) {
        Account a = account(contact);
        GetPresenceResult r = new GetPresenceResult();
        if (a != null) {
            r.userId = a.userId;
            r.presence = (online(a, true) ? PresenceEnum.ONLINE : PresenceEnum.OFFLINE).value();
        }
        cb.run(result(r, a == null ? 404 : 200));
    }

    public static synchronized void subPresence(SdkState st, String contacts, Callback<GetPresenceResult> cb) {
        for (String contact : contacts.split("[;,]")) {
            getPresence(st, contact, cb);
        }
    }

    public static synchronized void unSubPresence(SdkState st, String contacts, Callback<GetPresenceResult> cb) {
        cb.run(result(new GetPresenceResult(), 200));
    }

    // ---- user info, profile and portrait

    public static synchronized void userGetInfo(SdkState st, String user, Callback<UserInfoResult> cb) {
        Account a = account(user);
        UserInfoResult r = new UserInfoResult();
        r.userInfos = a == null ? new UserInfo[0] : new UserInfo[] {info(a)};
        cb.run(result(r, a == null ? 404 : 200));
    }

    public static synchronized void userGetProfile(SdkState st, String user, Callback<UserProfileResult> cb) {
        cb.run(profile(TextUtils.isEmpty(user) ? self(st) : account(user)));
    }

    /** Sets the caller's nickname, signature (param) and password where given. */
    public static synchronized void userSetProfile(SdkState st, String name, String birth, String addr, String career,
            int gender, String password, String param, Callback<UserProfileResult> cb) {
        Account me = self(st);
        if (me == null || !st.online) {
            cb.run(result(new UserProfileResult(), -1));
            return;
        }
        me.nickname = name != null ? name : me.nickname;
        me.impresa = param != null ? param : me.impresa;
        me.password = TextUtils.isEmpty(password) ? me.password : password;
        cb.run(profile(me));
    }

    public static synchronized void userSetPortrait(SdkState st, String path, Callback<UserPortraitResult> cb) {
        Account me = self(st);
        UserPortraitResult r = new UserPortraitResult();
        int code = me == null || !st.online ? -1 : 500;
        File stored = new File(st.context.getFilesDir(), "rcs-server/portrait-" + UUID.randomUUID());
        if (code == 500 && copy(new File(path), stored, null, null)) {
            me.portrait = stored;
            me.portraitVersion++;
            r.uid = me.userId;
            r.filePath = path;
            code = 200;
        }
        cb.run(result(r, code));
    }

    /** A copy of the user's portrait in the caller's storage. */
    public static synchronized void userGetPortrait(SdkState st, int userId, boolean big,
            Callback<UserPortraitResult> cb) {
        Account a = account(String.valueOf(userId));
        UserPortraitResult r = new UserPortraitResult();
        r.uid = userId;
        File copy = new File(storage(st), "portrait_" + userId + (big ? "_big" : "") + ".jpg");
        int code = a == null || a.portrait == null ? 404 : copy(a.portrait, copy, null, null) ? 200 : 500;
        r.filePath = code == 200 ? copy.getPath() : null;
        cb.run(result(r, code));
    }

    private static UserInfo info(Account a) {
        UserInfo u = new UserInfo();
        u.userId = a.userId;
        u.username = NgccTextUtils.getInternationalNumber(a.number);
        u.nickname = a.nickname;
        u.impresa = a.impresa;
        u.portraitVersion = a.portraitVersion;
        return u;
    }

    private static UserProfileResult profile(Account a) {
        UserProfileResult r = new UserProfileResult();
        if (a != null) {
            r.userId = a.userId;
            r.nickname = a.nickname;
        }
        return result(r, a == null ? 404 : 200);
    }

    // ---- users and their states

    /** The engine's SIP log, which the app keeps under "sip.tx": a line for each request sent or received. */
    private static void sip(boolean received, String method, String to, String from) {
        NLog.i("sip.tx", (received ? "received " : "sent ") + method + " " + to + " from " + uri(from));
    }

    private static String uri(String number) {
        return "sip:" + NgccTextUtils.getInternationalNumber(number);
    }

    private static <T extends ActionResult> T result(T r, int code) {
        r.errorCode = code;
        return r;
    }

    private static String bare(SdkState st) {
        return st.conf.getNumber().replace("_v3", "");
    }

    private static boolean v3(SdkState st) {
        return st.conf.getNumber().endsWith("_v3");
    }

    private static Account self(SdkState st) {
        return accounts.get(bare(st));
    }

    /** The account an address names: a V3 user id, or a number in any of its forms. */
    private static Account account(String address) {
        for (Account a : accounts.values()) {
            if (String.valueOf(a.userId).equals(address)) {
                return a;
            }
        }
        return address == null ? null : accounts.get(NgccTextUtils.getNationalNumber(address));
    }

    /** How a user is named to V3 users (its user id) or to RCS users (its number). */
    private static String name(Account a, boolean v3) {
        return v3 ? String.valueOf(a.userId) : NgccTextUtils.getInternationalNumber(a.number);
    }

    private static SdkState state(Account a, boolean v3) {
        for (SdkState s : states) {
            if (s.conf.getNumber().equals(a.number + (v3 ? "_v3" : ""))) {
                return s;
            }
        }
        return null;
    }

    private static boolean online(Account a, boolean v3) {
        SdkState s = state(a, v3);
        return s != null && s.online;
    }

    /** Gives the user's V3 or RCS state what the server sends it, now if it is logged in, else when it logs in. */
    private static void push(Account a, boolean v3, Listener<SdkState> delivery) {
        SdkState s = state(a, v3);
        if (s != null && s.online) {
            delivery.run(s);
        } else {
            String key = a.number + (v3 ? "_v3" : "");
            if (!held.containsKey(key)) {
                held.put(key, new ArrayList<Listener<SdkState>>());
            }
            held.get(key).add(delivery);
        }
    }

    /** Where the user's engine keeps the files it fetches: the storage its settings name, else the app's files. */
    private static File storage(SdkState st) {
        return st.conf.storage != null ? new File(st.conf.storage) : st.context.getFilesDir();
    }

    /** A picture's thumbnail, about 160 pixels on its long side. */
    private static boolean thumbnail(File picture, File to) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 160);
        Bitmap small = BitmapFactory.decodeFile(picture.getPath(), options);
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            return small != null && small.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            LogUtil.e("SdkApi", e);
            return false;
        }
    }

    /** Copies a file; with the sender's state given, each chunk is reported to it as upload progress. */
    private static boolean copy(File from, File to, SdkState sender, String msgId) {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (sender != null) {
                    ReportMessageSession progress = new ReportMessageSession();
                    progress.imdnId = msgId;
                    progress.reportType = ReportType.FILE_PROGRESS.value();
                    progress.reportValue = done + "/" + from.length();
                    sender.listeners.fileProgress.run(progress);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("SdkApi", e);
            return false;
        }
    }

    /** Delivers a text SMS from the service number to this phone, as the network would: a 3GPP SMS-DELIVER PDU. */
    private static void sms(Context context, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(4); // SMS-DELIVER, no more messages
        pdu.write(SMS_SENDER.length());
        pdu.write(0x81); // national number
        semiOctets(pdu, SMS_SENDER);
        pdu.write(0); // protocol identifier
        pdu.write(8); // UCS-2
        semiOctets(pdu, new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + "00");
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
    }
}
