/*
 * Displays a card message row in a chat conversation: views are looked up once after inflation,
 * bind attaches a ChatInfoWrapper and loads the sender's avatar, and showMessageTime and checkItem
 * adjust the timestamp and selection checkbox. In selection mode, taps on the avatar are forwarded
 * to the listener set through setOnClickListener with the row itself as the view; otherwise they
 * are dispatched by view id to the row's own handlers. The overridden listener setters also attach
 * the same listeners to the checkbox, so it reacts like the row.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.ui.MessageUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.MessageAdapter;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.ChatInfo;

/**
 * 图文消息ListItem
 * 
 */
public class CardMessageListItem extends MessageListItem {
    private final static String                 LOG_TAG       = CardMessageListItem.class.getSimpleName();
    private ChatInfoWrapper                   chatInfoWrapper;
    private CheckBox                            checkBox;
    private ImageView                           errorView;
    private RotateView                          sendingView;
    private View                                bubbleView;
    private PhotoView                           avatarView;
    private TextView                            dateView;
    private TextView                            titleView;
    private TextView                            summaryView;
    private ImageView                           imageView;
    private LinearLayout                        specialContentLayout;

    /**
     * checked records whether the selection checkbox is shown (selection mode), selected records
     * whether this row is ticked.
     */
    private boolean                             checked       = false, selected = false;
    private int                                 placeholderRes = R.drawable.portrait_large_l;

    private View.OnClickListener                clickListener;
    private View.OnLongClickListener            longClickListener;

    private Handler                             handler       = new Handler();

    public CardMessageListItem(Context context) {
        super(context);
    }

    public CardMessageListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Lookups may return null when the layout lacks a view; checkBox and avatarView are
        // null-checked in some paths, while dateView and specialContentLayout are used directly.
        super.onFinishInflate();

        checkBox = (CheckBox)findViewById(R.id.check_box);
        bubbleView = findViewById(R.id.bubble);
        avatarView = (PhotoView)findViewById(R.id.avatar);
        errorView = (ImageView)findViewById(R.id.error);
        sendingView = (RotateView)findViewById(R.id.sending);
        titleView = (TextView)findViewById(R.id.title);
        summaryView = (TextView)findViewById(R.id.summary);
        imageView = (ImageView)findViewById(R.id.image);
        dateView = (TextView)findViewById(R.id.date_view);
        specialContentLayout = (LinearLayout)findViewById(R.id.chat_special_content_lyt);
    }

    @Override
    public void checkItem(boolean isNeedCheckBox, boolean isChecked) {
        NLog.i(LOG_TAG, "check item, checked = " + isChecked);
        checked = isNeedCheckBox;
        selected = isChecked;
        if (checkBox != null) {
            int visibility = isNeedCheckBox ? VISIBLE : GONE;
            checkBox.setChecked(isChecked);
            checkBox.setVisibility(visibility);
        }
    }

    @Override
    public void showMessageTime(boolean showTime, long passWhat) {
        NLog.i("MessageAdapter", "show time " + showTime + ", time " + passWhat);
        dateView.setVisibility(showTime ? VISIBLE : GONE);
        if (showTime) {
            String messageTime = MessageUtils.formatTimeStampString(getContext(), passWhat);
            dateView.setText(messageTime);
        }

        // Clears any long-click handler left on the date view.
        dateView.setOnLongClickListener(null);
    }

    /**
     * Must run after inflation, since it uses the views found in onFinishInflate.
     */
    public void bind(ChatInfoWrapper chatInfoWrapper) {
        this.chatInfoWrapper = chatInfoWrapper;
        ChatInfo info = chatInfoWrapper.getChatInfo();

        CardClickListener listener = new CardClickListener();
        if (avatarView != null) {
            avatarView.setOnClickListener(listener);
        }

        setAvatar(info);

        specialContentLayout.setVisibility(VISIBLE);
    }

    private void setAvatar(ChatInfo info) {
        NLog.i(LOG_TAG, "set avatar");
        // Avatars are only loaded for rows whose adapter view type is 11.
        if (MessageAdapter.getViewType(info) != 11 || avatarView == null) {
            return;
        }
        // The sender field serves as the avatar key; empty senders get the placeholder.
        String avatarPath = info.getMsgFrom();

        if (TextUtils.isEmpty(avatarPath)) {
            NLog.i(LOG_TAG, "number is empty");
            avatarView.setImageResource(placeholderRes);
            return;
        }
        String uri;
        // Public account senders are requested with the pa scheme, everyone else with tel, both
        // built by MyImageDownloader.
        if (info.getChatType().value() == ChatType.PUBLICACCOUNT.value()) {
            uri = MyImageDownloader.createUri("pa", avatarPath);
        } else {
            uri = MyImageDownloader.createUri("tel", avatarPath);
        }

        NLog.d(LOG_TAG, "set avatar by image loader, path:" + avatarPath);
        ImageLoader.getInstance().displayImage(
                uri,
                avatarView,
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.portrait_large_l).showImageOnFail(R.drawable.portrait_large_l)
                        .cacheInMemory(true).handler(App.mainHandler().getLowPriorityHandler()).bitmapConfig(Bitmap.Config.RGB_565).build());
    }

    public void handleClick() {
        // Replaces the sender with the logged-in user's number before asking the wrapper for the
        // card content.
        chatInfoWrapper.getChatInfo().setMsgFrom(LoginState.getNumber());
        chatInfoWrapper.getCardContent();
    }

    private void onAvatarItemClick() {
        ChatInfo info = chatInfoWrapper.getChatInfo();
        String number = (info == null) ? null : info.getMsgFrom();
        if (getContext() == null || TextUtils.isEmpty(number)) {
            NLog.i(LOG_TAG, "onAvatarItemClick arg is null");
            return;
        }
    }

    class CardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // In selection mode every tap goes to the outer listener so it toggles selection
            // instead of opening the card.
            if (checked) {
                if (clickListener != null) {
                    clickListener.onClick(CardMessageListItem.this);
                }
            } else {
                int viewId = v.getId();
                if (viewId == R.id.avatar) {
                    onAvatarItemClick();
                } else if (viewId == R.id.bubble) {
                    handleClick();
                }
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept so CardClickListener can forward selection-mode taps, and is put on
        // the checkbox so tapping it acts like tapping the row.
        super.setOnClickListener(listener);
        clickListener = listener;
        checkBox.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        longClickListener = listener;
        checkBox.setOnLongClickListener(listener);
    }

}
