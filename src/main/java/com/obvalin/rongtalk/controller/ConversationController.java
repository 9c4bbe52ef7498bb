/*
 * Keeps a live list of merged RCS and MMS conversations and publishes each fresh list through a
 * PublishSubject; the list can carry one synthetic entry for the newest group invitation.
 * Broadcasts are coalesced by a main-looper Handler into at most one refresh per 50 ms window,
 * while conversation-observer callbacks refresh at once. Every refresh loads on a new thread and
 * emits only after MergeConversation reports its cache as loaded. Static helpers serve the list
 * screen: a long-press menu with mute, delete and blacklist actions, a delete confirmation, and
 * turning a conversation's stored description or notification JSON into preview text.
 */
package com.obvalin.rongtalk.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.common.widget.dialog.ListDialog;
import com.android.mms.MmsApp;
import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.ContactOperationUtil;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.utils.Closeables;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.ConversationDescription;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.NotificationMessage;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.subjects.PublishSubject;

public class ConversationController extends BroadcastReceiver implements MergeConversation.ConversationObserver {
    private Context context;
    private boolean includeInvitation = false;
    private PublishSubject<List<MergeConversation>> conversationSubject;
    /**
     * Wall-clock time of the last handler-driven refresh, zero until the first one; onReceive
     * measures the gap since then. It is written when the refresh thread is started, not when its
     * load finishes.
     */
    private volatile long lastUpdateTime = 0;
    /**
     * Message code 1 means refresh. It is handled on the main looper, but updateConversations
     * hands the actual loading to a new thread.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (1 == msg.what) {
                updateConversations();
                lastUpdateTime = System.currentTimeMillis();
            }
        }
    };

    public ConversationController(Context context) {
        this.context = context;
        this.conversationSubject = PublishSubject.create();
    }

    /**
     * With includeInvitation true, every loaded list also gets the invitation entry built from the
     * newest notify message.
     */
    public ConversationController(Context context, boolean includeInvitation) {
        this.context = context;
        this.conversationSubject = PublishSubject.create();
        this.includeInvitation = includeInvitation;
    }

    /**
     * The same subject is returned on every call. onNext reaches subscribers on the refresh
     * thread, so any UI work needs its own switch to the main thread.
     */
    public PublishSubject<List<MergeConversation>> getSubject() {
        return conversationSubject;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final long curTime = System.currentTimeMillis();
        // Dropping any pending refresh first collapses a burst of broadcasts into one refresh.
        updateHandler.removeMessages(1);
        long timeIntervals = curTime - lastUpdateTime;
        // Example: a last refresh at 1000 ms and a broadcast at 1030 give a gap of 30, so the
        // refresh is posted 20 ms later, at about 1050. A broadcast at 1080 refreshes at once.
        if (timeIntervals > 50) {
            updateHandler.sendEmptyMessage(1);
        } else {
            if (timeIntervals > 0) {
                timeIntervals = 50 - timeIntervals;
            } else {
                // A gap of zero (same millisecond) or a negative gap (the clock was set back)
                // waits the full 50 ms.
                timeIntervals = 50;
            }
            updateHandler.sendEmptyMessageDelayed(1, timeIntervals);
        }
    }

    @Override
    public void onConversationChanged() {
        NLog.i("ConversationController", "onConversationChanged");
        updateConversations();
    }

    /**
     * Each call starts its own thread, so overlapping calls can emit out of order. Subscribers
     * receive onNext on that background thread, one emission at a time, and nothing is emitted
     * while the cache is not loaded.
     */
    public void updateConversations() {
        NLog.i("ConversationController", "updateConversations");
        new Thread() {
            @Override
            public void run() {
                List<MergeConversation> conversations = loadConversations();
                // A null list means the cache is not loaded yet, and subscribers see nothing for
                // this round.
                if (conversations != null) {
                    // A subject takes one onNext at a time: two at once fail a subscriber's
                    // observeOn with MissingBackpressureException, which ends its subscription.
                    synchronized (conversationSubject) {
                        conversationSubject.onNext(conversations);
                    }
                }
            }
        }.start();
    }

    /**
     * Loads synchronously on the caller's thread, returns null while the cache is not loaded, and
     * logs how long the load took.
     */
    public List<MergeConversation> conversationCache() {
        final long t = System.currentTimeMillis();
        final List<MergeConversation> conversations = loadConversations();
        NLog.d("ConversationController", "conversationCache take:" + (System.currentTimeMillis() - t) + "ms");
        return conversations;
    }

    private static MergeConversation buildInvitationConversation() {
        // The newest group invitation stands for them all.
        final Cursor cursor = App.getContext().getContentResolver().query(Urcs.NotifyMsg.CONTENT_URI, null, null, null,
                Urcs.NotifyMsg.DATE + " DESC");
        MergeConversation conversation = null;
        // No cursor or no rows yields null, so no invitation entry is added.
        if (cursor != null && cursor.moveToFirst()) {
            final long invitationTime = cursor.getLong(cursor.getColumnIndex("date"));
            final String fromUri = cursor.getString(cursor.getColumnIndex("from_uri"));
            final String uri = cursor.getString(cursor.getColumnIndex("uri"));
            // The inviter's display name is resolved from the sender URI within the group URI of
            // that row.
            final String inviterName = GroupCache.getGroupMemberName(App.getContext(), fromUri, uri);
            final String description = App.getAppContext().getString(R.string.rt_somebody_is_inviting_you, inviterName);
            // The entry is shaped as a received, incoming single chat with no unread messages. It
            // is timed at the invitation so that it sorts among the real conversations.
            final RcsConversation rConversation = new RcsConversation();
            rConversation.setSubject("\u7cfb\u7edf\u6d88\u606f");
            rConversation.setChatType(ChatType.SINGLE);
            rConversation.setTime(new Date(invitationTime));
            // The same fixed text serves as both subject and number.
            rConversation.setNumber("\u7cfb\u7edf\u6d88\u606f");
            rConversation.setDescription(description);
            rConversation.setStatus(Status.received);
            rConversation.setDirection(Direction.In);
            rConversation.setId(-200L);
            rConversation.setUnReadCount(0);
            // Wrapped with no MMS side, so only the RCS fields feed the list.
            conversation = new MergeConversation(rConversation, null);
        }
        // Closed on both paths, whether or not a row was read.
        Closeables.closeCursor(cursor);
        return conversation;
    }

    private List<MergeConversation> loadConversations() {
        // The list is fetched before the loaded check and thrown away if the cache is not ready,
        // so callers get null rather than a partial list.
        List<MergeConversation> conversationList = MergeConversation.getAllMergeConversations();
        if (!MergeConversation.isCacheLoaded()) {
            conversationList = null;
        } else if (includeInvitation) {
            MergeConversation invitationConversation = buildInvitationConversation();
            if (invitationConversation != null) {
                // 按时间顺序插入
                final long invitationConversationTime = invitationConversation.getTime();
                // The list is taken to be newest first: index counts the leading entries at least
                // as new as the invitation. Example: times 900, 700 and 500 with the invitation at
                // 700 give index 2, so the result is 900, 700, invitation, 500. A tie places the
                // invitation after the existing entry.
                int index = 0;
                for (MergeConversation cur : conversationList) {
                    if (invitationConversationTime <= cur.getTime()) {
                        ++index;
                    } else {
                        break;
                    }
                }
                conversationList.add(index, invitationConversation);
            }

            NLog.i("ConversationController", "conversations size = " + String.valueOf(conversationList.size()));
        }
        return conversationList;
    }

    /**
     * Returns the first recipient's number, or null for a null conversation, no recipients, or a
     * null first contact.
     */
    public static String getNumber(MergeConversation conversation) {
        String number = null;
        if (conversation == null) {
            return number;
        }
        final ContactList recipients = conversation.getRecipients();
        final Contact contact = (recipients != null && recipients.size() > 0) ? recipients.get(0) : null;
        number = contact != null ? contact.getNumber() : null;
        return number;
    }

    /**
     * Opens the message screen for the tapped conversation.
     */
    public static void onItemClick(Activity context, MergeConversation conversation) {
        MessageActivity.showMessageActivity(context, conversation);
    }

    /**
     * Shows a list dialog of actions for one conversation. It returns without a dialog for a null
     * conversation, for one with neither an RCS nor an MMS side, or for an unhandled chat type.
     */
    public static void onItemLongClick(final Activity activity, final MergeConversation conversation,
                                       final BaseAdapter adapter) {
        if (conversation == null) {
            return;
        }
        final RcsConversation rConversation = conversation.getRConversation();
        final MmsConversation mmsConversation = conversation.getMmsConversation();

        // An RCS side decides the chat type. An MMS-only conversation counts as single with
        // exactly one recipient, and as broadcast otherwise, including when its recipients are
        // null.
        ChatType chatType;
        if (rConversation != null) {
            chatType = rConversation.getChatType();
        } else if (mmsConversation != null) {
            // mms
            final ContactList selectedContacts = mmsConversation.getRecipients();
            if (selectedContacts != null && selectedContacts.size() == 1) {
                chatType = ChatType.SINGLE;
            } else {
                chatType = ChatType.BROADCAST;
            }
        } else {
            return;
        }
        // Each item carries an operation code that is read back on click: 0 toggles mute, 1 asks
        // to delete, 2 blacklists, 3 adds a contact.
        List<ListDialog.Item> items = new ArrayList<ListDialog.Item>();

        final int blacklistLabelRes = R.string.rt_add_to_blacklist;
        final int muteLabelRes = getMuteLabelRes(conversation);
        final String title = MessageUtil.getTitleByConversation(activity, conversation);
        String muteLabel;
        String deleteConversationLabel;
        String blacklistLabel;
        // Single chats get mute, delete and blacklist, but only when there is at least one
        // recipient; otherwise the dialog opens empty. Group and public account chats get mute and
        // delete. Broadcast and directed chats get delete only.
        switch (chatType) {
            case SINGLE:
                final ContactList recipients = conversation.getRecipients();
                if (recipients != null && !recipients.isEmpty()) {
                    deleteConversationLabel = activity.getString(R.string.rt_delete_conversation);
                    items.add(new ListDialog.Item(0, activity.getString(muteLabelRes)));
                    items.add(new ListDialog.Item(1, deleteConversationLabel));
                    items.add(new ListDialog.Item(2, activity.getString(blacklistLabelRes)));
                }
                break;
            case GROUP:
                muteLabel = activity.getString(muteLabelRes);
                deleteConversationLabel = activity.getString(R.string.rt_delete_conversation);
                if (TextUtils.isEmpty(title)) {
                    blacklistLabel = activity.getString(R.string.rt_group);
                }
                items.add(new ListDialog.Item(0, muteLabel));
                items.add(new ListDialog.Item(1, deleteConversationLabel));
                break;
            case BROADCAST:
                deleteConversationLabel = activity.getString(R.string.rt_delete_conversation);
                if (TextUtils.isEmpty(title)) {
                    blacklistLabel = activity.getString(R.string.rt_broadcast_list);
                }
                items.add(new ListDialog.Item(1, deleteConversationLabel));
                break;
            case PUBLICACCOUNT:
                muteLabel = activity.getString(muteLabelRes);
                deleteConversationLabel = activity.getString(R.string.rt_delete_conversation);
                if (TextUtils.isEmpty(title)) {
                    blacklistLabel = activity.getString(R.string.rt_public_account);
                }
                items.add(new ListDialog.Item(0, muteLabel));
                items.add(new ListDialog.Item(1, deleteConversationLabel));
                break;
            case DIRECTED:
                blacklistLabel = activity.getString(R.string.rt_my_pcclient);
                deleteConversationLabel = activity.getString(R.string.rt_delete_conversation);
                items.add(new ListDialog.Item(1, deleteConversationLabel));
                break;
            default:
                return;
        }
        final ListDialog dialog = new ListDialog(activity);
        dialog.setItems(items, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListDialog.Item item = (ListDialog.Item) parent.getItemAtPosition(position);
                // Switching on the operation code rather than the position keeps actions correct
                // when earlier items are absent. For a broadcast, delete sits at position 0 but
                // still carries code 1.
                switch (item.getOperation()) {
                    case 0:
                        // Mute state is read again at click time, so the toggle follows the
                        // current setting; the adapter refresh then redraws the list to reflect
                        // the change.
                        final boolean isMuted = MessageUtil.needMute(conversation);
                        final String conversationNumber = getConversationNumber(conversation);
                        if (isMuted) {
                            Settings.unmute(conversationNumber);
                        } else {
                            Settings.mute(conversationNumber);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        confirmDelete(activity, conversation);
                        break;
                    case 2:
                        // Code 2 is only offered for single chats with at least one recipient, so
                        // the first recipient is present here.
                        final String number = conversation.getRecipients().get(0).getNumber();
                        if (blacklistLabelRes == R.string.rt_add_to_blacklist) {
                            addToBlacklist(activity, number);
                        } else {
                            App.asyncHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    final int delete = Urcs.BlackNumber.delete(activity, number);
                                    if (delete > 0) {
                                        Toast.makeText(activity,
                                                activity.getString(R.string.rt_remove_number_from_blacklist, number),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                    case 3:
                        addContact(conversation.getRecipients().get(0).getNumber());
                        break;
                }
                // The menu closes after every choice, including ones that open another dialog.
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    /**
     * Asks before deleting. The conversation must have non-null recipients, since their count
     * picks the message: more than one recipient gets the multi-recipient text, otherwise an MMS
     * side gets the SMS/MMS text, otherwise the plain text is used.
     */
    private static void confirmDelete(Context context, final MergeConversation conversation) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setTitle(R.string.rt_confirm_deleting_conversation_title);
        int message;
        if (conversation.getRecipients().size() > 1) {
            message = R.string.rt_confirm_deleting_multi_recipients_conversation_message;
        } else if (conversation.getMmsConversation() != null) {
            message = R.string.rt_confirm_deleting_mmssms_conversation_message;
        } else {
            message = R.string.rt_confirm_deleting_conversation_message;
        }
        confirmDialog.setMessage(message);
        confirmDialog.setPositiveButton(R.string.rt_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion runs only after the positive button is pressed.
                deleteConversation(conversation);
            }
        });
        confirmDialog.setNegativeButton(R.string.rt_cancel, null);
        confirmDialog.show();
    }

    /**
     * Runs the blocking delete on its own named thread, so the dialog callback on the UI thread
     * does not wait for it.
     */
    private static void deleteConversation(final MergeConversation conversation) {
        new Thread("DeleteSelectedConversation") {
            @Override
            public void run() {
                super.run();
                NLog.i("ConversationController", "start to delete conversation");
                conversation.blockingDelete(false);
            }
        }.start();
    }

    /**
     * Wraps the single number in an array for the batch blacklist call.
     */
    private static void addToBlacklist(Activity activity, String number) {
        ContactOperationUtil.addBlackList(activity, new String[]{number});
    }

    /**
     * An RCS side takes precedence. Single RCS chats use the national form of the number, and
     * other RCS chat types use the raw number. MMS-only conversations use the national form for
     * one recipient and all recipients joined by commas for several, so recipients A and B give
     * "A,B". With no usable number the method returns null.
     */
    private static String getConversationNumber(MergeConversation conversation) {
        if (conversation == null) {
            return null;
        }
        String conversationNumber = null;
        if (conversation.hasRcs()) {
            // 单聊,组聊,公共帐号
            final RcsConversation rConversation = conversation.getRConversation();
            conversationNumber = rConversation.getChatType() == ChatType.SINGLE ? NgccTextUtils
                    .getNationalNumber(rConversation
                            .getNumber()) : rConversation.getNumber();

        } else if (conversation.hasMms()) {
            // 短彩信
            final ContactList recipients = conversation.getMmsConversation().getRecipients();
            if (recipients != null && recipients.getNumbers() != null) {
                if (recipients.getNumbers().length == 1) {
                    conversationNumber = NgccTextUtils.getNationalNumber(recipients.getNumbers()[0]);
                } else if (recipients.getNumbers().length > 1) {
                    conversationNumber = TextUtils.join(",", recipients.getNumbers());
                }
            }
        }
        return conversationNumber;
    }

    /**
     * The label names the opposite of the current state: unmute when muted, mute otherwise.
     */
    private static int getMuteLabelRes(MergeConversation conversation) {
        return MessageUtil.needMute(conversation) ? R.string.rt_unmute_conversation : R.string.rt_mute_conversation;
    }

    /**
     * Does nothing for a null or empty number. The insert screen is started from the application
     * context, which is why the new-task flag is set.
     */
    private static void addContact(String number) {
        if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MmsApp.getApplication().startActivity(intent);

        }
    }

    /**
     * 将通知消息转换为提示字符串
     *
     * @param message    通知消息
     * @param context    上下文信息
     */
    public static String notificationMessageToString(NotificationMessage message, Context context,
                                                     String conversationNumber) {
        // Returns null for a null message or context, empty extras, an event code outside 1 to 8,
        // or event 4 with an empty first extra.
        String messageTitle = null;
        if (message == null || context == null) {
            NLog.i("ConversationController", "notificationMessageToString return now");
            return messageTitle;
        }
        if (message.extras == null || message.extras.length == 0) {
            NLog.i("ConversationController", "notificationMessageToString return now");
            return messageTitle;
        }
        StringBuilder sb;
        String memberName;
        String number;
        switch (message.event) {
            // Event 1 concatenates the extras with no separator.
            case 1:
                sb = new StringBuilder();
                for (String str : message.extras) {
                    sb.append(str);
                }
                messageTitle = sb.toString();
                break;
            case 2:
                sb = new StringBuilder();
                int index = 0;
                // Events 2, 3, 5, 6, 7 and 8 share this join. Each extra is a user URI, shown by
                // its cached member name in this conversation or by the URI itself when no name is
                // found, and entries are separated by the rt_dunhao string. Example: URIs a and b
                // where only a has the name X give X, then the separator, then b.
                for (String userUri : message.extras) {
                    if (index > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    index++;
                }
                // Events 2, 3 and 8 insert the joined names into a format string; events 5, 6 and
                // 7 append a fixed suffix instead.
                messageTitle = context.getString(R.string.rt_broadcast_remove_member, sb.toString());
                break;
            case 3:
                sb = new StringBuilder();
                index = 0;
                for (String userUri : message.extras) {
                    if (index > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    index++;
                }
                messageTitle = context.getString(R.string.rt_broadcast_add_member, sb.toString());
                break;
            case 4:
                // Event 4 uses only the first extra, falling back to the raw value when no member
                // name resolves.
                if (!TextUtils.isEmpty(message.extras[0])) {
                    number = GroupCache.getGroupMemberName(context, message.extras[0], conversationNumber);
                    if (TextUtils.isEmpty(number)) {
                        number = message.extras[0];
                    }
                    messageTitle = context.getString(R.string.rt_group_owner_changed, number);
                }
                break;
            case 5:
                sb = new StringBuilder();
                int in = 0;
                for (String userUri : message.extras) {
                    if (in > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    in++;
                }
                messageTitle = sb.toString() + context.getString(R.string.rt_group_join);
                break;
            case 6:
                sb = new StringBuilder();
                int l = 0;
                for (String userUri : message.extras) {
                    if (l > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    l++;
                }
                messageTitle = sb.toString() + context.getString(R.string.rt_group_left);
                break;
            case 7:
                sb = new StringBuilder();
                int n = 0;
                for (String userUri : message.extras) {
                    if (n > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    n++;
                }
                messageTitle = sb.toString() + context.getString(R.string.rt_group_booted);
                break;
            case 8:
                sb = new StringBuilder();
                int ii = 0;
                for (String userUri : message.extras) {
                    if (ii > 0) {
                        sb.append(context.getString(R.string.rt_dunhao));
                    }
                    memberName = GroupCache.getGroupMemberName(context, userUri, conversationNumber);
                    if (!TextUtils.isEmpty(memberName)) {
                        sb.append(memberName);
                    } else {
                        sb.append(userUri);
                    }
                    ii++;
                }
                messageTitle = context.getString(R.string.rt_inviting_somebody, sb.toString());
                break;
            default:
                break;
        }
        return messageTitle;
    }

    /**
     * Picks the preview text for one conversation row, or returns null for a null context or
     * conversation.
     */
    public static String getMergeConversationDescription(Context context, MergeConversation mc) {
        String description = null;
        if (context == null || mc == null) {
            return description;
        }
        final MmsConversation mmsConversation = mc.getMmsConversation();
        final RcsConversation rcsConversation = mc.getRConversation();
        // A merged conversation has both sides. Its MMS snippet is used only when the MMS date is
        // strictly later than the RCS time, so a tie goes to RCS.
        if (mc.isMerged()) {
            // 融合会话
            NLog.d("ConversationController", "rcsConversation.getTime().getTime() " + rcsConversation.getTime().getTime());
            NLog.d("ConversationController", "mmsConversation.getDate() " + mmsConversation.getDate());
            if (rcsConversation.getTime().getTime() < mmsConversation.getDate()) {
                description = mmsConversation.getSnippet();
            }
        } else {
            // An unmerged conversation uses its MMS snippet when it has an MMS side.
            if (mmsConversation != null) {
                // 短彩信会话
                description = mmsConversation.getSnippet();
            }
        }
        NLog.d("ConversationController", "mms des is " + description);
        // RCS text is used whenever no MMS snippet was chosen. The stored description is JSON; if
        // it cannot be parsed, the raw string is returned as it is.
        if (description == null && rcsConversation != null) {
            // rcs会话
            description = rcsConversation.getDescription();
            ConversationDescription cd = null;
            try {
                cd = JsonUtils.fromJson(description, ConversationDescription.class);
            } catch (Exception e) {
            }
            if (cd != null) {
                NLog.i("ConversationController", "cd.value is " + cd.value);

                // Values equal to one of these message-type labels, or containing the card message
                // label, are shown as the not-supported text instead.
                if (!TextUtils.isEmpty(cd.value) &&
                        (TextUtils.equals(cd.value, context.getString(R.string.rt_emoticon))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_file))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_v_card))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_cloud_file))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_public_account_message))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_red_envelope_message))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_message_location))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_video_note))
                                || TextUtils.equals(cd.value, context.getString(R.string.rt_message_burn)) || cd
                                .value.contains(context.getString(R.string.rt_card_message)))) {
                    cd.setValue(context.getString(R.string.rt_message_not_support));
                }
                NLog.i("ConversationController", "cd.value is " + cd.value);
                // Type 2 in a group or broadcast chat carries a notification message as JSON in
                // value. It is rendered through notificationMessageToString, with the conversation
                // number as the group, and an empty rendering becomes an empty string so the row
                // shows no text.
                if (cd.type == 2) {
                    // 系统消息
                    final ChatType chatType = rcsConversation.getChatType();
                    if (chatType.value() == ChatType.GROUP.value() ||
                            chatType.value() == ChatType.BROADCAST.value()) {
                        // 广播/组聊系统消息
                        NotificationMessage message = null;
                        try {
                            message = JsonUtils.fromJson(cd.value, NotificationMessage.class);
                        } catch (Exception e) {
                        }
                        // If that JSON cannot be parsed, description keeps the raw stored
                        // description, not cd.value.
                        if (message != null) {
                            description = notificationMessageToString(message, context,
                                    rcsConversation.getNumber());
                            if (TextUtils.isEmpty(description)) {
                                NLog.i("ConversationController", "ns is null");
                                description = "";
                            }
                        }
                    } else {
                        NLog.i("ConversationController", "died code execute");
                        // Other chat types use value directly.
                        description = cd.value;
                    }
                } else {
                    // Every other type shows value as it is.
                    description = cd.value;
                }
            } else {
                NLog.i("ConversationController", "cd id null");
            }
        }
        return description;
    }
}
