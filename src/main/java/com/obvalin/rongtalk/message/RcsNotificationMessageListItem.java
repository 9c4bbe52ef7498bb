/*
 * Renders a system notice row: bind turns the message's description into readable text, and
 * showMessageTime toggles the date banner above it. The three views are looked up in
 * onFinishInflate, so the row must be inflated from its layout before bind or showMessageTime is
 * called.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.mms.ui.MessageUtils;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.sdk.utils.JsonUtils;
import com.quavora.ucp.data.NotificationMessage;

/**
 * A notice in the chat (someone joined, left, a red envelope was taken): one centred line of text
 * under the time banner. Notices can't be selected.
 */
public class RcsNotificationMessageListItem extends MessageListItem {
    private View dateLayout;
    private TextView sendTimeText;
    private TextView notificationText;

    public RcsNotificationMessageListItem(Context context) {
        super(context);
    }

    public RcsNotificationMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dateLayout = findViewById(R.id.chat_date_lyt);
        sendTimeText = (TextView) findViewById(R.id.chat_send_time);
        notificationText = (TextView) findViewById(R.id.chat_item_notification);
    }

    /** A group's or list's notice is stored as a NotificationMessage and shown as its text. */
    public void bind(ChatInfoWrapper wrapper) {
        if (wrapper != null) {
            // The description is parsed as JSON for a NotificationMessage; if parsing throws or
            // the conversion gives empty text, the raw description is shown instead.
            String text = MessageUtil.getMessageDescription(getContext(), wrapper);
            String notice = null;
            try {
                NotificationMessage message = JsonUtils.fromJson(text, NotificationMessage.class);
                notice = ConversationController.notificationMessageToString(message, getContext(),
                        wrapper.getChatInfo().getMsgFrom());
            } catch (Exception e) {
                // Not a notification message: the text shows as it is.
            }
            notificationText.setText(TextUtils.isEmpty(notice) ? text : notice);
        }
    }

    /**
     * Empty, so multi-select mode leaves a notice row unchanged.
     */
    @Override
    public void checkItem(boolean checkable, boolean checked) {
    }

    @Override
    public void showMessageTime(boolean show, long time) {
        // GONE removes the banner's space from the row, and the time is formatted only when the
        // banner is shown.
        dateLayout.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            sendTimeText.setText(MessageUtils.formatTimeStampString(getContext(), time));
        }
    }
}
