/*
 * Sends RCS messages that are waiting in the chat-info table. sendMessage ignores its token and
 * posts a job to the app's async handler. The job queries every ChatInfo row whose STATUS is
 * pending and dispatches each one through RCSMessageManager. A row then moves to sending, or to
 * failed if dispatch throws. V3TORCSSMS rows go one of two ways: with stored extensions they are
 * sent as a text that carries a short URL; without them a short-URL request is made for their
 * content. All other rows are sent directly as a MessageArg built from the row.
 */
package com.android.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsApp;
import com.android.mms.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.MsgTypeEnum;
import com.obvalin.sdk.result.v3.Msg2ShorturlResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

public class RCSMessageSender implements MessageSender {
    /**
     * Used later on the async handler thread for the content resolver, string resources and status
     * updates.
     */
    private Context context;

    public RCSMessageSender(Context context) {
        this.context = context;
    }

    @Override
    public boolean sendMessage(long token) {

        // The query and the sends run later on the shared async handler, so the caller returns at
        // once and the boolean result says nothing about delivery.
        MmsApp.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String where = "STATUS=?";
                // Only pending rows are picked up, so rows already moved to sending by an earlier
                // run are not sent again here.
                String[] whereArgs = { String.valueOf(Status.pending.getValue()) };

                Cursor cursor = context.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, where,
                        whereArgs, null);

                // A null cursor skips all the work, including the elapsed-time log.
                if(cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            ChatInfo chatInfo = ChatInfo.readEntity(cursor);
                            MessageArg arg = MessageHelper.fromChatInfo(chatInfo);
                            Log.v(TAG, "sendRcsMessage() imdnID:" + chatInfo.getImdnId()
                                    + ", to:" + chatInfo.getMsgTo()
                                    + ", chatInfo:" + chatInfo
                                    + ", arg:" + arg);
                            MessageType messageType = chatInfo.getMessageType();
                            NLog.d(TAG, "messageType" + messageType);
                            // Only this check guards against a null type; the direct-send branch
                            // compares the type with V3IP by reference, so a null type sends with
                            // the raw owner.
                            if (messageType != null
                                    && messageType.value() == MessageType.V3TORCSSMS.value()) {
                                // Non-empty extensions are parsed as a Msg2ShorturlResult. Its
                                // shorturl field is appended to the rt_your_friend_short_url
                                // string and sent from the logged-in number as text, reusing the
                                // stored message ID and chat URI.
                                if (!TextUtils.isEmpty(chatInfo.getExtensions())) {
                                    try {
                                        Gson gson = new Gson();
                                        Msg2ShorturlResult result = gson.fromJson(
                                                chatInfo.getExtensions(),
                                                new TypeToken<Msg2ShorturlResult>() {
                                                }.getType());
                                        MessageArg args = MessageHelper.loadMessageArg(context,
                                                chatInfo.getId());
                                        TextMessageArg textArg = new TextMessageArg(
                                                args.getMessageID(),
                                                args.getChatUri(),
                                                context.getString(R.string.rt_your_friend_short_url)
                                                        + result.shorturl,
                                                true);
                                        RCSMessageManager.sendMessage(LoginState.getNumber(),
                                                textArg, null);
                                    } catch (Exception e) {
                                        // Any exception while parsing, loading the stored arg or
                                        // sending marks the row failed and skips the move to
                                        // sending.
                                        NLog.e(TAG, e);
                                        MessageHelper.changeStatus(context, chatInfo.getId(),
                                                Status.failed);
                                        continue;
                                    }
                                } else {
                                    // msgType stays 0 for content types other than picture, audio
                                    // and text. For example, an AUDIO row gets the Audio code and
                                    // goes through the non-text call below.
                                    int msgType = 0;
                                    if (chatInfo.getContentType().value() == ContentType.PICTURE
                                            .value()) {
                                        msgType = MsgTypeEnum.Image.getCode();
                                    } else if (chatInfo.getContentType().value() == ContentType.AUDIO
                                            .value()) {
                                        msgType = MsgTypeEnum.Audio.getCode();
                                    } else if (chatInfo.getContentType().value() == ContentType.TEXT
                                            .value()) {
                                        msgType = MsgTypeEnum.Text.getCode();
                                    }
                                    try {
                                        // Text content is passed as the fourth argument. For
                                        // pictures, audio and any other type, the content goes in
                                        // the fifth argument and the fourth is an empty string.
                                        if (msgType == MsgTypeEnum.Text.getCode()) {
                                            RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(),
                                                    String.valueOf(chatInfo.getId()),
                                                    msgType,
                                                    chatInfo.getContent(), "", null);

                                        } else {
                                            RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(),
                                                    String.valueOf(chatInfo.getId()),
                                                    msgType,
                                                    "", chatInfo.getContent(), null);
                                        }
                                    } catch (Exception e) {
                                        NLog.e(TAG, e);
                                        MessageHelper.changeStatus(context, chatInfo.getId(),
                                                Status.failed);
                                        continue;
                                    }
                                }
                            } else {
                                try {
                                    NLog.i(TAG, "info is " + chatInfo.toString());
                                    // V3IP rows send as the owner mapped through
                                    // LoginState.getOwnerV3; all other rows send as the stored
                                    // owner.
                                    RCSMessageManager
                                            .sendMessage(
                                                    chatInfo.getMessageType() == MessageType.V3IP ? LoginState
                                                            .getOwnerV3(chatInfo.getOwner())
                                                            : chatInfo.getOwner(), arg, null);
                                } catch (Exception e) {
                                    // On a failed direct send the row is marked failed before
                                    // logging, and continue keeps it from being set to sending.
                                    MessageHelper.changeStatus(context, chatInfo.getId(),
                                            Status.failed);
                                    Log.e(TAG, "", e);
                                    continue;
                                }
                            }

                            // Reached only when no branch hit continue, so a row becomes sending
                            // after every dispatch that did not throw.
                            MessageHelper.changeStatus(context, chatInfo.getId(), Status.sending);
                        }
                    } finally {
                        // Closing in finally releases the cursor even when reading or sending a
                        // row throws something the inner handlers do not catch.
                        cursor.close();
                    }
                    Log.d(TAG, "sendRcsMessage() elapse-time:" + (System.currentTimeMillis() - time) + "ms");
                }

            }
        });

        return false;
    }

    public static final String TAG = "RCSMessageSender";

    public static final boolean PRINT_LOG = true;

}
