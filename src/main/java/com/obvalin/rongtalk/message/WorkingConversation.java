/*
 * Keeps the state of one open chat: the merged RCS and SMS/MMS conversation, the recipients picked
 * before it exists, the chat mode, SIM mode, registration, peer online state and burn support.
 * Static factories create an empty, loaded or wrapped instance, and setConversation derives the
 * chat mode from the conversation it is given. sendMessage first makes sure a stored thread
 * exists, then fills each ChatInfo and hands it to the SMS/MMS path or the RCS sender. The inner
 * MessageStateObserver is attached by registerAllListeners and turns content, broadcast,
 * preference, contact and capability events into runnables on the main handler. Those runnables
 * call back into this object and into a ConversationStatusListener, and most status changes reach
 * that listener through posts to the main handler.
 */
package com.obvalin.rongtalk.message;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Telephony_;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.data.PagedMergeCursor;
import com.android.mms.transaction.DoubleSimHelper;
import com.baidu.mobstat.StatService;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.ui.widget.Recipient;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.obvalin.ucommon.AnimHandler;
import com.google.android.interrcsmms.MmsException;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.BroadcastHelper;
import com.quavora.ucp.data.CapabilityCache;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.OppsiteStatus;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.UserInfo;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Instances come only from createEmpty, load and create, because the constructor is private. Each
 * instance owns one MessageStateObserver and one capability polling task, and both must be stopped
 * through unregisterAllListeners.
 */
public class WorkingConversation {

    // sms/mms single
    public static final int CHAT_MODE_SMS = 1;
    // rcs single
    public static final int CHAT_MODE_RCS_SINGLE = 3;
    // rcs group
    public static final int CHAT_MODE_RCS_GROUP = 4;
    // rcs broadcast
    public static final int CHAT_MODE_RCS_BROADCAST = 5;
    //public account
    public static final int CHAT_MODE_RCS_PUBLIC_ACCOUNT = 6;
    //directed
    public static final int CHAT_MODE_RCS_DIRECTED = 8;
    // sms multi recipients && to be mms
    public static final int CHAT_MODE_SMS_MULTI_RECIPIENTS = 9;
    /**
     * SIM modes use their own values, 10 and 11, apart from the chat modes. They are kept in
     * simMode, which starts at -1, so the first setSimMode call always reports a change.
     */
    public static final int SIM_MODE_SINGLE = 10;
    public static final int SIM_MODE_DOUBLE = 11;

    /**
     * Null while a new chat is being composed. ensureConversation fills it at the first send, and
     * setConversation and reloadConversation replace it.
     */
    private MergeConversation mergeConversation;
    /**
     * Recipients picked on the compose screen, stored by onRecipientChange as the array it was
     * given. While no conversation exists they decide isSingle, isRecipientReady and getNumber.
     */
    private Recipient[] recipients;
    /**
     * Peer number cached by setConversation. UserInfoUpdater compares user info against it.
     */
    private String lastNumber;
    /**
     * The default is RCS_SINGLE, so setting RCS_SINGLE on a fresh instance counts as no change and
     * posts nothing to the listener.
     */
    private int chatMode = CHAT_MODE_RCS_SINGLE;
    private int simMode = -1;
    /**
     * Peer online flag. Only updateFromCaps changes it, through setOnLine, and isOnLine reports it
     * only in RCS single mode.
     */
    private boolean online = false;
    /**
     * Whether the peer supports burn-after-reading messages. It comes from the transientMsg flag
     * of a capability result and is cleared when the conversation goes away.
     */
    private boolean canBurn = false;
    private boolean inBurnMode = false;
    /**
     * True while no stored conversation backs this object. setConversation clears it only when
     * given a conversation that has recipients.
     */
    private boolean creatingConversation= false;
    /**
     * Set by registerAllListeners and cleared by unregisterAllListeners. setConversation and
     * onRegisterStateChange query capability only while it is true.
     */
    private boolean listening = false;
    /**
     * Static, so every instance shares the last peer status taken from a capability result.
     * fillChatInfo passes it on to MessageUtil for each outgoing message.
     */
    public  static  OppsiteStatus oppositeStatus = null;
    /**
     * Static presence value written by OptionUpdater from presence broadcasts and read by
     * fillChatInfo together with oppositeStatus.
     */
    public  static  PresenceEnum oppositeStatusV3 = null;
    /**
     * Created on the first start of polling and then reused, so stopCapabilityPolling can remove
     * the exact instance that is queued on the main handler.
     */
    private Runnable capabilityPollTask;
    /**
     * Read by buildCursor to choose the SMS projection. subListener replaces it when the SIM state
     * changes.
     */
    private DoubleSimHelper simHelper = DoubleSimHelper.current();
    /**
     * Starts from the login online state at construction. After that only setRegistered changes
     * it, from onRegisterStateChange.
     */
    private boolean registered = LoginState.getOnlineState() == LoginState.ON_LINE;

    private void setCreatingConversation(boolean creatingConversation) {
        this.creatingConversation = creatingConversation;
    }

    /**
     * Returns an instance with no conversation and creatingConversation set. Recipients are added
     * later through onRecipientChange, and the stored thread is made at the first send.
     */
    public static WorkingConversation createEmpty() {
        WorkingConversation workingConversation = new WorkingConversation();
        workingConversation.setConversation((MergeConversation) null);
        workingConversation.setCreatingConversation(true);
        return workingConversation;
    }

    /**
     * An empty identifier or a null chat type leaves the instance in the same creating state as
     * createEmpty.
     */
    public static WorkingConversation load(String conversationIdentifier,
                                           ChatType chatType) {
        WorkingConversation workingConversation = new WorkingConversation();
        workingConversation.loadConversation(conversationIdentifier, chatType);
        return workingConversation;
    }

    /**
     * A null conversation, or one without recipients, also leaves the instance in the creating
     * state.
     */
    public static WorkingConversation create(MergeConversation conversation) {
        WorkingConversation workingConversation = new WorkingConversation();
        workingConversation.setConversation(conversation);
        return workingConversation;
    }

    /**
     * The outer object and the observer each keep their own reference to the listener. Setting
     * both here keeps them the same.
     */
    public void setConversationStatusListener(ConversationStatusListener listener) {
        this.statusListener = listener;
        observer.setListener(listener);
    }

    private static final String TAG = "WorkingConversation";
    private ConversationStatusListener statusListener;
    /**
     * Built with this instance so that its runnables can call back into the outer methods.
     */
    private MessageStateObserver observer = new MessageStateObserver(this);

    private WorkingConversation() {

    }

    /**
     * Queues a blocking delete on the async handler and returns 0 at once, before the delete has
     * run.
     */
    public int removeConversation() {
        NLog.i(TAG, "removeConversation");
        App.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                mergeConversation.blockingDelete(false);
            }
        });
        return 0;
    }

    /**
     * The context argument is not read. Nothing is queued when there is no conversation or it has
     * no unread messages.
     */
    public void markConversationRead(Context context) {
        if (mergeConversation == null) {
            NLog.i(TAG, "mark conversation as read but conversation is null");
            return;
        }
        if (!mergeConversation.hasUnread()) {
            NLog.i(TAG,
                    "mark conversation as read but conversation does not have unread messages");
            return;
        }
        App.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                mergeConversation.blockingMarkAsRead();
            }
        });
    }

    /**
     * Every mode other than the two SMS modes counts as RCS, public account and directed chats
     * included.
     */
    public boolean isChatModeRCS() {
        return chatMode != CHAT_MODE_SMS_MULTI_RECIPIENTS && chatMode != CHAT_MODE_SMS;
    }

    /**
     * comment: only support sms/text, audio, picture
     */
    private void reportSendEvent(Context context, ChatInfo chatInfo) {
        // Content types are compared by value(). Types other than text, audio and picture send no
        // statistics event.
        if (chatInfo.getContentType().value() == ContentType.TEXT.value()) {
            StatService.onEvent(context, "send_text_emoji", "send_text_emoji");
        } else if (chatInfo.getContentType().value() == ContentType.AUDIO.value()) {
            StatService.onEvent(context, "voice_send", "voice_send");
        } else if (chatInfo.getContentType().value() == ContentType.PICTURE.value()) {
            StatService.onEvent(context, "local_pic_send", "local_pic_send");
        }
    }



    /**
     * Makes sure a stored thread backs the chat before sending. The new MergeConversation is
     * assigned straight to the field rather than through setConversation, so chatMode,
     * creatingConversation and lastNumber keep their values here.
     */
    private void ensureConversation(Context context) {
        NLog.i(TAG, "send message, chat type = " + chatMode + ", at " + System.currentTimeMillis());
        // The flag is read on entry because loadConversation, through setConversation, clears it.
        // The polling decision at the end needs the value from before this send.
        boolean creatingConversation = isCreatingConversation();
        if (mergeConversation == null) {
            NLog.i(TAG, "conversation is null");
            // One recipient in RCS single mode is loaded by number. That merges any existing SMS
            // thread with the RCS conversation, or makes a placeholder with id -1.
            if (recipients.length == 1
                    && CHAT_MODE_RCS_SINGLE == chatMode) {
                Recipient recipient = recipients[0];
                String number = recipient.number;
                loadConversation(number, ChatType.SINGLE);
            } else {
                // The contact list and the number array are filled in the same order, one entry
                // per recipient.
                ContactList recipientList = new ContactList();
                String[] recipientsString = new String[recipients.length];
                for (int i = 0; i < recipients.length; ++i) {
                    Recipient recipient = recipients[i];
                    recipientList.add(Contact.get(recipient.number, true));
                    recipientsString[i] = recipient.number;
                }
                // A broadcast list is found or created from the formatted names, the numbers
                // joined with ";" and the own number. The result is wrapped with no MMS part.
                if (CHAT_MODE_RCS_BROADCAST == chatMode) {
                    // broadcast conversation
                    RcsConversation conversation = MergeConversation
                            .getRcsConversation(BroadcastHelper
                                    .getOrCreateBroadcastList(
                                            context,
                                            MessageUtil.formatNames(recipientList),
                                            TextUtils.join(";", recipientsString),
                                            LoginState.getNumber()),
                                    LoginState.getNumber(), true);
                    mergeConversation = new MergeConversation(conversation, null);

                } else {
                    // mms conversation
                    NLog.i(TAG, "contactList : " + recipientList.getKey());
                    // Other multi-recipient or SMS cases get or create a telephony thread for the
                    // whole contact list and wrap it with no RCS part.
                    long id = MmsConversation.getOrCreateThreadId(context, recipientList);
                    MmsConversation mmsConversation = MergeConversation.getMmsConversation(id,
                            true, recipientList);
                    NLog.i(TAG, "mms conversation is null ?" + (mmsConversation == null));
                    mergeConversation = new MergeConversation(null, mmsConversation);
                }
            }
        } else if (CHAT_MODE_RCS_BROADCAST == chatMode && mergeConversation.getRThreadId() <= 0
                && mergeConversation.getRConversation() != null) {
            // A broadcast opened for numbers (";" between them) gets its list at its first send.
            String numbers = mergeConversation.getRConversation().getNumber();
            RcsConversation conversation = MergeConversation.getRcsConversation(BroadcastHelper
                    .getOrCreateBroadcastList(context, MessageUtil.formatNames(ContactList.getByNumbers(numbers,
                            false, false)), numbers, LoginState.getNumber()), LoginState.getNumber(), true);
            mergeConversation = new MergeConversation(conversation, null);
        } else if ((CHAT_MODE_SMS == chatMode || CHAT_MODE_SMS_MULTI_RECIPIENTS == chatMode)
                && mergeConversation.getMThreadId() <= 0) {
            ContactList recipients = mergeConversation.getRecipients();
            long id = MmsConversation.getOrCreateThreadId(context, recipients);
            // A thread id of -1 is treated as missing message permission. The method then returns
            // before the polling step, and the conversation is left as it was.
            if (id == -1) {
                Toast.makeText(context, R.string.rt_please_choose_check_message_authority, Toast.LENGTH_LONG).show();
                NLog.i(TAG, " Please check message authority( or permission)! ");
                return;
            }
            MmsConversation mmsConversation = MergeConversation.getMmsConversation(id, true, recipients);
            NLog.i(TAG, "mms conversation is null ?" + (mmsConversation == null));
            mergeConversation = new MergeConversation(null, mmsConversation);
        }
        // Example: one recipient picked on an empty screen gives creating true and isSingle true,
        // so polling starts. Any chat that already existed stops polling here.
        if (creatingConversation && isSingle()) {
            startCapabilityPolling();
        } else {
            stopCapabilityPolling();
        }
    }

    private void fillChatInfo(ChatInfo chatInfo) {
        // Burn is set only when isInBurnMode holds, which requires RCS single mode.
        chatInfo.setIsBurn(isInBurnMode());
        chatInfo.setMsgFrom(LoginState.getNumber());
        chatInfo.setIsNeedReport(true);
        NLog.i(TAG, "chatInfo is " + chatInfo.toString());
        // The target and chat type are filled only when the caller left msgTo empty. Every path
        // then ends in updateChatInfoByLoginStatus with false and the two static peer statuses.
        if (TextUtils.isEmpty(chatInfo.getMsgTo())) {
            ContactList contactList;
            switch (chatMode) {
                case CHAT_MODE_RCS_BROADCAST:
                    // For a broadcast, the target is the broadcast URI held as the RCS
                    // conversation's number. The conversation id is the RCS thread id as a string,
                    // for example "42" for thread 42.
                    String uri = getChatUri();
                    long threadId = mergeConversation.getRThreadId();
                    chatInfo.setMsgTo(uri);
                    chatInfo.setChatType(ChatType.BROADCAST);
                    chatInfo.setConversationId(String.valueOf(threadId));
                    MessageUtil.updateChatInfoByLoginStatus(chatInfo,false,oppositeStatusV3,oppositeStatus);
                    return;
                case CHAT_MODE_RCS_GROUP:
                    // For a group, the target is the group URI, and the conversation id is left as
                    // the caller set it.
                    chatInfo.setMsgTo(getChatUri());
                    chatInfo.setChatType(ChatType.GROUP);
                    break;
                case CHAT_MODE_SMS:
                    // The first recipient's number becomes the target. Control then falls into the
                    // RCS single case, which also sets the chat type to SINGLE.
                    contactList = mergeConversation.getRecipients();
                    if (contactList != null && contactList.size() > 0) {
                        chatInfo.setMsgTo(contactList.get(0).getNumber());
                    }
                    // fall through
                case CHAT_MODE_RCS_SINGLE:
                    // Nothing is set when the recipient list is null or empty.
                    contactList = mergeConversation.getRecipients();
                    if (contactList != null && contactList.size() > 0) {
                        chatInfo.setMsgTo(contactList.get(0).getNumber());
                        chatInfo.setChatType(ChatType.SINGLE);
                    }
                    break;
                case CHAT_MODE_SMS_MULTI_RECIPIENTS:
                    contactList = mergeConversation.getRecipients();
                    // Every recipient's number, ";" between them.
                    chatInfo.setMsgTo(contactList.serialize());
                    // Marked as BROADCAST even though multi-recipient SMS goes out through the
                    // radio path in sendMessage.
                    chatInfo.setChatType(ChatType.BROADCAST);
                    MessageUtil.updateChatInfoByLoginStatus(chatInfo,false,oppositeStatusV3,oppositeStatus);
                    return;
                // Public account and directed modes set no target here.
                default:
                    MessageUtil.updateChatInfoByLoginStatus(chatInfo,false,oppositeStatusV3,oppositeStatus);
                    return;
            }
        }
        MessageUtil.updateChatInfoByLoginStatus(chatInfo,false,oppositeStatusV3,oppositeStatus);
    }


    /**
     * Returns false after a toast when no recipient is ready. Otherwise it ensures the
     * conversation, fills and reports each message, and routes the list to the SMS/MMS or RCS
     * path.
     */
    public boolean sendMessage(Context context, List<ChatInfo> chatInfoList, Handler handler){

        boolean result = true;
        if (!isRecipientReady()) {
            NLog.i(TAG, "isRecipientReady() is " + isRecipientReady());
            showToast(context, R.string.rt_please_choose_a_recipient);
            result = false;

        } else {
            // Must run before fillChatInfo and before the thread id is read, because both depend
            // on the stored conversation it creates.
            ensureConversation(context);

            NLog.i(TAG, "chatInfoList is " + chatInfoList.size());
            for (ChatInfo chatInfo : chatInfoList) {
                fillChatInfo(chatInfo);
                reportSendEvent(context, chatInfo);
            }
            if (!isChatModeRCS()) {
                // SMS modes go out through the radio: text as SMS, a picture as an MMS
                for (ChatInfo chatInfo : chatInfoList) {
                    // The thread id is read after ensureConversation stored it, so the first
                    // message of a new chat gets the new id.
                    long threadId = mergeConversation.getMThreadId();
                    // Results are combined with &=, so one failure makes the result false while
                    // the later messages are still sent. For example, true, false, true gives
                    // false.
                    result &= chatInfo.getContentType() == ContentType.PICTURE
                            ? MessageUtil.prepareForMMSMessage(context, chatInfo, threadId,
                                    Arrays.asList(mergeConversation.getRecipients().getNumbers()))
                            : MessageUtil.prepareForSMSMessage(context, chatInfo, threadId);
                }
                return result;
            }
            // The whole list goes to a single RCS sender. A null sender counts as failure.
            RcsMessageSender messageSender = RcsMessageSender.getMessageSender(context,
                    chatInfoList);
            if (messageSender == null) {
                result = false;
            } else {
                try {
                    // Any exception from the sender is logged and turns the result false instead
                    // of reaching the caller. The handler may be null when the two-argument
                    // overload is used.
                    messageSender.sendMessage(-1, handler);
                } catch (Exception e) {
                    result = false;
                    NLog.e(TAG, e);
                }
            }
        }

        return  result;
    }

    /**
     * Same as the three-argument form with no handler for the RCS sender.
     */
    public boolean sendMessage(Context context, List<ChatInfo> chatInfoList) {
        return sendMessage(context, chatInfoList, null);
    }

    /**
     * Null, or a conversation without recipients, resets to the creating state and clears burn
     * support. Otherwise the mode is derived, SIM mode refreshed, capability queried if listening,
     * and the creating flag cleared.
     */
    private void setConversation(MergeConversation mergeConversation) {
        NLog.i(TAG, "setConversation");
        if (mergeConversation == null || !mergeConversation.hasRecipients()) {
            NLog.w(TAG, "conversation is null");
            this.mergeConversation = null;
            setCanBurn(false);
            setCreatingConversation(true);
        } else {
            // Merged conversations, with both RCS and SMS parts, keep this starting value before
            // resolveChatMode.
            int chatMode = CHAT_MODE_RCS_SINGLE;
            // Burn support is reset only when another stored RCS thread is set, so re-setting the
            // same conversation after a reload, or the first send storing a new chat, keeps it.
            if (this.mergeConversation != null && this.mergeConversation.getRThreadId() > 0 &&
                    mergeConversation.getRThreadId() != this.mergeConversation.getRThreadId()) {
                // Example: moving from stored RCS thread 5 to thread 8 clears burn, while moving
                // from thread 5 to a placeholder with id -1 does not.
                setCanBurn(false);
            }
            this.mergeConversation = mergeConversation;
            ContactList contactList = this.mergeConversation.getRecipients();
            // The mode comes from the RCS chat type only for a pure RCS conversation. Merged
            // conversations start as RCS_SINGLE, an SMS/MMS thread alone as SMS, before
            // resolveChatMode.
            if (!this.mergeConversation.isMerged() && this.mergeConversation.hasRcs()) {
                // The RCS conversation's stored chat type picks the mode one to one.
                ChatType chatType = this.mergeConversation.getRConversation().getChatType();
                switch (chatType) {
                    case BROADCAST:
                        chatMode = CHAT_MODE_RCS_BROADCAST;
                        break;
                    case SINGLE:
                        chatMode = CHAT_MODE_RCS_SINGLE;
                        break;
                    case PUBLICACCOUNT:
                        chatMode = CHAT_MODE_RCS_PUBLIC_ACCOUNT;
                        break;
                    case DIRECTED:
                        chatMode = CHAT_MODE_RCS_DIRECTED;
                        break;
                    case GROUP:
                        chatMode = CHAT_MODE_RCS_GROUP;
                        break;
                    default:
                        // An unlisted chat type keeps the current mode.
                        chatMode = this.chatMode;
                        break;
                }
            } else if (!this.mergeConversation.hasRcs()) {
                // Example: an SMS-only thread with three contacts becomes
                // CHAT_MODE_SMS_MULTI_RECIPIENTS, and one with a single contact becomes
                // CHAT_MODE_SMS.
                chatMode = contactList != null && contactList.size() > 1
                        ? CHAT_MODE_SMS_MULTI_RECIPIENTS : CHAT_MODE_SMS;
            }

            // While online, plain SMS is lifted to RCS single, so a one-person SMS thread opens in
            // RCS mode.
            chatMode = resolveChatMode(chatMode);
            NLog.i(TAG, "after setConversation, chat mode = " + chatMode
                    + ", mId " + mergeConversation.getMThreadId()
                    + ", rId " + mergeConversation.getRThreadId());
            // A failure while reading the SIM state is logged and does not stop the chat mode
            // update below.
            try {
                setSimMode(DoubleSimHelper.current());
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
            setChatMode(chatMode);
            // Capability is queried only while listeners are registered. Before that,
            // registerAllListeners starts polling for single chats.
            if (isSingle() && listening) {
                queryCapability();
            }
            setCreatingConversation(false);
            // getNumber runs after the creating flag is cleared, so it reads the conversation's
            // only contact. It returns null for non-single chats.
            lastNumber = getNumber();
        }
    }

    /**
     * Only CHAT_MODE_SMS changes, to RCS single, and only while the login online state is online.
     * Offline, SMS stays SMS and all other modes pass through unchanged.
     */
    private int resolveChatMode(int chatMode) {
        if (LoginState.getOnlineState() == LoginState.ON_LINE) {
            if (chatMode == CHAT_MODE_SMS) {
                // 单disable去掉SMS
                chatMode =  CHAT_MODE_RCS_SINGLE;
            }
        }
        return chatMode;
    }

    /**
     * The identifier is a number, several numbers, or an RCS URI, depending on the chat type.
     * Telephony and RCS sides are looked up separately and merged, a placeholder RCS conversation
     * is used when neither exists, and user info is fetched if it is not cached.
     */
    private void loadConversation(String conversationIdentifier, ChatType chatType) {
        NLog.i(TAG, "loadConversation, token = " + conversationIdentifier);
        if (TextUtils.isEmpty(conversationIdentifier) || chatType == null) {
            setConversation((MergeConversation) null);
        } else {
            MmsConversation mmsConversation = null;
            // Directed chats have no telephony side, so no SMS/MMS lookup is made for them.
            if(chatType != null && (chatType.value() != ChatType.DIRECTED.value())){
                ContactList contactList = ContactList.getByNumbers(conversationIdentifier, false, false);
                mmsConversation = MergeConversation.getMmsConversation(contactList);
            }
            RcsConversation rcsConversation = null;
            if (chatType != null && chatType.value() == ChatType.SINGLE.value()) {
                // Single chats are looked up by the international form of the number. When that
                // form is empty, no RCS lookup is done and only the SMS side can be found.
                String number = NgccTextUtils.getInternationalNumber(conversationIdentifier);
                if (!TextUtils.isEmpty(number)) {
                    rcsConversation = MergeConversation.getRcsConversation(number, LoginState.getNumber(), true);
                }
            } else {
                rcsConversation = MergeConversation
                        .getRcsConversation(conversationIdentifier, LoginState.getNumber(), true);
            }

            if (rcsConversation == null && mmsConversation == null) {
                NLog.i(TAG, "rcs and mms conversation is null and force update conversation");
                if (chatType != null) {
                    // The placeholder has id -1, no unread messages and the requested chat type,
                    // so setConversation derives the mode from that type. Single chats store the
                    // normalized number when there is one.
                    rcsConversation = new RcsConversation();
                    rcsConversation.setId(-1L);
                    rcsConversation.setUnReadCount(0);
                    rcsConversation.setChatType(chatType);
                    if (chatType.value() == ChatType.SINGLE.value()) {
                        String number = NgccTextUtils.getInternationalNumber(conversationIdentifier);
                        if (!TextUtils.isEmpty(number)) {
                            rcsConversation.setNumber(number);
                        } else {
                            rcsConversation.setNumber(conversationIdentifier);
                        }
                    } else {
                        rcsConversation.setNumber(conversationIdentifier);
                    }
                }
            }

            if (rcsConversation == null && mmsConversation == null) {
                NLog.i(TAG, "both of rcs and mms conversation are null");
                MergeConversation conversation = new MergeConversation(
                        ContactList.getByNumbers(conversationIdentifier, false, false));
                setConversation(conversation);
            } else {
                NLog.i(TAG, "rcs or mms conversation is not null and update conversation");
                if(rcsConversation!=null)
                    NLog.d(TAG,"rcs id:"+rcsConversation.getId());
                MergeConversation conversation = new MergeConversation(rcsConversation,
                        mmsConversation);
                setConversation(conversation);
            }
            // Asks the server for user info once, when the cache has none for the normalized
            // identifier. Any exception is logged and the load still counts as done.
            try {
                if (UserInfoCache.getUserInfoByNumber(NgccTextUtils.getInternationalNumber(conversationIdentifier)) == null) {
                    UserInfoManager.getUserInfo(LoginState.getOwnerV3(), NgccTextUtils.getInternationalNumber(conversationIdentifier), null);
                }
            } catch (Exception e) {
                NLog.e(TAG, "UserInfoManager.getUserInfo exception is :" + e.toString());
            }
        }
    }

    /**
     * Re-reads both sides from the database by chat mode and replaces the conversation through
     * setConversation, which can change the mode. Returns false for no conversation, an unknown
     * mode, a group-type chat without an RCS part, or a stored thread that has vanished.
     */
    public boolean reloadConversation() {
        NLog.i(TAG, "reloadConversation");
        if (mergeConversation == null) {
            NLog.i(TAG, "conversation is null");
            return false;
        }
        RcsConversation rConversation = null;
        MmsConversation mmsConversation = null;
        switch (chatMode) {
            case CHAT_MODE_RCS_BROADCAST:
            case CHAT_MODE_RCS_GROUP:
            case CHAT_MODE_RCS_PUBLIC_ACCOUNT:
                if (mergeConversation.getRConversation() != null) {
                    String rcsNumber = mergeConversation.getRConversation().getNumber();
                    NLog.i(TAG, "rcs conversation uri is " + rcsNumber);
                    if (!TextUtils.isEmpty(rcsNumber)) {
                        // The URI is preferred. The stored RCS thread id is the fallback when the
                        // URI is empty.
                        rConversation = MergeConversation
                                .getRcsConversation(rcsNumber, LoginState.getNumber(), true);
                    } else if (mergeConversation.getRThreadId() > 0) {
                        rConversation = MergeConversation.getRcsConversation(
                                mergeConversation.getRThreadId(), false);
                    }
                } else {
                    NLog.i(TAG, "chat mode is " + chatMode + ", but conversation is null");
                    return false;
                }

                break;
            case CHAT_MODE_RCS_DIRECTED:
                NLog.i(TAG, "loadConversation, chat mode = " + chatMode);
                // Directed chats are read by thread id, or else by the own number wrapped as a
                // directed URI.
                if (mergeConversation.getRThreadId() > 0) {
                    rConversation = MergeConversation.getRcsConversation(
                            mergeConversation.getRThreadId(), false);
                } else if (!TextUtils.isEmpty(LoginState.getNumber())) {
                    String myNumberDirectedUri = MessageHelper.wrapDirectedUri(LoginState.getNumber());
                    rConversation = MergeConversation
                            .getRcsConversation(myNumberDirectedUri, LoginState.getNumber(), true);
                }
                break;
            case CHAT_MODE_SMS:
            case CHAT_MODE_RCS_SINGLE:
                ContactList contactList = mergeConversation.getRecipients();
                String number = null;
                if (contactList != null && contactList.size() > 0) {
                    number = contactList.get(0).getNumber();
                }
                NLog.i(TAG, "loadConversation, conversation is not null, number = " + number);
                NLog.i(TAG, "lmConversation.getRThreadId() = " + mergeConversation.getRThreadId());
                // The RCS side is read by thread id when stored, else by the international number,
                // falling back to the raw number when normalization gives nothing.
                if (mergeConversation.getRThreadId() > 0) {
                    rConversation = MergeConversation.getRcsConversation(mergeConversation.getRThreadId(), false);
                } else if (!TextUtils.isEmpty(number)) {
                    String newNumber = NgccTextUtils.getInternationalNumber(number);
                    if (TextUtils.isEmpty(newNumber)) {
                        rConversation = MergeConversation.getRcsConversation(number, LoginState.getNumber(), true);
                    } else {
                        rConversation = MergeConversation.getRcsConversation(newNumber, LoginState.getNumber(), true);
                    }
                }

                // The SMS side follows the same order: stored thread id first, then the first
                // recipient's number.
                if (mergeConversation.getMThreadId() > 0) {
                    mmsConversation = MergeConversation.getMmsConversation(mergeConversation.getMThreadId(), false, contactList);
                } else if (!TextUtils.isEmpty(number)) {
                    mmsConversation = MergeConversation.getMmsConversation(number);
                }
                break;
            case CHAT_MODE_SMS_MULTI_RECIPIENTS:
                contactList = mergeConversation.getRecipients();
                // Multi-recipient SMS has only a telephony side to reload.
                if (mergeConversation.getMThreadId() > 0) {
                    mmsConversation = MergeConversation.getMmsConversation(
                            mergeConversation.getMThreadId(), false);
                } else if (contactList != null) {
                    mmsConversation = MergeConversation.getMmsConversation(contactList);
                }
                break;
            default:
                NLog.i(TAG, "none of chat mode matched");
                return false;
        }

        // If both sides come back missing while a thread id had been stored, the conversation was
        // deleted and the result is false. If nothing was ever stored, it stays as it is and the
        // result is true.
        if (rConversation == null && mmsConversation == null) {
            if (mergeConversation.getMThreadId() > 0 || mergeConversation.getRThreadId() > 0) {
                NLog.i(TAG, "conversation doesn't exist anymore");
                return false;
            }
            return true;
        } else {
            MergeConversation conversation = new MergeConversation(rConversation, mmsConversation);
            setConversation(conversation);
            return true;
        }
    }

    public MergeConversation getConversation() {
        return mergeConversation;
    }

    /**
     * Returns whether the mode changed. The posted callback reads the field when it runs, so if
     * the mode changes again before then, the listener sees the later value.
     */
    private boolean setChatMode(int chatMode) {
        NLog.i(TAG, "set chat mode = " + chatMode);
        if (this.chatMode != chatMode) {
            this.chatMode = chatMode;
            if (statusListener != null) {
                App.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onChatModeChange(WorkingConversation.this.chatMode);
                    }
                });

            }
            return true;
        } else {
            return false;
        }
    }

    public int getChatMode() {
        return chatMode;
    }

    /**
     * Unlike the other setters, this one calls the listener straight away on the caller's thread
     * instead of posting to the main handler.
     */
    private boolean setSimMode(DoubleSimHelper doubleSimHelper) {
        int mode = doubleSimHelper.isDoubleSimMode() ?
                SIM_MODE_DOUBLE : SIM_MODE_SINGLE;
        NLog.v(TAG, "setSimMode mCurrentSimMode,simMode mode is " + simMode + "," + mode);
        if (simMode != mode) {
            simMode = mode;
            if (statusListener != null) {
                statusListener.onSimModeChange(doubleSimHelper);
            }
            return true;
        } else {
            return false;
        }
    }

    public int getSimMode() {
        return simMode;
    }

    /**
     * The posted callback passes the captured argument, not the field's value at run time.
     */
    private boolean setRegistered(final boolean registered) {
        NLog.v(TAG, "mIsOnline,online is " + this.registered + "," + registered);
        if (this.registered != registered) {
            this.registered = registered;
            if (statusListener != null) {
                App.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onRegisterChangedChange(registered);
                    }
                });

            }
            return true;
        }
        return false;
    }

    public boolean getRegister() {
        return registered;
    }

    /**
     * Before a conversation exists, exactly one picked recipient means single. After that, exactly
     * one contact means single, except in directed mode: a directed chat with one contact is not
     * single.
     */
    public boolean isSingle() {
        boolean single = false;
        if (mergeConversation == null) {
            if (recipients != null && recipients.length == 1) {
                single = true;
            } else {
                single = false;
            }
        } else {
            ContactList contactList = mergeConversation.getRecipients();
            if (contactList != null &&
                    getChatMode() != CHAT_MODE_RCS_DIRECTED &&
                    contactList.size() == 1) {
                single = true;
            } else {
                single = false;
            }
        }

        return single;
    }

    /**
     * Without a conversation, at least one picked recipient is needed. With one, the answer comes
     * from the conversation's own recipients.
     */
    public boolean isRecipientReady() {
        boolean readyToMsg = false;
        if (mergeConversation == null) {
            if (recipients != null && recipients.length >= 1) {
                readyToMsg = true;
            } else {
                readyToMsg = false;
            }
        } else {
            readyToMsg = mergeConversation.hasRecipients();
        }
        return readyToMsg;
    }

    /**
     * errorCode 200 maps to ONLINE and 480 to OFFLINE, and both count as RCS-capable. Anything
     * else maps to NONE. oppositeStatus is static, so the result is shared by every instance. State
     * changes only when mode, online or burn support differs. Returns whether the chat mode
     * changed.
     */
    private boolean updateFromCaps(CapsResult result) {
        // Only a single chat is updated. The chat mode itself is recomputed only through
        // resolveChatMode from the current mode, not from the capability result.
        boolean needSave = false;
        if (isSingle()) {
            boolean isRCSOnLine = result.errorCode == 200
                    || result.errorCode == 480;
            boolean isOnLine = result.errorCode == 200;
            if (isOnLine) {
                oppositeStatus = OppsiteStatus.ONLINE;
            } else if (result.errorCode == 480) {
                oppositeStatus = OppsiteStatus.OFFLINE;
            } else {
                oppositeStatus = OppsiteStatus.NONE;
            }

            // Example: errorCode 200 with transientMsg true, while the mode is already RCS single,
            // online is already true and canBurn is already true, changes nothing and returns
            // false.
            if (isRcsSingle() != isRCSOnLine
                    || online != isOnLine
                    || canBurn != result.transientMsg) {
                NLog.d(TAG, "onCapabilityChange, errorCode:" + result.errorCode + ", supportTransient:" + result.transientMsg);
                int chatMode = this.chatMode;
                chatMode = resolveChatMode(chatMode);
                setOnLine(isOnLine);
                setCanBurn(result.transientMsg);
                NLog.d(TAG, "after onCapabilityChange, chat mode = " + chatMode);
                needSave = setChatMode(chatMode);
            }
        }
        return needSave;
    }

    /**
     * Recomputes the chat mode from cached capabilities. While composing: one recipient gives RCS
     * single; several, while online, give broadcast unless one lacks capability, which gives multi
     * SMS; offline gives multi SMS. Example: A with capability 5 and B with -1, online, gives mode
     * 9.
     */
    private boolean onCapabilityChange(String number) {
        NLog.d(TAG, "on capability change, number is " + number);
        int chatMode = this.chatMode;


        if (isCreatingConversation() && recipients != null && recipients.length > 0) {
            if (recipients.length == 1) {
                String number1 = recipients[0].number;
                long value = CapabilityCache.getLongCapability(number1);
                chatMode = CHAT_MODE_RCS_SINGLE;
            } else if (LoginState.getOnlineState() == LoginState.ON_LINE) {

                chatMode = CHAT_MODE_RCS_BROADCAST;
                for (Recipient recipient : recipients) {
                    long value = CapabilityCache.getLongCapability(recipient.number);
                    // A negative cached value marks a number without capability. The first such
                    // number settles the mode, so the loop stops there.
                    if (value < 0) {
                        //no caps, we switch to sms
                        chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
                        break;
                    }
                }
            } else {
                chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
            }

        } else if (isSingle()) {
            String number1 = getNumber();
            // An existing single chat reacts only to its own number, compared with isSameNumber,
            // or to the "all_number" value that stands for every number.
            if ("all_number".equals(number) || NgccTextUtils.isSameNumber(number1, number)) {
                long value = CapabilityCache.getLongCapability(number1);
                if (value >= 0) {
                } else {

                }
                chatMode = CHAT_MODE_RCS_SINGLE;
            }
        }

        chatMode = resolveChatMode(chatMode);
        return setChatMode(chatMode);
    }

    /**
     * Chooses the mode from the isRegister argument rather than the online state. Unlike
     * onCapabilityChange, the loop does not stop at the first number without capability, so while
     * online each such number starts an options exchange.
     */
    private boolean onRegisterStateChange(boolean isRegister) {
        NLog.d(TAG, "onRegisterStateChange, " + isRegister);
        int chatMode = this.chatMode;
        if (isCreatingConversation() && recipients != null && recipients.length > 0) {
            if (recipients.length == 1) {
                String number1 = recipients[0].number;
                long value = CapabilityCache.getLongCapability(number1);
                chatMode = CHAT_MODE_RCS_SINGLE;
            } else if (isRegister) {

                chatMode = CHAT_MODE_RCS_BROADCAST;
                for (Recipient recipient : recipients) {
                    long value = CapabilityCache.getLongCapability(recipient.number);
                    if (value < 0) {
                        //no caps, we switch to sms
                        chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
                        if (LoginState.getOnlineState() == LoginState.ON_LINE) {
                            exchangeOptions(recipient.number);
                        }
                    }
                }
            } else {
                chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
            }


        } else if (isSingle()) {
            String number1 = getNumber();
            long value = CapabilityCache.getLongCapability(number1);
            if (value >= 0) {
            } else {

            }
            chatMode = CHAT_MODE_RCS_SINGLE;
        }

        chatMode = resolveChatMode(chatMode);
        // The mode is set before the registered flag, so the listener gets onChatModeChange before
        // onRegisterChangedChange. Both are posted to the same main handler in that order.
        boolean saved = setChatMode(chatMode);
        setRegistered(isRegister);
        // Registering again while the chat is single and listening asks for the peer's capability
        // at once instead of waiting for the next poll.
        if (isRegister && isSingle() && listening) {
            queryCapability();
        }
        return saved;
    }

    /**
     * Stores the array as given and returns whether the mode changed. A null or empty array sets
     * the creating flag and keeps the mode. Several recipients, while online, start an options
     * exchange for each number without capability and fall back to multi SMS.
     */
    public boolean onRecipientChange(Recipient[] recipients) {
        this.recipients = recipients;
        int chatMode = this.chatMode;
        if (recipients != null && recipients.length > 0) {
            NLog.i(TAG, "got " + recipients.length + " recipient");
            if (recipients.length == 1) {
                Recipient recipient = recipients[0];
                chatMode = CHAT_MODE_RCS_SINGLE;
            } else if (recipients.length > 1) {

                if (LoginState.getOnlineState() == LoginState.ON_LINE) {
                    chatMode = CHAT_MODE_RCS_BROADCAST;
                    for (Recipient recipient : recipients) {
                        long value = CapabilityCache.getLongCapability(recipient.number);
                        if (value < 0) {
                            //no caps, we switch to sms
                            exchangeOptions(recipient.number);
                            chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
                        }
                    }
                } else {
                    chatMode = CHAT_MODE_SMS_MULTI_RECIPIENTS;
                }
            }
        } else {
            setCreatingConversation(true);
        }

        return setChatMode(chatMode);
    }

    /**
     * Returns null unless the chat is single. While composing, the number comes from the picked
     * recipient; otherwise it comes from the conversation's only contact.
     */
    public String getNumber() {
        NLog.d(TAG, "getNumber");
        String number = null;
        if (!isSingle()) {
            return null;
        }
        if (isCreatingConversation()) {
            if (recipients != null && recipients.length == 1) {
                number = recipients[0].number;
            }
        } else {
            ContactList contactList = mergeConversation.getRecipients();
            Contact contact = null;
            if (contactList != null && contactList.size() == 1) {
                contact = contactList.get(0);
            }
            if (contact != null) number = contact.getNumber();
        }
        return number;
    }

    /**
     * Only group, broadcast, public account and directed modes have a URI: the RCS conversation's
     * number. Single and SMS modes, and conversations without an RCS part, give null.
     */
    public String getChatUri() {
        String uri = null;
        if (mergeConversation == null || mergeConversation.getRConversation() == null) {
            NLog.i(TAG, "conversation is null");
            return null;
        }
        switch (chatMode) {
            case CHAT_MODE_RCS_GROUP:
            case CHAT_MODE_RCS_BROADCAST:
            case CHAT_MODE_RCS_PUBLIC_ACCOUNT:
            case CHAT_MODE_RCS_DIRECTED:
                if (mergeConversation != null) {
                    uri = mergeConversation.getRConversation().getNumber();
                }
                break;
            default:
                break;
        }

        return uri;
    }

    /**
     * get caps and option from server
     *
     * @return true operation succeed
     */
    private boolean queryCapability() {
        // Returns false with nothing sent when there is no single number or the V3 login state is
        // not online.
        String number = getNumber();
        if (TextUtils.isEmpty(number) || LoginState.getV3LoginState() != LoginState.ON_LINE) {
            return false;
        }
        NLog.i(TAG, "get capability, number = " + number);
        // The V3 exchange runs only for numbers whose user info is cached. The other exchange runs
        // when the online state is online. Results come back as broadcasts to optionReceiver.
        if(UserInfoCache.getUserInfoByNumber(number) != null)
            exchangeOptionsV3(number);
        if (LoginState.getOnlineState() == LoginState.ON_LINE) {
            exchangeOptions(number);
        }


        return true;
    }

    /**
     * Runs on the async handler. The null argument goes straight to OptionUtils.
     */
    private void exchangeOptionsV3(final String number) {
        App.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                OptionUtils.optionExchangeV3(number, null);
            }
        });
    }

    /**
     * Runs on the async handler, like the V3 exchange above.
     */
    private void exchangeOptions(final String number) {
        App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    OptionUtils.optionExchange(number, null);
            }
        });
    }

    public boolean isRcsSingle() {
        return CHAT_MODE_RCS_SINGLE == chatMode;
    }

    /**
     * can only used in single rcs conversation
     */
    protected boolean setOnLine(boolean isOnLine) {
        // The posted callback reads the field when it runs, not the argument.
        if (online != isOnLine) {
            online = isOnLine;
            if (statusListener != null) {
                App.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onOnlineStateChange(online);
                    }
                });

            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * A stored online flag is hidden once the mode is no longer RCS single.
     */
    public boolean isOnLine() {
        return online && CHAT_MODE_RCS_SINGLE == chatMode;
    }

    protected boolean setCanBurn(boolean canBurn) {
        // Returns whether the value changed. The posted callback reads the field when it runs.
        if (this.canBurn != canBurn) {
            this.canBurn = canBurn;

            if (statusListener != null) {
                App.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onCanBurnStateChange(WorkingConversation.this.canBurn);
                    }
                });

            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * can only used in single rcs conversation
     */
    public boolean getCanBurn() {
        return canBurn;
    }

    public boolean isCreatingConversation() {
        return creatingConversation;
    }

    /**
     * can only used in single rcs conversation
     */
    public void setInBurnMode(boolean inBurnMode) {
        // The flag is stored as true only while in RCS single mode. isInBurnMode checks the mode
        // again, so leaving single mode disables burn even when the flag is still set.
        this.inBurnMode = inBurnMode && CHAT_MODE_RCS_SINGLE == chatMode;
    }

    /**
     * can only used in single rcs conversation
     */
    public boolean isInBurnMode() {
        return CHAT_MODE_RCS_SINGLE == chatMode && inBurnMode;
    }

    private void showToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    public void queryMessage(final Cursor oldCursor) {
        NLog.i(TAG, "query message");
        // Loading runs only for a chat that is no longer being composed and has a thread id of
        // zero or more on either side. Otherwise it just logs.
        if (!isCreatingConversation()
                && (getConversation().getMThreadId() >= 0 || getConversation().getRThreadId() >= 0)) {
            new AsyncTask<Void, Void, Void>() {

                @SuppressWarnings("unchecked")
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Both cursors are built off the main thread. Any exception is logged and
                        // no onMessageLoaded callback follows.
                        final PagedMergeCursor cursor = buildCursor(oldCursor);
                        NLog.i(TAG, "MessageActivity.isHaveSendReport() is " + MessageActivity.isHaveSendReport());
                        // No V3 cursor is built when MessageActivity reports a send report, nor
                        // outside a single chat, whose peer alone gets that report. The listener
                        // then gets null for it.
                        final PagedMergeCursor v3Cursor = MessageActivity.isHaveSendReport() || !isSingle() ? null :buildV3Cursor();
                        // The listener is read on the main thread when the post runs, so clearing
                        // it in the meantime drops the result.
                        App.mainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (statusListener != null) {
                                    statusListener.onMessageLoaded(cursor, v3Cursor);
                                }
                            }
                        });
                    } catch (Exception e) {
                        NLog.e(TAG, "queryMessage . doInBackground . query(oldCursor) " + e.toString());
                    }
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            NLog.i(TAG, "conversation thread id < 0");
        }
    }

    /**
     * Builds one page of messages merged from the RCS table and the SMS provider. Each side is
     * keyed by a query id, for example CONTENT_URI + "/7" for RCS id 7 and "SMS/MMS:12" for thread
     * 12. An old cursor is reused when it already covers every side present.
     */
    @SuppressWarnings("unchecked")
    private PagedMergeCursor buildCursor(Cursor oldCursor) {
        PagedMergeCursor cursor = null;
        String qRcsId = ChatInfoDao.Properties.ConversationId.columnName;
        MergeConversation lmConversation = getConversation();
        if (lmConversation == null) {
            NLog.i(TAG, "conversation is null");
            return null;
        }
        RcsConversation rConversation = lmConversation.getRConversation();
        MmsConversation mmsConversation = lmConversation.getMmsConversation();

        if (rConversation == null && mmsConversation == null) {
            return null;
        }
        String number = LoginState.getNumber();
        String rcsQueryId = (rConversation == null) ? "" : ChatInfoContentProvider.CONTENT_URI
                .toString()
                + "/"
                + rConversation.getId();
        String mmsQueryId = (mmsConversation == null) ? "" : "SMS/MMS:"
                + mmsConversation.getThreadId();

        // If the old cursor lacks the query id of either side, the conversation changed, and a new
        // cursor is built instead of reloading.
        if (oldCursor != null && oldCursor instanceof PagedMergeCursor) {
            PagedMergeCursor oldPagedCursor = (PagedMergeCursor) oldCursor;
            boolean dismiss = false;
            if (rConversation != null && !oldPagedCursor.containQueryId(rcsQueryId)) {
                dismiss = true;
                NLog.d(TAG, "updateMessage RcsConversation Changed");
            }
            if (mmsConversation != null && !oldPagedCursor.containQueryId(mmsQueryId)) {
                dismiss = true;
                NLog.d(TAG, "updateMessage MmsConversation Changed");
            }
            if (!dismiss) {
                cursor = (PagedMergeCursor) oldCursor;
                // cloneQuery(true) gives a reload-mode copy of the old queries.
                cursor = cursor.cloneQuery(true);
                NLog.d(TAG, "updateMessage PagedMergeCursor reload");
            }
        }
        if (cursor == null) {
            cursor = new PagedMergeCursor(App.getContext());
            if (rConversation != null) {
                // RCS rows are limited to this conversation id and to the logged-in number as
                // owner, and are ordered by receive time.
                String selection = qRcsId + " = ? and (" + ChatInfoDao.Properties.Owner.columnName
                        + " = ? )";

                cursor.addQuery(rcsQueryId, ChatInfoContentProvider.CONTENT_URI,
                        ChatInfoDao.columns, selection,
                        new String[]{
                                String.valueOf(rConversation.getId()),
                                number
                        }, ChatInfoDao.Properties.ReceiveTime.columnName,
                        ChatInfoDao.Properties.ReceiveTime.columnName);
            }
            if (mmsConversation != null) {
                NLog.i(TAG, "mc.getThreadId() is " + mmsConversation.getThreadId());
                // Fixed expressions such as "1 AS transport_type" and the NULL aliases give every
                // SMS row entries under those column names.
                String[] projection = {
                        "_id",
                        "1 AS transport_type",
                        "thread_id",
                        "address",
                        "body",
                        "date",
                        "date_sent",
                        "read",
                        "type",
                        "status",
                        "locked",
                        "error_code",
                        "NULL AS sub",
                        "NULL AS sub_cs",
                        "date",
                        "date_sent",
                        "read",
                        "NULL AS m_type",
                        "NULL AS msg_box",
                        "NULL AS d_rpt",
                        "NULL AS rr",
                        "NULL AS err_type",
                        "locked",
                        "NULL AS st",
                        "NULL AS text_only",
                };
                // In the SMS provider's type column, 1 is a received message and 2 a sent one, so
                // drafts and other boxes are left out.
                String Selection = "thread_id=" + mmsConversation.getThreadId()
                        + " AND (type == 1 or type == 2)";

                String mmsSelection = "thread_id =" + mmsConversation.getThreadId()
                        + " AND msg_box != 3 AND (m_type = 128 or m_type = 132 or m_type = 130) ";

                // mms list is not included now
                if (simHelper.isDoubleSimMode()) {
                    // On dual-SIM devices, sub_id is added to the projection. The query itself is
                    // the same in both branches.
                    List<String> list = new ArrayList<String>();
                    list.addAll(Arrays.asList(projection));
                    list.add("sub_id");
                    projection = list.toArray(new String[list.size()]);
                    list = new ArrayList<String>();
                    cursor.addQuery(mmsQueryId, Uri.parse("content://sms/"), projection,
                            Selection, null, "_id", "date");
                } else {
                    cursor.addQuery(mmsQueryId, Uri.parse("content://sms/"), projection,
                            Selection, null, "_id", "date");
                }
            }
            NLog.d(TAG, "updateMessage newCursor");
        }
        NLog.i(TAG, "newCursor is " + cursor);
        // Set on both the reused cursor and the new one.
        cursor.setSortHintTimestamp(true);
        NLog.i(TAG, "newCursor count is " + cursor.getCount());
        try {
            // Fetches a first page of 20 rows.
            cursor.executeQuery(20);
            NLog.i(TAG, "after newCursor count is " + cursor.getCount());
            // Example: a reload that gives 12 rows while more exist is closed and replaced by a
            // fresh first page of 20 cloned from the old cursor.
            if (cursor.isReloadMode() && cursor.hasMore()
                    && cursor.getCount() < 20) {
                // we got too little item
                NLog.d(TAG, "updateMessage reloadmode count < MESSAGE_PAGE_SIZE, reload first page");
                cursor.close();
                cursor = (PagedMergeCursor) oldCursor;
                cursor = cursor.cloneQuery(false);
                cursor.executeQuery(20);
            }
        } catch (Exception e) {
            // A failed query is logged and gives null instead of a partial cursor.
            NLog.e(TAG, e);
            return null;
        }
        NLog.d(TAG, "updateMessage item:" + cursor.getCount());

        return cursor;
    }

    /**
     * Builds a cursor of incoming V3IP messages from the RCS conversation for the logged-in owner,
     * ordered by IMDN id. It is null without an RCS part. Query errors are not caught here, so
     * they reach the catch in queryMessage, which then delivers nothing.
     */
    private  PagedMergeCursor  buildV3Cursor()
    {
        PagedMergeCursor cursor = null;
        String qRcsId = ChatInfoDao.Properties.ConversationId.columnName;
        MergeConversation lmConversation = getConversation();
        if (lmConversation == null) {
            NLog.i(TAG,"queryV3Message conversation is null");
            return null;
        }
        RcsConversation rConversation = lmConversation.getRConversation();
        if(  rConversation == null ){
            //有可能 v3 是 第一个发送的消息。这时conversation就是空。
            return null;
        }
        String number = LoginState.getNumber();
        String rcsQueryId = (rConversation == null) ? "" : ChatInfoContentProvider.CONTENT_URI
                .toString()
                + "/"
                + rConversation.getId();



        if (cursor == null) {

            cursor = new PagedMergeCursor(App.getContext());
            if (rConversation != null) {
                String selection = qRcsId + " = ? and (" + ChatInfoDao.Properties.Owner.columnName
                        + " = ? ) and " + ChatInfoDao.Properties.Direction.columnName  + " = ? and "
                        + ChatInfoDao.Properties.MessageType.columnName  + " = ?";
                NLog.i(TAG,"queryV3Message selection is " +selection);
                cursor.addQuery(rcsQueryId, ChatInfoContentProvider.CONTENT_URI,
                        ChatInfoDao.columns, selection,
                        new String[]{
                                String.valueOf(rConversation.getId()),
                                number,
                                String.valueOf(Direction.In.getValue()),
                                String.valueOf(MessageType.V3IP.value())
                        }, ChatInfoDao.Properties.ImdnId.columnName,
                        ChatInfoDao.Properties.ImdnId.columnName);
            }
            NLog.d(TAG, "queryV3Message updateMessage newCursor");
        }
        NLog.i(TAG, "newCursor is " + cursor);
        cursor.setSortHintTimestamp(true);
        // Loads a first page of 20 rows, like buildCursor.
        cursor.executeQuery(20);
        if(cursor != null){
            NLog.i(TAG,"queryV3Message newCursor size is "+cursor.getCount());
        }
        return  cursor;
    }


    /**
     * The observer chooses its per-chat receivers from the state at this moment, so it should be
     * called after the conversation or recipients are known.
     */
    public void registerAllListeners() {
        observer.registerReceivers();
        listening = true;
        if (isSingle()) {
            startCapabilityPolling();
        }
    }

    /**
     * Polling is stopped here only when the chat is single at the time of the call.
     */
    public void unregisterAllListeners() {
        observer.unregisterReceivers();
        listening = false;
        if (isSingle()) {
            stopCapabilityPolling();
        }
    }

    /**
     * Checks on a pool thread whether the group row still exists. onPostExecute then reports true
     * or false on the main thread. Nothing runs when there is no chat URI.
     */
    public void updateGroupState() {
        NLog.i(TAG, "update group settings");
        final String groupUri = getChatUri();
        if (TextUtils.isEmpty(groupUri)) {
            NLog.i(TAG, "group uri is null");
        } else {
            new AsyncTask<String, Boolean, Boolean>() {
                @Override
                protected Boolean doInBackground(String... param) {
                    Groups data = Groups.query(App.getContext(), param[0]);
                    if (data == null) {
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                protected void onPostExecute(Boolean value) {
                    if (statusListener != null) statusListener.onGroupStateChange(value);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupUri);
        }

    }

    /**
     * Any queued run is removed before posting, so repeated starts do not stack. The task queries
     * at once and then posts itself again every 20 seconds on the main handler.
     */
    private void startCapabilityPolling() {
        NLog.i(TAG, "startGetCapability");
        if (capabilityPollTask == null) {
            capabilityPollTask = new Runnable() {
                @Override
                public void run() {
                    queryCapability();
                    App.mainHandler().postDelayed(this,
                            20 * DateUtils.SECOND_IN_MILLIS);
                }
            };
        } else {
            App.mainHandler().removeRunnable(capabilityPollTask);
        }
        App.mainHandler().post(capabilityPollTask);
    }

    /**
     * Removes the queued run. The task then stops because nothing posts it again.
     */
    private void stopCapabilityPolling() {
        if (capabilityPollTask != null) {
            App.mainHandler().removeRunnable(capabilityPollTask);
        }
    }

    /**
     * Turns outside events into runnables on the main handler and calls back into the owner and
     * its own copy of the listener. As an inner class it also uses the outer fields and methods
     * directly.
     */
    class MessageStateObserver {
        private static final String TAG = "MessageStateObserver";
        private ConversationStatusListener listener;
        private AnimHandler handler =  App.mainHandler();
        private WorkingConversation owner;
        /**
         * Time of the last message notification, used by messageObserver to keep message refreshes
         * at least 200 ms apart.
         */
        private long lastUpdateTime;

        public MessageStateObserver(WorkingConversation owner) {
            this.owner = owner;
        }

        public void setListener(ConversationStatusListener listener) {
            this.listener = listener;
        }

        public void registerReceivers() {
            NLog.i(TAG, "register all receivers");
            Context context = App.getContext();
            int chatMode = owner.getChatMode();
            ContentResolver resolver = context.getContentResolver();
            // Listens to the chat table and the MMS/SMS provider with descendants, so any change
            // under either URI reaches messageObserver.
            resolver.registerContentObserver(ChatInfoContentProvider.CONTENT_URI, true,
                    messageObserver);
            resolver.registerContentObserver(Telephony_.MmsSms.CONTENT_URI, true, messageObserver);
            MergeConversation.registerObserver(conversationObserver);
            // The name cache, capability and option receivers are attached only for a single chat
            // or one being composed. unregisterReceivers removes them unconditionally, and catches
            // the error for the option receiver.
            if (owner.isCreatingConversation() || owner.isSingle()) {
                ContactsNameCache.registerChangeListener(context, prefListener);
                CapabilityCache.registerObserver(capabilityObserver);
                try {
                    IntentFilter filter = new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.caps_result");
                    filter.addAction("com.jalvezo.sdk.rongxin.broadcast.get_presence_result");
                    context.registerReceiver(optionReceiver, filter);
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
            }

            // A failed registration is logged without stopping the rest of the registrations.
            try {
                context.registerReceiver(fileTransferReceiver, new IntentFilter(
                        "com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS"));
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
            Contact.addListener(contactListener);
            SharedPreferencesUtil.registerChangeListener(context, onlinePrefListener);
            DoubleSimHelper.addSubListener(subListener);
        }

        public void unregisterReceivers() {
            NLog.i(TAG, "unregister all receivers");
            // Pending runnables are removed first, so none of them runs after teardown.
            clearRunnables();
            Context context = App.getContext();
            context.getContentResolver().unregisterContentObserver(messageObserver);
            MergeConversation.unregisterObserver(conversationObserver);
            ContactsNameCache.unregisterChangeListener(context, prefListener);
            CapabilityCache.unregisterObserver(capabilityObserver);
            try {
                context.unregisterReceiver(optionReceiver);
            } catch (IllegalArgumentException e) {
                NLog.w(TAG,
                        "IllegalArgumentException: Receiver not registered. Ignore this exception");
            }
            try {
                context.unregisterReceiver(fileTransferReceiver);
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
            Contact.removeListener(contactListener);
            SharedPreferencesUtil.unregisterChangeListener(context, onlinePrefListener);
            DoubleSimHelper.removeSubListener(subListener);
        }

        private void clearRunnables() {
            NLog.i(TAG, "clear all runnable");
            handler.removeRunnable(messageRunnable);
            handler.removeRunnable(fileTransferRunnable);
            handler.removeRunnable(optionUpdater);
            handler.removeRunnable(capabilityUpdater);
            handler.removeRunnable(userInfoUpdater);
            handler.removeRunnable(contactUpdater);
            handler.removeRunnable(conversationRunnable);
            handler.removeRunnable(contactNameRunnable);
            handler.removeRunnable(groupMemberRunnable);
            handler.removeRunnable(contactNameRunnable);
            handler.removeRunnable(registerStateRunnable);
        }

        private Runnable registerStateRunnable = new Runnable() {
            @Override
            public void run() {
                NLog.i(TAG, "register state change runnable run");
                // The V3 login state decides the registered flag passed to the owner.
                boolean isRegistered = LoginState.getV3LoginState() == LoginState.ON_LINE;
                owner.onRegisterStateChange(isRegistered);
            }
        };

        private SharedPreferences.OnSharedPreferenceChangeListener onlinePrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the "online_state" key counts. The work is posted so it runs on the main
                // handler.
                if (!TextUtils.isEmpty(key) && "online_state".equals(key)) {
                    NLog.w(TAG, "on online state change : " + LoginState.getOnlineState());
                    handler.post(registerStateRunnable);
                }
            }
        };

        // sim card change related

        private DoubleSimHelper.OnSubListener subListener = new DoubleSimHelper.OnSubListener() {
            // Hops to the main handler before replacing simHelper, so both the field write and
            // setSimMode's direct listener call happen on the main thread.
            @Override
            public void onStateChanged (final DoubleSimHelper simHelper) {
                NLog.v(TAG, "onStateChanged doubleSimHelper.isDoubleSimMode() is " + simHelper.isDoubleSimMode());
                App.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        WorkingConversation.this.simHelper = simHelper;
                        setSimMode(simHelper);
                    }
                });

            }
        };

        // message content change related
        private Runnable messageRunnable = new Runnable() {

            @Override
            public void run() {
                NLog.d(TAG, "message runnable run");
                notifyMessageChanged();
            }
        };

        /**
         * With a null handler, onChange can arrive on any thread, so the refresh is posted to the
         * main handler. Changes are ignored while the chat is being composed.
         */
        private ContentObserver messageObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (owner.isCreatingConversation()) {
                    return;
                }
                NLog.i(TAG, "content observer got change, uir is " + uri.toString());
                long currentTime = System.currentTimeMillis();
                // The pending refresh is removed first, so a burst of changes inside the window
                // ends in one refresh.
                handler.removeRunnable(messageRunnable);
                long dt = currentTime - lastUpdateTime;
                if (dt > 200) {
                    // we are free to update now
                    NLog.i(TAG, "ContentObserver update message");
                    handler.post(messageRunnable);
                } else {
                    // Example: a change 50 ms after the last refresh waits 150 ms. A zero or
                    // negative gap waits the full 200 ms.
                    long delay = 200;
                    if (dt > 0) {
                        delay = 200 - dt;
                    }
                    handler.postDelayed(messageRunnable, delay);
                }
            }
        };

        private void notifyMessageChanged() {
            // The time is stamped when the refresh runs, and that is what messageObserver measures
            // its window from.
            lastUpdateTime = System.currentTimeMillis();
            NLog.i(TAG, "updateMessage");
            if (listener != null) {
                listener.onMessageChange();
            }
        }

        private Runnable fileTransferRunnable = new Runnable() {

            @Override
            public void run() {
                NLog.i(TAG, "file transfer runnable run");
                if (listener != null) listener.onFileTransferStateChange();
            }
        };

        private BroadcastReceiver fileTransferReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NLog.i(TAG, "file transfer receiver : on receive");
                // Each broadcast posts the same runnable, with no pending run removed first.
                handler.post(fileTransferRunnable);
            }
        };

        // caps and option related
        private OptionUpdater optionUpdater = new OptionUpdater();

        private BroadcastReceiver optionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NLog.i(TAG, "option receiver : on receive");
                // Only a single chat reacts to capability and presence broadcasts.
                if (!owner.isSingle()) {
                    return;
                }
                handler.removeRunnable(optionUpdater);
                // The intent is processed at once in handleResult. The posted updater only drains
                // its own queue.
                optionUpdater.handleResult(intent);
                handler.post(optionUpdater);
            }
        };

        private CapabilityUpdater capabilityUpdater = new CapabilityUpdater();

        private CapabilityCache.CapabilityObserver capabilityObserver = new CapabilityCache.CapabilityObserver() {

            @Override
            public void onCapabilityChanged(String number) {
                NLog.i(TAG, "contact capability observer, on change : " + number);
                // Empty numbers are ignored. The owner is updated at once through
                // forwardCapability, and the posted updater drains its queue afterwards.
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                handler.removeRunnable(capabilityUpdater);
                capabilityUpdater.forwardCapability(number);
                handler.post(capabilityUpdater);
            }
        };

        // user info change related
        private UserInfoUpdater userInfoUpdater = new UserInfoUpdater();

        private UserInfoCache.UserInfoObserver userInfoObserver = new UserInfoCache.UserInfoObserver() {

            @Override
            public void onUserInfoChanged(String userId) {
                NLog.i(TAG, "userId is " + userId);
                // The user is checked at once through updateUser, and the posted updater drains
                // its queue afterwards.
                handler.removeRunnable(userInfoUpdater);
                userInfoUpdater.updateUser(userId);
                handler.post(userInfoUpdater);
            }
        };

        // contact related
        private ContactUpdater contactUpdater = new ContactUpdater();

        private Contact.UpdateListener contactListener = new Contact.UpdateListener() {

            @Override
            public void onUpdate(Contact updated) {
                NLog.i(TAG, "contact update listener : on update");
                // Example: three contact updates before a run make one posted run that calls
                // onContactUpdate three times, in the order they were offered.
                handler.removeRunnable(contactUpdater);
                contactUpdater.offer(updated);
                handler.post(contactUpdater);
            }
        };

        // conversation related
        private Runnable conversationRunnable = new Runnable() {

            // Reloads on the main handler and tells the listener whether the conversation could be
            // loaded.
            @Override
            public void run() {
                NLog.i(TAG, "conversation runnable run");
                boolean loaded = owner.reloadConversation();
                if (loaded) {
                    NLog.i(TAG, "conversation is loaded");
                } else {
                    NLog.i(TAG, "conversation is not loaded");
                }
                if (listener != null) listener.onConversationStateChange(loaded);
            }
        };

        private MergeConversation.ConversationObserver conversationObserver = new MergeConversation.ConversationObserver() {
            @Override
            public void onConversationChanged() {
                NLog.i(TAG, "conversation observer : on conversation changed");
                // Each change posts the reload, with no pending run removed first.
                handler.post(conversationRunnable);
            }
        };

        // contact name cache related
        private Runnable contactNameRunnable = new Runnable() {

            @Override
            public void run() {
                NLog.i(TAG, "contact name cache runnable run");
                if (listener != null) {
                    listener.onContactNameCacheChange();
                }
            }
        };

        private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // throttle the refresh to at most once per 200 ms
            private long lastNotifyTime = 0;

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
                // lastNotifyTime can be set in the future. Example: notify at t=0; a change at
                // t=50 posts with a 150 ms delay and sets the mark to 200; a change at t=120 then
                // sees -80 and posts nothing, because the scheduled run already covers it.
                long delay = 200;
                long current = System.currentTimeMillis();
                long timeSinceLastNotify = current - lastNotifyTime;
                if (timeSinceLastNotify > 200) {
                    // delay is too long, we are good to go
                    handler.post(contactNameRunnable);
                    lastNotifyTime = current;
                } else if (timeSinceLastNotify >= 0) {
                    if (timeSinceLastNotify > 0) {
                        delay = 200 - timeSinceLastNotify;
                    }
                    handler.postDelayed(contactNameRunnable, delay);
                    lastNotifyTime = current + delay;
                }
            }
        };

        // group related
        private GroupUpdater groupUpdater = new GroupUpdater();

        private ContentObserver groupObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                NLog.i(TAG, "group observer on change, uir is " + uri.toString());
            }
        };

        // group member related
        private Runnable groupMemberRunnable = new Runnable() {

            @Override
            public void run() {
                NLog.i(TAG, "group member name cache runnable run");
                if (listener != null) listener.onGroupMemberCacheChange();
            }
        };

        private SharedPreferences.OnSharedPreferenceChangeListener groupMemberPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
                NLog.i(TAG, "group member name cache on change, key = " + name);
                // Every change posts a refresh, with no throttling.
                handler.post(groupMemberRunnable);
            }
        };

        // inner class related
        abstract class ConsumerRunnable<T> implements Runnable {
            /**
             * A concurrent queue lets offer be called from any thread while run drains it on the
             * handler. Items offered during a run are consumed by that same run, in FIFO order.
             */
            protected ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();

            public void offer(T data) {
                queue.offer(data);
            }

            @Override
            public void run() {
                while (!queue.isEmpty()) {
                    onNext(queue.poll());
                }
            }

            abstract void onNext(T next);
        }

        class ContactUpdater extends ConsumerRunnable<Contact> {

            @Override
            public void onNext(Contact contact) {
                if (listener != null) {
                    listener.onContactUpdate(contact);
                }
            }
        }

        class UserInfoUpdater extends ConsumerRunnable<String> {

            @Override
            public void onNext(String next) {
                NLog.i(TAG, "UserInfo runnable on next, userid is " + next);
                updateUser(next);
            }

            private void updateUser(String next) {
                // The "all_user_id" value is skipped. A single user is compared only when
                // lastNumber normalizes to a non-empty number and the cache has the user.
                if (!"all_user_id".equals(next)) {
                    UserInfo userInfo = UserInfoCache.getUserInfo(next);
                    String number = NgccTextUtils.getInternationalNumber(lastNumber);
                    NLog.i(TAG, "number is " + number);
                    if (!TextUtils.isEmpty(number) && userInfo != null) {
                        if (TextUtils.equals(userInfo.getUsername(), number)) {
                        }
                    }
                }
            }
        }

        class CapabilityUpdater extends ConsumerRunnable<String> {

            @Override
            public void onNext(String next) {
                NLog.i(TAG, "capability runnable on next, number is " + next);
                forwardCapability(next);
            }

            private void forwardCapability(String number) {
                // Runs onCapabilityChange on whatever thread calls it: the observer's thread when
                // called directly, or the main handler when drained from the queue.
                owner.onCapabilityChange(number);
            }
        }

        class OptionUpdater extends ConsumerRunnable<Intent> {

            @Override
            public void onNext(Intent next) {
                NLog.i(TAG, "option runnable on next");
                handleResult(next);
            }

            private void handleResult(Intent intent) {
                // A presence broadcast only updates the shared static V3 presence. Any other
                // action is read as a capability result.
                if("com.jalvezo.sdk.rongxin.broadcast.get_presence_result".equals(intent.getAction())){
                    GetPresenceResult result =
                            (GetPresenceResult) BroadcastActions.getResult(intent);
                    if (result == null) {
                        NLog.w(TAG, "receive presence broadcast with result is null");
                        return;
                    }
                    NLog.i(TAG,"result.presence is "+result.presence);
                    owner.oppositeStatusV3 = PresenceEnum.fromInt(result.presence);

                }else {
                    CapsResult result = (CapsResult) BroadcastActions.getResult(intent);
                    if (result == null) {
                        NLog.w(TAG, "receive broadcast with session is null");
                        return;
                    }
                    // A null result or errorCode 500 is dropped before any state changes.
                    if (result.errorCode == 500) {
                        NLog.i(TAG, "options error");
                        return;
                    }
                    // The result is applied only to a single chat whose peer number matches the
                    // result's number according to isSameNumber.
                    if (owner.isSingle() && NgccTextUtils.isSameNumber(result.number, owner.getNumber())) {
                        owner.updateFromCaps(result);
                    } else {
                        NLog.i(TAG, "current number is " + owner.getNumber() + ", session.number = "
                                + result.number);
                    }
                }
            }
        }

        class GroupUpdater extends ConsumerRunnable<Uri> {
            @Override
            public void onNext(Uri uri) {
                NLog.i(TAG, "group runnable on next, uir is " + uri.toString());
                // Without a group_uri parameter, the state is refreshed only when the current
                // group can no longer be found. With one, it is refreshed only when the parameter
                // equals the current chat URI.
                String guri = uri.getQueryParameter("group_uri");
                NLog.i(TAG, "group uir is " + guri);
                if (TextUtils.isEmpty(guri)) {
                    Groups data = Urcs.Groups.query(App.getContext(), owner.getChatUri());
                    NLog.d(TAG, "find group is " + data);
                    if (data == null) {
                        updateGroupState();
                    }
                } else {
                    if (guri.equals(owner.getChatUri())) {
                        updateGroupState();
                    }
                }
            }
        }
    }

    /**
     * Callbacks from this class. Most arrive through posts to the main handler. onSimModeChange
     * runs on the thread that called setSimMode, and onGroupStateChange runs from onPostExecute.
     */
    public interface ConversationStatusListener {
        /**
         * Receives one of the CHAT_MODE_ values, read when the posted callback runs.
         */
        void onChatModeChange(int chatMode);

        /**
         * will be called after the group member cache is updated
         */
        void onGroupMemberCacheChange();

        /**
         * will be called after the contact name cache is updated
         */
        void onContactNameCacheChange();

        /**
         * will be called after the group state is updated
         */
        void onGroupStateChange(boolean arg0);

        /**
         * will be called after the conversation is reloaded
         */
        void onConversationStateChange(boolean conversationLoaded);

        /**
         * will be called for every content change in message table
         */
        void onMessageChange();

        /**
         * will be called after message list is loaded
         */
        void onMessageLoaded(PagedMergeCursor cursor, PagedMergeCursor v3Cursor);

        /**
         * will be called after file transfer state is updated
         */
        void onFileTransferStateChange();

        /**
         * will be called only in single chat case
         */
        void onOnlineStateChange(boolean online);

        /**
         * Called with the current burn support whenever a capability result or a conversation
         * change flips it.
         */
        void onCanBurnStateChange(boolean canBurn);

        /**
         * Called once per queued contact update, in the order the updates were offered.
         */
        void onContactUpdate(Contact updated);


        /**
         * Receives the helper whose dual-SIM state was just read, so the listener can ask it for
         * details.
         */
        void onSimModeChange(DoubleSimHelper doubleSimHelper);
        /**
         * Receives the registered value captured when it changed, the V3 login state during normal
         * operation.
         */
        void onRegisterChangedChange(boolean isRegistered);
    }
}
