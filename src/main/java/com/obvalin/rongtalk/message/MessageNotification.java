/*
 * Builds and posts the app's message notifications through the system NotificationManager, all on
 * one high-importance channel that is registered before each builder is made. The new-message path
 * takes a list of pending messages and a count of unread conversations. The first message feeds
 * the ticker, an inbox-style body lists up to six messages with sender and message totals, and a
 * tap opens that chat or the conversation list. Separate entry points post a group-mention
 * notification, a send-error notification and a group notification, each under its own fixed ID,
 * so a newer one replaces an older one of the same kind. A shared static timestamp limits how
 * often new messages make sound or vibrate.
 */
package com.obvalin.rongtalk.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.android.mms.MmsApp;
import com.android.mms.data.Contact;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activity.ConversationsActivity;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.RcsConversation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageNotification {
    /**
     * Sent to MessageService as the delete intent when the user dismisses the new-message
     * notification.
     */
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.obvalin.rongtalk.message.ACTION_NOTIFICATION_DISMISSED";

    /**
     * Notification IDs passed to notify and cancel; reusing an ID replaces the notification
     * already shown under it rather than stacking a second one.
     */
    public static final int NEW_MESSAGE = -1;
    public static final int SEND_ERROR = -2;
    public static final int NEW_GROUP = -3;
    public static final int NEW_GROUP_MENTION_MESSAGE = 98572349;

    /**
     * Process-wide time of the last new-message alert that was allowed to ring or vibrate. It
     * starts at 0, so the first alert after the process starts always passes the throttle.
     */
    private static long lastNotifyTime;

    /** The channel all of the app's message notifications are posted on. */
    public static final String CHANNEL_ID = "messages";

    /**
     * Every Notification.Builder here needs a channel ID, so each posting method calls this first
     * to register the channel under its localized name with high importance, then uses the
     * returned ID.
     */
    private static String channel(Context context) {
        // Creating a channel that exists already changes nothing.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.rt_notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return CHANNEL_ID;
    }

    @SuppressLint("NewApi")
    public static void updateNewMessageNotification(List<ChatInfoWrapper> chatInfoWrapperList, int unreadConversationCount) {
        Context context = MmsApp.getApplication();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NLog.i("MessageNotification", "updateNewMessageNotification");
        // A null or empty list removes the current new-message notification instead of posting one
        // with no lines.
        if (chatInfoWrapperList == null || chatInfoWrapperList.size() <= 0) {
            notificationManager.cancel(NEW_MESSAGE);
        } else {
            // Only the first element decides the ticker and, when there is one unread
            // conversation, which chat a tap opens, so the caller's list order matters.
            ChatInfoWrapper chatInfoWrapper = chatInfoWrapperList.get(0);
            ChatInfo chatInfo = chatInfoWrapper.getChatInfo();
            String tickerText = "";
            // Chat types other than these three leave the ticker empty.
            switch (chatInfo.getChatType()) {
                case SINGLE:
                case GROUP:
                case PUBLICACCOUNT:
                    tickerText = chatInfo.getExtensions() + " : "
                            + EmojiconUtils.emojify(context, MessageUtil.getMessageDescription(context, chatInfoWrapper));
                    break;

                default:
                    break;
            }

            Notification.Builder builder = new Notification.Builder(context, channel(context))
                    .setSmallIcon(R.drawable.ic_launcher_app)
                    .setTicker(tickerText);

            int defaults = 0;
            long timeNow = System.currentTimeMillis();
            // Sound and vibration at most once every 5 seconds
            if (timeNow - lastNotifyTime > 5000) {
                lastNotifyTime = timeNow;

                if (Settings.getRingToneEnabled()) {
                    defaults |= Notification.DEFAULT_SOUND;
                }

                if (Settings.getVibrateEnabled()) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }

            }

            // Sets the title, content text and inbox style on the builder; it must run before
            // build() so they are part of the posted notification.
            applyMessageStyle(chatInfoWrapperList, unreadConversationCount, builder);

            // One unread conversation opens that chat directly; more than one opens the
            // conversation list. At zero or below no content intent is set.
            if (unreadConversationCount == 1) {
                switch (chatInfo.getChatType()) {
                    case SINGLE:
                        // Single and public-account chats are opened by the sender field, while
                        // group chats use the recipient field.
                        builder.setContentIntent(createChatPendingIntent(chatInfo.getMsgFrom(), chatInfo.getChatType().value()));
                        break;

                    case GROUP:
                        builder.setContentIntent(createChatPendingIntent(chatInfo.getMsgTo(), chatInfo.getChatType().value()));
                        break;
                    case PUBLICACCOUNT:
                        builder.setContentIntent(createChatPendingIntent(chatInfo.getMsgFrom(), chatInfo.getChatType().value()));
                        break;

                    default:
                        break;
                }
            } else if (unreadConversationCount > 1) {
                builder.setContentIntent(createConversationPendingIntent());
            }
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setDefaults(defaults);
            // FLAG_ONE_SHOT lets this delete intent be sent only once; a later update builds a new
            // one.
            builder.setDeleteIntent(PendingIntent.getService(context, 0,
                    new Intent(ACTION_NOTIFICATION_DISMISSED, null, context, MessageService.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            notificationManager.notify(NEW_MESSAGE, builder.build());
        }
    }

    /**
     * Posts a mention notification for a group message with a custom layout. It always sets sound
     * and vibration and reads neither the ring and vibrate settings nor lastNotifyTime.
     */
    public static void updateNewGroupMentionMessageNotification(Context context, ChatInfo chatInfo) {
        RcsConversation conversation;
        // Any exception while looking up the conversation, or a null result, ends the method
        // without posting anything.
        try {
            conversation = RcsConversation.query(context, Long.valueOf(chatInfo.getConversationId()));
            if (conversation == null)
                return;
        } catch (Exception e) {
            return;
        }
        Contact sender = Contact.get(chatInfo.getMsgFrom(), false);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_msg_item);
        contentView.setTextViewText(R.id.notification_msg_title, conversation.getSubject());
        // The line reads as "sender name : message text", while the title is the conversation's
        // subject.
        contentView.setTextViewText(R.id.notification_msg_content, sender.getName() + " : " + chatInfo.getContent());
        Notification notification = new Notification.Builder(context, channel(context))
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker(chatInfo.getContent())
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setCustomContentView(contentView)
                .setContentIntent(createChatPendingIntent(chatInfo.getMsgTo(), ChatType.GROUP.value()))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                NEW_GROUP_MENTION_MESSAGE, notification);
    }

    /**
     * Fills the builder's title and content text and an InboxStyle from the message list. The
     * title depends on unreadConversationCount and the first message's chat type; with a count of
     * zero or below no title and no message lines are added, though the summary is still set.
     */
    private static void applyMessageStyle(List<ChatInfoWrapper> chatInfoWrapperList, int unreadConversationCount,
                                          Notification.Builder builder) {
        Notification.InboxStyle style = new Notification.InboxStyle();
        Context context = MmsApp.getApplication();

        if (unreadConversationCount == 1) {
            ChatInfo chatInfo = chatInfoWrapperList.get(0).getChatInfo();
            if (chatInfo.getChatType() == ChatType.SINGLE) {
                builder.setContentTitle(chatInfo.getExtensions());
                style.setBigContentTitle(chatInfo.getExtensions());
            } else if (chatInfo.getChatType() == ChatType.GROUP) {
                builder.setContentTitle(context.getString(R.string.rt_group_message_notification));
                style.setBigContentTitle(context.getString(R.string.rt_group_message_notification));
            } else if ((chatInfo.getChatType().value() == ChatType.PUBLICACCOUNT.value())) {
                builder.setContentTitle(context.getString(R.string.rt_public_platform_message_notification));
                style.setBigContentTitle(context.getString(R.string.rt_public_platform_message_notification));
            }
        } else if (unreadConversationCount > 1) {
            builder.setContentTitle(context.getString(R.string.rt_app_name));
            style.setBigContentTitle(context.getString(R.string.rt_app_name));
        }

        // Caps the body at six lines: a list of 4 gives 4 lines, a list of 9 gives 6.
        int linesToShow = (chatInfoWrapperList.size() < 6) ? chatInfoWrapperList.size() : 6;
        // With one unread conversation each line is just the message description; with several,
        // each line is prefixed with that message's getExtensions() value and " : ".
        if (unreadConversationCount == 1) {
            for (int i = 0; i < linesToShow; i++) {
                style.addLine(EmojiconUtils.emojify(context,
                        MessageUtil.getMessageDescription(context, chatInfoWrapperList.get(i))));
            }
        } else if (unreadConversationCount > 1) {
            for (int i = 0; i < linesToShow; i++) {
                ChatInfoWrapper chatInfoWrapper = chatInfoWrapperList.get(i);
                ChatInfo chatInfo = chatInfoWrapper.getChatInfo();
                switch (chatInfo.getChatType()) {
                    case SINGLE:
                    case GROUP:
                    case PUBLICACCOUNT:
                        style.addLine(chatInfo.getExtensions() + " : "
                                + EmojiconUtils.emojify(context, MessageUtil.getMessageDescription(context, chatInfoWrapper)));
                        break;

                    default:
                        break;
                }
            }
        }

        // Marks that messages were left out: a list of 9 shows 6 lines plus this one, while a list
        // of exactly 6 gets no marker.
        if (chatInfoWrapperList.size() > 6) {
            style.addLine("......");
        }

        // Example: senders A, A and B give 2 distinct senders, so the multi-contact text is
        // formatted with 2 and 3; senders A, A give 1, so the single-contact text is formatted
        // with 2.
        int numberDifferent = countDistinctSenders(chatInfoWrapperList);
        if (numberDifferent > 1) {
            builder.setContentText(context.getString(R.string.rt_notification_missed_msg_count_multi_contact, numberDifferent,
                    chatInfoWrapperList.size()));
            style.setSummaryText(context.getString(R.string.rt_notification_missed_msg_count_multi_contact,
                    numberDifferent, chatInfoWrapperList.size()));
        } else {
            builder.setContentText(context.getString(R.string.rt_notification_missed_msg_count_single_contact,
                    chatInfoWrapperList.size()));
            style.setSummaryText(context.getString(R.string.rt_notification_missed_msg_count_single_contact,
                    chatInfoWrapperList.size()));
        }

        builder.setStyle(style);
    }

    /**
     * Counts distinct getMsgFrom values across the whole list, not only the six displayed lines; a
     * null sender counts as one entry of its own.
     */
    private static int countDistinctSenders(List<ChatInfoWrapper> chatInfoWrapperList) {
        Set<String> senders = new HashSet<String>();
        for (ChatInfoWrapper chatInfoWrapper : chatInfoWrapperList) {
            if (!senders.contains(chatInfoWrapper.getChatInfo().getMsgFrom())) {
                senders.add(chatInfoWrapper.getChatInfo().getMsgFrom());
            }
        }
        return senders.size();
    }

    /**
     * Posts under SEND_ERROR, so a second failed send replaces the first notification; tapping it
     * opens the chat for the given number and type.
     */
    public static void errorMsgNotification(String number, ChatType type) {
        Context context = MmsApp.getApplication();

        String notificationTitle = context.getString(R.string.rt_notification_error_msg_title);
        String notificationText = context.getString(R.string.rt_notification_error_msg_content);

        Notification.Builder builder = new Notification.Builder(context, channel(context));
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setTicker(notificationText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setContentIntent(createChatPendingIntent(number, type.value()));

        // FLAG_AUTO_CANCEL added to the built notification has the same effect as
        // setAutoCancel(true): a tap also removes it.
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                SEND_ERROR, notification);
    }

    /**
     * Unlike the other posting methods this one is an instance method, so a caller needs a
     * MessageNotification object; tapping opens the group chat for the given number.
     */
    public void groupNotification(String number, String title, String text) {
        Context context = MmsApp.getApplication();

        Notification.Builder builder = new Notification.Builder(context, channel(context));
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(createChatPendingIntent(number, ChatType.GROUP.value()));

        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NEW_GROUP,
                notification);
    }

    private static PendingIntent createConversationPendingIntent() {
        NLog.i("MessageNotification", "createConversationPendingIntent");
        Context context = MmsApp.getApplication();
        Intent intent = new Intent(context, ConversationsActivity.class);
        intent.setAction("com.obvalin.rongtalk.OPENCONVERSATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0, immutable. FLAG_ACTIVITY_CLEAR_TOP brings back an existing
        // ConversationsActivity and drops activities above it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The intent has an action but no component, so the system resolves the target activity from
     * that action; the chat identity travels in the "number" and "chat_type" extras.
     */
    public static PendingIntent createChatPendingIntent(String number, int chatType) {
        NLog.i("MessageNotification", "createChatPendingIntent " + number + ", chatType: " + chatType);
        Context context = MmsApp.getApplication();
        Intent intent = new Intent("com.obvalin.rongtalk.OPENCHAT");
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        bundle.putInt("chat_type", chatType);
        intent.putExtras(bundle);
        // Every chat intent has the same action, so the request code is derived from the number and
        // chat type to keep a separate PendingIntent for each chat. FLAG_UPDATE_CURRENT rewrites the
        // extras of the PendingIntent for the same chat.
        int requestCode = (chatType + ":" + number).hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Removes one notification by ID, such as NEW_MESSAGE or SEND_ERROR.
     */
    public static void cancelNotification(Context context, int notificationKey) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NLog.d("MessageNotification", "cancelNotification");
        notificationManager.cancel(notificationKey);
    }

    /**
     * Removes every notification this app is showing, including the mention, error and group ones.
     */
    public static void cancelAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NLog.d("MessageNotification", "cancelAllNotification");
        notificationManager.cancelAll();
    }
}
