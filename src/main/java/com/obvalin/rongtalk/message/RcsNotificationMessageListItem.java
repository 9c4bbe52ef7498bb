package com.obvalin.rongtalk.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.mms.ui.MessageUtils;
import com.jalvezo.rongxin.R;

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

    public void bind(ChatInfoWrapper wrapper) {
        if (wrapper != null) {
            notificationText.setText(MessageUtil.getMessageDescription(getContext(), wrapper));
        }
    }

    @Override
    public void checkItem(boolean checkable, boolean checked) {
    }

    @Override
    public void showMessageTime(boolean show, long time) {
        dateLayout.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            sendTimeText.setText(MessageUtils.formatTimeStampString(getContext(), time));
        }
    }
}
