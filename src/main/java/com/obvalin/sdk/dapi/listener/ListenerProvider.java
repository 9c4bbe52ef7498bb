/*
 * Builds, for one user, the listener for each kind of pushed session and exposes them as fields
 * for the SDK to call. Each SessionListener is tied to the SDK state, a context and a broadcast
 * action made from the common prefix. Group info, provisioning and AV use their own listener
 * classes. The fields stay null until setSdkState runs, either from the constructor or later.
 */
package com.obvalin.sdk.dapi.listener;

import android.content.Context;

import com.obvalin.sdk.Listener;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.AvSession;
import com.obvalin.sdk.session.CardMessageSession;
import com.obvalin.sdk.session.CloudfileSession;
import com.obvalin.sdk.session.EmoticonSession;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupListSession;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.session.ProvisionSession;
import com.obvalin.sdk.session.PubMessageSession;
import com.obvalin.sdk.session.RedBagSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;

/**
 * 一个用户的全部监听：SDK推送的每种会话各有一个，以对应的action广播
 */
public class ListenerProvider {
    /**
     * Common action prefix; each listener appends its own suffix.
     */
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";

    /**
     * Kept so that setSdkState can build the listeners after construction.
     */
    private Context context;

    public Listener<LoginStateSession> loginState;
    public Listener<TextMessageSession> text;
    public Listener<FTMessageSession> file;
    /**
     * Progress updates reuse ReportMessageSession but travel on their own action, apart from
     * report.
     */
    public Listener<ReportMessageSession> fileProgress;
    public Listener<ReportMessageSession> report;
    public Listener<EmoticonSession> vemoticon;
    public Listener<CloudfileSession> cloudfile;
    public Listener<PubMessageSession> pub;
    public Listener<CardMessageSession> card;
    public Listener<RedBagSession> redbag;
    public Listener<GroupSession> groupInfo;
    public Listener<GroupListSession> groupList;
    public Listener<GroupEventSession> groupEvent;
    public Listener<ProvisionSession> provision;
    public Listener<AvSession> av;

    public ListenerProvider(Sdk.SdkState sdkState, Context context) {
        this.context = context;
        // With a null state every field stays null, so setSdkState must be called before any push
        // is delivered.
        if (sdkState != null) {
            setSdkState(sdkState);
        }
    }

    /**
     * The listeners name the state's number as "owner", so they are made once the state exists.
     */
    public void setSdkState(Sdk.SdkState sdkState) {
        // Each call replaces every listener with a new one for the given state; anyone holding the
        // old objects keeps the old state.
        loginState = new SessionListener<>(sdkState, context, A + "login_state_session");
        text = new SessionListener<>(sdkState, context, A + "message_text_session");
        file = new SessionListener<>(sdkState, context, A + "message_file_session");
        fileProgress = new SessionListener<>(sdkState, context, A + "message_file_progress_session");
        report = new SessionListener<>(sdkState, context, A + "message_report_session");
        vemoticon = new SessionListener<>(sdkState, context, A + "message_vemoticon_session");
        cloudfile = new SessionListener<>(sdkState, context, A + "message_cloudfile_session");
        pub = new SessionListener<>(sdkState, context, A + "message_public_session");
        // card and redbag carry an extra "message." segment in their action, so receivers must
        // register that exact string.
        card = new SessionListener<>(sdkState, context, A + "message.message_card_session");
        redbag = new SessionListener<>(sdkState, context, A + "message.message_redbag_session");
        // These three listeners set their own actions, so no action string is passed to them here.
        groupInfo = new GroupListener(sdkState, context);
        groupList = new SessionListener<>(sdkState, context, A + "group_list_session");
        groupEvent = new SessionListener<>(sdkState, context, A + "group_event_session");
        provision = new ProvisionListener(sdkState, context);
        av = new AvListener(sdkState, context);
    }
}
