/*
 * Renders one message row in a chat list: text, pictures (including GIFs), audio, or a "not
 * supported" placeholder for the other content types. The adapter hands a ChatInfoWrapper to bind,
 * which wires click and long-press handling and then runs a fixed chain of helpers that set
 * visibility, labels, progress, avatars and the unread dot. MessageAdapter.getViewType splits rows
 * into type 0 (received, left side) and type 1 (sent, right side). Transfer progress comes from
 * the FileTransferProgress singleton, keyed by the message's IMDN id. Before a row is reused,
 * reclaim releases its images, video and GIF. A failed outgoing message is re-sent from its error
 * icon through a confirm dialog and a shared RCSMessageSender.
 */
package com.obvalin.rongtalk.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.MmsApp;
import com.android.mms.transaction.RCSMessageSender;
import com.android.mms.ui.MessageUtils;
import com.obvalin.ngcc.utils.BitmapHelper;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.UserInfoActivity;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.adapter.MessageAdapter;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.media.SmartVideoView;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.google.android.interrcsmms.MmsException;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.android.AndroidUtilities;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

/**
 *  负责展示消息列表中的一条消息条目
 *  1、作为message adapter中的消息列表的一条Item，从layout文件中实例化
 *  2、bind(ChatInfoWrapper)方法接受chat info， 数据的设置主要在这个地方完成
 */
public class RcsMessageListItem extends MessageListItem implements ResumeListener {
    
    private static final String TAG = "RcsMessageListItem";
    /**
     * Selection-mode flags. checkItem sets them and every bind reapplies them to the checkbox.
     * While checkable is true, ContentClickListener forwards taps to the item click listener
     * instead of opening the message.
     */
    private boolean checkable = false;
    private boolean checked = false;

    /**
     * openAvatarDetail dereferences this without a null check, so setMessageActivity must be
     * called before an avatar can be tapped.
     */
    private MessageActivity messageActivity;

    /**
     *  当前条目是否是最后一条消息
     *  用于控制发送状态文字的显示
     */
    private boolean lastItem = true;
    /**
     * Copies of the listeners passed to setOnClickListener and setOnLongClickListener. The
     * checkbox, bubble, image and GIF views use them to forward their events with this row as the
     * view argument.
     */
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;

    /**
     * The message currently shown. bind sets it and reclaim clears it. resend and the fallback in
     * displayGif read it later, outside bind.
     */
    private ChatInfoWrapper chatInfoWrapper;

    private ImageView errorView;
    private RotateView sendingView;
    private View clickArea;
    private View imageVideoLayout;
    private ImageView imageVideoLayoutShadow;
    private View dateLayout;
    private PhotoView avatarLeft;
    private PhotoView avatarRight;
    private ImageView manualDownloadView;
    private CheckBox checkBox;
    private TextView contentText;

    private TextView nameView;
    private TextView durationView;
    private ImageView contentImage;
    private ImageView audioImage;
    private SmartVideoView videoView; 
    private TextView fileText;
    private ProgressBar progressView;
    private TextView notificationText;
    private ImageView burnIcon;
    private TextView sendTimeText;
    private TextView locationText;
    private GifImageView gifView;
    private ImageView unreadIcon;
    private LinearLayout specialContentLayout;
    private TextView specialContentText;
    private TextView specialContentDescText;
    private ImageView doubleFlagView;
    private TextView contentTypeText;
    private ImageView contentFlagView;
    /**
     * Static, so all rows share one sender. ensureMessageSender creates it on the first resend.
     */
    private static RCSMessageSender messageSender;
    /**
     * Recorded from the GIF view's layout params during the first inflation, while the width is
     * still zero.
     */
    private int contentWidth;
    private int contentHeight;
    private int defaultAvatarRes = R.drawable.portrait_large_l;
    Handler handler = new Handler();
    /**
     * Finds the first run of digits in a duration string. For example, "0:05" yields "0" and "7s"
     * yields "7"; durationToWidth reads that number as seconds.
     */
    public static Pattern AUDIO_DURATION_PATTERN = Pattern.compile("[\\d]+");

    /**
     * setSendStatusView attaches this to the error icon of failed outgoing messages. It asks for
     * confirmation first, and only the positive button triggers a resend; cancel just closes the
     * dialog.
     */
    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NLog.d(TAG, "resend message");
            ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setMessage(R.string.retry_to_send_rcs_tips);
            dialog.setMessageTextSize(16);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.retry_agin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    
                    // resend is posted through App.asyncHandler() rather than run inside the
                    // button callback. That way the type and status writes and the send call go
                    // through that handler.
                    App.asyncHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            resend();
                        }
                    });
                }
            });
            dialog.create().show();
        }
    };

    public RcsMessageListItem(Context context) {
        super(context);
        // Each constructor caches the current country ISO from MmsApp once per row.
        loadCountryIso();
    }

    public RcsMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCountryIso();
    }

    /**
     * Must be called before any avatar tap, because openAvatarDetail uses the stored activity to
     * present the contact screen.
     */
    public void setMessageActivity(MessageActivity messageActivity) {
        this.messageActivity = messageActivity;
    }

    /**
     * Must be set before bind, since the type label (free, delivered or one-percent) is decided
     * while binding and shows only when this is true.
     */
    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }

    String countryIso;

    private void loadCountryIso() {
        countryIso = MmsApp.getInstance().getCurrentCountryIso();
    }

    /**
     * Releases what a recycled row still holds: avatar and content images, the video player and
     * its path, and the GIF drawable. Clearing the GIF tag matters, because displayGif skips
     * decoding when the tag equals the file path. The null listeners also reach itemClickListener
     * and itemLongClickListener through the overrides below, so the row stops forwarding clicks to
     * the old owner.
     */
    public void reclaim() {
        if (avatarLeft != null) {
            avatarLeft.setImageDrawable(null);
        }
        if (avatarRight != null) {
            avatarRight.setImageDrawable(null);
        }
        contentImage.setImageDrawable(null);
        videoView.stopPlay();
        videoView.setPath(null);
        gifView.setImageDrawable(null);
        gifView.setTag(null);
        chatInfoWrapper = null;
        setOnClickListener(null);
        setOnLongClickListener(null);
    }

    @Override
    protected void onFinishInflate() {
        
        // Looks up every child view once after inflation. The layouts for the two sides do not all
        // contain the avatars, checkbox, name, progress bar or type label, so those fields may
        // stay null and later code checks them. clickArea, contentText, imageVideoLayout and the
        // other content views are used without checks.
        super.onFinishInflate();
        sendingView = (RotateView) findViewById(R.id.sending);
        errorView = (ImageView) findViewById(R.id.error);
        clickArea = findViewById(R.id.click_area);
        imageVideoLayout = findViewById(R.id.image_video_layout);
        imageVideoLayoutShadow = (ImageView) findViewById(R.id.image_video_layout_shadow);

        avatarLeft = (PhotoView) findViewById(R.id.message_item_avatar);
        progressView = (ProgressBar) findViewById(R.id.progress_view);
        avatarRight = (PhotoView) findViewById(R.id.message_item_avatar_right);
        checkBox = (CheckBox) findViewById(R.id.chat_checked_image);
        durationView = (TextView) findViewById(R.id.duration);
        contentText = (TextView) findViewById(R.id.chat_content);
        contentImage = (ImageView) findViewById(R.id.chat_content_img);
        audioImage = (ImageView) findViewById(R.id.chat_content_audio);
        videoView = (SmartVideoView) findViewById(R.id.chat_content_video);
        fileText = (TextView) findViewById(R.id.chat_content_file);
        burnIcon = (ImageView) findViewById(R.id.chat_burn);
        sendTimeText = (TextView) findViewById(R.id.chat_send_time);
        locationText = (TextView) findViewById(R.id.chat_message_location);
        gifView = (GifImageView) findViewById(R.id.chat_content_gif);
        unreadIcon = (ImageView) findViewById(R.id.chat_item_unread_icon);
        specialContentLayout = (LinearLayout) findViewById(R.id.chat_special_content_lyt);
        specialContentText = (TextView) findViewById(R.id.chat_special_content);
        specialContentDescText = (TextView) findViewById(R.id.chat_special_content_des);
        // Only the first inflation records the GIF view's declared size, because contentWidth is
        // no longer zero afterwards.
        if (gifView != null && contentWidth == 0) {
            contentHeight = gifView.getLayoutParams().height;
            contentWidth = gifView.getLayoutParams().width;
        }
        doubleFlagView = (ImageView)findViewById(R.id.chat_item_double_flag);
        dateLayout = findViewById(R.id.chat_date_lyt);
        contentTypeText = (TextView)findViewById(R.id.chat_item_content_type);
        contentFlagView = (ImageView)findViewById(R.id.chat_item_content_flag);
        // The type label and its flag start hidden. The styling code in setItemContent turns the
        // label on only for the last item.
        if(contentTypeText != null) {
            contentTypeText.setVisibility(View.GONE);
            contentFlagView.setVisibility(View.GONE);
        }
        manualDownloadView = (ImageView) findViewById(R.id.image_manual_download);
        if (manualDownloadView != null) {
            NLog.i(TAG, "mManualDownload is not null");
            manualDownloadView.setVisibility(View.GONE);
        }
        // findViewById returns null for an absent id, so these fields are simply null in layouts
        // without the views. The catch blocks only log other failures, such as a view of another
        // class at that id.
        try {
            notificationText = (TextView) findViewById(R.id.chat_item_notification);
        } catch (Exception e) {
            NLog.w(TAG, "notification is null");
        }
        try {
            nameView = (TextView)findViewById(R.id.chat_name);
        } catch (Exception ex) {
            NLog.w(TAG, "name view is null");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Fills the row from one message. Notification messages set only notificationText and return
     * before any listener or helper runs. For other messages the helper order matters.
     * applyBurnOrTypeLayout resets visibility and the bubble width first. setSendStatusView may
     * show the spinner, which setItemProgressView may then hide. setItemContent last refines the
     * views for the specific type. Reordering these calls changes what ends up visible.
     */
    public void bind(ChatInfoWrapper wrapper) {
        
        // A null wrapper leaves the row exactly as it was.
        if (wrapper == null || isSameChat(wrapper)) {
            return;
        }
        this.chatInfoWrapper = wrapper;
        ChatInfo chatInfo = wrapper.getChatInfo();
        NLog.d(TAG, "progressState bind chatinfo.id " + chatInfo.getId());
        // Notification rows only get their text; listeners, avatars and content helpers are not
        // touched.
        if (chatInfo.getContentType().value() == ContentType.NOTIFICATION.value()) {
            if (notificationText != null) {
                notificationText.setText(chatInfo.getContent());
            }
            return;
        }
        // One ContentClickListener is created per bind and captures this message, so taps act on
        // the message bound at that moment.
        ContentClickListener onClickListener = new ContentClickListener(getContext(), chatInfo);
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                NLog.i(TAG, "on long click");
                // Without an item long-click listener the event is still reported as consumed
                // (true), so it goes no further.
                return itemLongClickListener != null ? itemLongClickListener.onLongClick(RcsMessageListItem.this)
                        : true;

            }
        };
        //设置气泡单击和长按事件
        clickArea.setOnClickListener(onClickListener);
        clickArea.setOnLongClickListener(onLongClickListener);
        if (avatarLeft != null) {
            avatarLeft.setOnClickListener(onClickListener);
        }
        if (avatarRight != null) {
            avatarRight.setOnClickListener(onClickListener);
        }
        // The image container and the GIF view share the bubble's click and long-press handling.
        imageVideoLayout.setOnClickListener(onClickListener);
        imageVideoLayout.setOnLongClickListener(onLongClickListener);
        if (gifView != null) {
            gifView.setOnClickListener(onClickListener);
            gifView.setOnLongClickListener(onLongClickListener);
        }
        // Tapping the manual-download icon clears the interrupt flag for this IMDN id and starts
        // fetching the file. It then re-runs setItemProgressView, so the icon or progress bar
        // reflects the new transfer state at once.
        if (manualDownloadView != null) {
            manualDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FileTransferProgress.getInstance().setIsInterrupt(chatInfo.getImdnId(), false);
                    MessageUtil.fetchFile(chatInfo);
                    setItemProgressView(chatInfo);
                }
            });
        }
        setMessageItemName(chatInfo);
        applyBurnOrTypeLayout(chatInfo);
        setSendStatusView(chatInfo);
        setItemProgressView(chatInfo);
        setItemBurnView(chatInfo);
        setItemContent(chatInfo);
        setAvatar(chatInfo);
        setAvatarRight(chatInfo);
        setUnreadView(chatInfo);

        // The checkbox takes its state from the last checkItem call. Its click forwards to the
        // item click listener with this row, the same path ContentClickListener uses in selection
        // mode.
        if (checkBox != null) {
            NLog.i(TAG, "check box is not null, checked = " + checked);
            int visibility = checkable ? View.VISIBLE : View.GONE;
            checkBox.setChecked(checked);
            checkBox.setVisibility(visibility);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(RcsMessageListItem.this);
                    }
                }
            });

        }

        // Runs last, for every message that is not a notification.
        MessageUtil.setDoubleCardFlagView(doubleFlagView, chatInfo);
    }

    private boolean isSameChat(ChatInfoWrapper wrapper) {
        if (chatInfoWrapper == null
                || !chatInfoWrapper.getChatInfo().getId().equals(wrapper.getChatInfo().getId())) {
            return false;
        }
        ChatInfo item1 = chatInfoWrapper.getChatInfo();
        wrapper.getChatInfo();
        MessageAdapter.getViewType(item1);
        return false;
    }

    /**
     * Stores the flags so the next bind reapplies them, and updates the checkbox immediately if
     * the layout has one. Content listeners need no update, because they read checkable when
     * clicked.
     */
    @Override
    public void checkItem(boolean checkable, boolean checked) {
        NLog.i(TAG, "check item, checked = " + checked);
        this.checkable = checkable;
        this.checked = checked;
        if (checkBox != null) {
            int visibility = checkable ? View.VISIBLE : View.GONE;
            checkBox.setChecked(checked);
            checkBox.setVisibility(visibility);
        }
    }

    @Override
    public void showMessageTime(boolean show, long time) {
        NLog.i("MessageAdapter", "show time " + show + ", time " + time);
        dateLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        sendTimeText.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            sendTimeText.setText(MessageUtils.formatTimeStampString(getContext(), time));
        }
        sendTimeText.setOnLongClickListener(null);
    }

    public void onItemLongClick() {
        NLog.i(TAG, "on item long click");
        if (chatInfoWrapper == null) {
            NLog.i(TAG, "on item long click, wrapper is null");
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        itemClickListener = listener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        itemLongClickListener = listener;
    }

    /**
     * Applies only to type 0 rows that have a left avatar view. The sender number is converted to
     * international form and loaded through ImageLoader, under the "pa" scheme for public accounts
     * and "tel" otherwise. An empty sender gets the default portrait without any load, and a
     * failed load shows the same portrait.
     */
    private void setAvatar(ChatInfo chatInfo) {
        NLog.i(TAG, "set avatar");
        if (MessageAdapter.getViewType(chatInfo) != 0 || avatarLeft == null) {
            NLog.i(TAG, "set avatar, notification");
            return;
        }
        //设置头像
        String number = chatInfo.getMsgFrom();
        if (TextUtils.isEmpty(number)) {
            NLog.i(TAG, "number is empty");
            avatarLeft.setImageResource(defaultAvatarRes);
            return;
        }
        String uri;
        if (chatInfo.getChatType().value() == ChatType.PUBLICACCOUNT.value()) {
            uri = MyImageDownloader.createUri("pa", NgccTextUtils.getInternationalNumber(number));
        } else {
            uri = MyImageDownloader.createUri("tel", NgccTextUtils.getInternationalNumber(number));
        }
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888. Memory caching lets
        // avatars reappear without reloading as rows scroll.
        ImageLoader.getInstance().displayImage(
           uri,avatarLeft,new DisplayImageOptions.Builder().showImageOnFail(R.drawable.portrait_large_l)
                   .cacheInMemory(true).handler(App.mainHandler().getLowPriorityHandler())
                   .bitmapConfig(Bitmap.Config.RGB_565).build());
    }

    /**
     * Applies only to type 1 rows. In the NO_LOGIN state the default portrait is shown. Otherwise
     * the owner number is loaded; when LoginState.isV3Number accepts it, it is lower-cased and
     * "_v3" is removed first, so "123_V3" becomes "123".
     */
    private void setAvatarRight(ChatInfo chatInfo) {
        //设置右侧头像
        if (MessageAdapter.getViewType(chatInfo) != 1 || avatarRight == null) {
            NLog.i(TAG, "set avatar, notification");
            return;
        }
        if (avatarRight != null) {
            if (LoginState.getV3LoginState() == LoginState.NO_LOGIN) {
                avatarRight.setImageResource(R.drawable.portrait_large_l);
            } else {
                String url = MyImageDownloader.createUri("tel",
                        LoginState.isV3Number(chatInfo.getOwner()) ? chatInfo.getOwner().toLowerCase()
                                .replace("_v3", "") : chatInfo.getOwner());
                ImageLoader.getInstance()
                        .displayImage(
                                url,
                                avatarRight,
                                new DisplayImageOptions.Builder().showImageOnFail(R.drawable.portrait_large_l)
                                        .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                                        .handler(App.mainHandler().getLowPriorityHandler()).build());
            }
        }
    }

    /**
     * Sets the bubble background, text and link colour, and the type label for text messages.
     * Position 0 gets the incoming bubble and no label change. Other positions with a label view
     * follow these rules: received V3FREESMS or RCSFREESMS shows the free label, other received
     * messages show the delivered label, and sent RCSFREESMS or V3TORCSSMS from a non-V3 owner
     * shows the free label. A label appears only when lastItem is true. Every remaining case gets
     * the outgoing bubble with label and flag hidden.
     */
    private void applyBubbleStyle(int position, ChatInfo chatInfo) {
        if (position == 0) {
            clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_incoming_background));
            contentText.setTextColor(getContext().getResources().getColor(R.color.chat_content_left_text_color));
            contentText.setLinkTextColor(getContext().getResources().getColor(R.color.chat_content_left_text_color));
        } else if (chatInfo.getStatus().getValue() == Status.received.getValue() && contentTypeText != null) {
            NLog.i(TAG, "info.getMessageType() is " + chatInfo.getMessageType());
            if (chatInfo.getMessageType() == MessageType.V3FREESMS || chatInfo.getMessageType() == MessageType.RCSFREESMS) {
                clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
                contentText.setTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                contentText.setLinkTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                if (contentTypeText != null && lastItem) {
                    contentTypeText.setVisibility(View.VISIBLE);
                    contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                } else {
                    contentTypeText.setVisibility(View.GONE);
                }
                if(contentFlagView != null) {
                    contentFlagView.setVisibility(View.GONE);
                }
            } else {
                clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
                contentText.setTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                contentText.setLinkTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                if (contentTypeText != null && lastItem) {
                    contentTypeText.setVisibility(View.VISIBLE);
                    contentTypeText.setText(getContext().getString(R.string.rt_chat_send_status_delivered));
                } else {
                    contentTypeText.setVisibility(View.GONE);
                }
                if (contentFlagView != null) {
                    contentFlagView.setVisibility(View.GONE);
                }
            }
        } else if (chatInfo.getStatus().getValue() == Status.sent.getValue() && (chatInfo.getMessageType() == MessageType.RCSFREESMS || chatInfo.getMessageType() == MessageType.V3TORCSSMS)
                && contentTypeText != null) {
            // When the owner is a V3 number, none of the bubble, colour or label calls below run
            // for this message.
            if (!LoginState.isV3Number(chatInfo.getOwner())) {
                clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
                contentText.setTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                contentText.setLinkTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
                if (contentTypeText != null && lastItem) {
                    contentTypeText.setVisibility(View.VISIBLE);
                    contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                } else {
                    contentTypeText.setVisibility(View.GONE);
                }
                if(contentFlagView != null) {
                    contentFlagView.setVisibility(View.GONE);
                }
            }
        } else {
            clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
            contentText.setTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
            contentText.setLinkTextColor(getContext().getResources().getColor(R.color.chat_content_right_text_color));
            if(contentTypeText != null) {
                contentTypeText.setVisibility(View.GONE);
            }
            if(contentFlagView != null) {
                contentFlagView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches on the content type to fill the type-specific views. It runs after
     * applyBurnOrTypeLayout and refines that method's visibility choices. OTHER, LOCATION, VCARD,
     * VIDEO, CLOUDFILE and VEMOTICON all use the special layout, with a not-supported title and a
     * description that depends on the type.
     */
    private void setItemContent(ChatInfo chatInfo) {
        ContentType type = chatInfo.getContentType();
        ChatInfo info = chatInfo;
        int position = MessageAdapter.getViewType(info);
        NLog.i(TAG, "type is " + type);
        switch (type) {
            case TEXT:
                clickArea.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.VISIBLE);
                // For burn messages the special layout that applyBurnOrTypeLayout made visible
                // stays visible.
                if (specialContentLayout != null && !info.getIsBurn()) {
                    specialContentLayout.setVisibility(View.GONE);
                }
                contentText.getPaint().setUnderlineText(false);
                // EmojiconUtils.emojify converts the raw text into a span with emoji images before
                // it is set. Links inside it are what onTextClick later reads through getUrls.
                SpannableString span = EmojiconUtils.emojify(getContext(), info.getContent());
                contentText.setText(span);
                applyBubbleStyle(position, info);
                break;
            case PICTURE:
                clickArea.setVisibility(View.GONE);
                contentText.setVisibility(View.GONE);
                if (specialContentLayout != null && !info.getIsBurn()) {
                    specialContentLayout.setVisibility(View.GONE);
                }
                // Sent pictures always get the normal image frame. Received pictures get a
                // transparent dark frame until the transfer is finished, then the normal frame.
                if (position == 1) {
                    FileTransferProgress.getInstance().getProgress(info.getImdnId());
                    imageVideoLayoutShadow.setBackground(getResources().getDrawable(
                            R.drawable.chat_content_image_background));
                    imageVideoLayout.setEnabled(true);
                } else {
                    if (!info.getIsfinish()) {
                        imageVideoLayoutShadow.setBackground(getResources().getDrawable(
                                R.drawable.icon_bubble_transparent_black));
                    } else {
                        imageVideoLayoutShadow.setBackground(getResources().getDrawable(
                                R.drawable.chat_content_image_background));
                    }
                    imageVideoLayout.setEnabled(true);
                }
                if (!info.getIsBurn()) {
                    // Chooses the image source. The local thumbnail comes first and is
                    // memory-cached. Once the transfer is finished and the content is set, the
                    // full file under the "pl" scheme replaces it, while cacheInMemory keeps the
                    // value set for the thumbnail. With neither source the image is cleared.
                    boolean cacheInMemory = false;
                    Uri uri = null;
                    String thumbnail = info.getThumbnail();
                    if (thumbnail != null) {
                        cacheInMemory = true;
                        uri = Uri.fromFile(new File(thumbnail));
                    }

                    if (info.getIsfinish() && info.getContent() != null) {
                       uri=Uri.parse(MyImageDownloader.createUri( "pl", info.getContent()));
                    }
                    int width = -1;
                    int height = -1;
                    BitmapHelper.ImageSize rawSize = null;
                    // The raw size parsed from the file info goes through calculateFitSizeWithMax
                    // with 300, 225 and 125, is converted from dp to pixels, and is written into
                    // the image's layout params. Without file info, the 300 x 300 dp default from
                    // applyBurnOrTypeLayout stays in place.
                    if(!TextUtils.isEmpty(info.getFileInfo())) {
                        rawSize = FtUtil.fromFileInfo(info.getFileInfo());
                        if(rawSize != null) {
                            NLog.d(TAG, "rawSize height,width is " + rawSize.height + "," + rawSize.width);
                            BitmapHelper.ImageSize calSize = BitmapHelper.calculateFitSizeWithMax(rawSize, 300, 225, 125);
                            NLog.d(TAG, "calSize height,width is " + calSize.height + "," + calSize.width);
                            width = AndroidUtilities.dp(calSize.width);
                            height = AndroidUtilities.dp(calSize.height);
                            NLog.d(TAG, "after dp scale: height = "+height+",width = "+width);
                            contentImage.getLayoutParams().width = width;
                            contentImage.getLayoutParams().height = height;
                        }
                    }
                    // A GIF is recognised only by content ending in "gif" in any letter case. It
                    // gets the fitted size when the file info supplied one; otherwise it gets -1,
                    // which makes displayGif use the drawable's intrinsic size.
                    boolean gif = (info.getContent() != null) ? info.getContent().toLowerCase().endsWith("gif") : false;
                    if(gif) {
                        if(rawSize != null) {
                           displayGif(new File(info.getContent()), width, height);
                        } else {
                           displayGif(new File(info.getContent()), -1, -1);
                        }   
                    } else {
                        gifView.setVisibility(View.GONE);
                        if (uri != null) {
                            NLog.i(TAG, "loadImage " + uri.toString());
                            ImageLoader.getInstance().displayImage(uri.toString(), contentImage,
                                    new DisplayImageOptions.Builder().cacheInMemory(cacheInMemory)
                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                            .handler(App.mainHandler().getLowPriorityHandler()).build());

                        } else {
                            NLog.i(TAG, "loadImage but uri is null ");
                            contentImage.setImageBitmap(null);
                        }
                    }
                    String id = info.getImdnId();
                    FileTransferProgress fileTransferProgress = FileTransferProgress.getInstance();
                    // An unfinished picture is fetched automatically only when the V3 state is
                    // ON_LINE and LoginUtil.getNetWorkType returns 2. Even then it is fetched only
                    // if no progress is recorded for its id or the interrupt flag is set. The flag
                    // is cleared before fetching, and the progress view is redrawn right away.
                    if (LoginState.getV3LoginState() == LoginState.ON_LINE
                            && !info.getIsfinish()
                            && LoginUtil.getNetWorkType(getContext()) == 2) {
                        NLog.d(TAG, "fileTransferProgress.getProgress(imdnId) ==  "
                                + fileTransferProgress.getProgress(id));
                        NLog.d(TAG, " imdnId ==  " + id);
                        if (fileTransferProgress.getProgress(id) == null || fileTransferProgress.isInterrupt()) {
                            fileTransferProgress.setIsInterrupt(id, false);
                            MessageUtil.fetchFile(info);
                            NLog.d(TAG, " auto fetch picture  ");
                            setItemProgressView(info);
                        }
                    }
                }
                // The picture type label follows the same status and message-type rules as
                // applyBubbleStyle. There is no position 0 case, and bubble colours are untouched
                // because pictures use the image frame.
                if(chatInfo.getStatus().getValue() == Status.received.getValue()  && contentTypeText != null) {
                    NLog.d(TAG, "info.getMessageType() is " + chatInfo.getMessageType());
                     if (chatInfo.getMessageType() == MessageType.V3FREESMS || chatInfo.getMessageType() == MessageType.RCSFREESMS) {
                        if (contentTypeText != null && lastItem) {
                            contentTypeText.setVisibility(View.VISIBLE);
                            contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                        } else {
                            contentTypeText.setVisibility(View.GONE);
                        }
                        if(contentFlagView != null) {
                            contentFlagView.setVisibility(View.GONE);
                        }
                }else {
                    if (contentTypeText != null && lastItem) {
                        contentTypeText.setVisibility(View.VISIBLE);
                        contentTypeText.setText(getContext().getString(R.string.rt_chat_send_status_delivered));
                    } else {
                        contentTypeText.setVisibility(View.GONE);
                    }
                    if(contentTypeText != null) {
                        contentFlagView.setVisibility(View.GONE);
                    }
                }
            }else if(chatInfo.getStatus().getValue() == Status.sent.getValue() && (chatInfo.getMessageType() == MessageType.RCSFREESMS || chatInfo.getMessageType() == MessageType.V3TORCSSMS) 
                    && contentTypeText != null) {
                if(!LoginState.isV3Number(chatInfo.getOwner())) { 
                    if (contentTypeText != null && lastItem) {
                        contentTypeText.setVisibility(View.VISIBLE);
                        contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                    } else {
                        contentTypeText.setVisibility(View.GONE);
                    }
                    if(contentFlagView != null) {
                        contentFlagView.setVisibility(View.GONE);
                    }
                }
            } else {
                if(contentTypeText != null) {
                    contentTypeText.setVisibility(View.GONE);
                }
                if(contentTypeText != null) {
                    contentFlagView.setVisibility(View.GONE);
                }
            }   
                
                break;
            case AUDIO:
                clickArea.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.GONE);
                if (specialContentLayout != null && !info.getIsBurn()) {
                    specialContentLayout.setVisibility(View.GONE);
                }
                // The static last animation frame is set only when MessageUtil reports this
                // message's audio as not playing, so a rebind during playback does not overwrite
                // the icon.
                if (!MessageUtil.isAudioPlaying(info, audioImage)) {
                    int imageId = position == 1 ? R.drawable.chat_sound_right_sound4
                            : R.drawable.chat_sound_left_sound4;
                    audioImage.setImageResource(imageId);
                }
                // Bubble width grows with the duration (see durationToWidth).
                // applyBurnOrTypeLayout reset it to WRAP_CONTENT earlier in bind, so non-audio
                // messages on a reused row do not keep an audio width.
                if (!info.getIsBurn()) {
                    String duration = info.getDuration();
                    durationView.setText(duration);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clickArea.getLayoutParams();
                    lp.width = durationToWidth(duration);
                    clickArea.setLayoutParams(lp);
                    NLog.i(TAG, "audio message : duration is " + duration + ", width is " + lp.width);
                } else {
                    durationView.setVisibility(View.GONE);
                    if (unreadIcon != null) {
                        unreadIcon.setVisibility(View.GONE);
                    }
                }
                // Position 0 audio only gets the incoming background. Received ONEPERCENT messages
                // get the MMS outgoing background, a grey voice icon, the one-percent label and a
                // visible flag. Received free types get the free label and other received messages
                // the delivered label. The sent and fallback branches mirror applyBubbleStyle.
                if (position == 0) {
                    clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_incoming_background));
                }else if (chatInfo.getStatus().getValue() == Status.received.getValue()  && contentTypeText != null) {
                    NLog.d(TAG, "info.getMessageType() is " + chatInfo.getMessageType());
                     if (chatInfo.getMessageType() == MessageType.ONEPERCENT) {
                         clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.mms_outgoing_background));
                         audioImage.setImageResource(R.drawable.icon_yellow_voice_gray_d);
                        if (contentTypeText != null && lastItem) {
                            contentTypeText.setVisibility(View.VISIBLE);
                            contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_one_percent));
                        } else {
                            contentTypeText.setVisibility(View.GONE);
                        }
                        if(contentFlagView != null) {
                            contentFlagView.setVisibility(View.VISIBLE);
                        }
                    }else if (chatInfo.getMessageType() == MessageType.V3FREESMS || chatInfo.getMessageType() == MessageType.RCSFREESMS) {
                         clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
                         if (contentTypeText != null && lastItem) {
                            contentTypeText.setVisibility(View.VISIBLE);
                            contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                        } else {
                            contentTypeText.setVisibility(View.GONE);
                        }
                        if (contentFlagView != null) {
                            contentFlagView.setVisibility(View.GONE);
                        }
                     }else {
                         clickArea.setBackground(getContext().getResources().getDrawable(R.drawable.chat_content_outgoing_background));
                         if (contentTypeText != null && lastItem) {
                             contentTypeText.setVisibility(View.VISIBLE);
                             contentTypeText.setText(getContext().getString(R.string.rt_chat_send_status_delivered));

                         } else {
                             contentTypeText.setVisibility(View.GONE);
                         }
                         if(contentTypeText != null) {
                             contentFlagView.setVisibility(View.GONE);
                         }
                     }
                  }else if(chatInfo.getStatus().getValue() == Status.sent.getValue() && (chatInfo.getMessageType() == MessageType.RCSFREESMS || chatInfo.getMessageType() == MessageType.V3TORCSSMS) 
                         && contentTypeText != null) {
                     if(!LoginState.isV3Number(chatInfo.getOwner())) {
                         if (contentTypeText != null && lastItem) {
                             contentTypeText.setVisibility(View.VISIBLE);
                             contentTypeText.setText(getContext().getResources().getString(R.string.rt_message_free));
                         } else {
                             contentTypeText.setVisibility(View.GONE);
                         }
                         if(contentFlagView != null) {
                             contentFlagView.setVisibility(View.GONE);
                         }
                     }
                }else {
                    clickArea.setBackground(getContext().getResources().getDrawable(
                            R.drawable.chat_content_outgoing_background));
                    if (contentTypeText != null) {
                        contentTypeText.setVisibility(View.GONE);
                    }
                    if (contentTypeText != null) {
                        contentFlagView.setVisibility(View.GONE);
                    }
                }
                break;
            // For these unsupported types the bubble and text are hidden in favour of the special
            // layout.
            case OTHER:
                NLog.i(TAG, "other file : " + info.toString());
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_other_message));
                break;
            case LOCATION:
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_location_message));
                break;
            case VCARD:
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_card_message));
                break;
            case VIDEO:
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_video_message));
                break;
            case CLOUDFILE:
                NLog.i(TAG, "other file : " + info.toString());
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_cloud_file_message));
                break;
            case VEMOTICON:
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                specialContentLayout.setVisibility(View.VISIBLE);
                specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
                specialContentDescText.setText(getResources().getString(R.string.rt_rcs_emoticon_message));

            default:
                break;
        }
    }

    /**
     * Shows a GIF file in gifView. Its size is the given width and height, or the drawable's
     * intrinsic size for any value of zero or below. A GifIOException falls back to loading the
     * file as a still image into contentImage. Any other failure, or a failure of that fallback,
     * shows the message as text through setDefaultEmoticon.
     */
    private void displayGif(File gifFile, int gifWidth, int gifHeight) {
        if (gifFile == null) {
            NLog.i(TAG, "displayGif file is null ");
            return;
        }
        long begin = System.currentTimeMillis();
        String path = gifFile.getAbsolutePath();
        String tag = (String) gifView.getTag();
        // A matching tag means this GIF is already decoded in the view, so it is only made
        // visible. Because reclaim clears the tag, a recycled row always decodes again.
        if (path != null && path.equals(tag)) {
            gifView.setVisibility(View.VISIBLE);
            return;
        }
        try {
            // Visibility is switched before decoding, so even a failed decode leaves the bubble
            // and text hidden. The catch blocks then decide what to show.
            gifView.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
            clickArea.setVisibility(View.GONE);
            GifDrawable drawable = new GifDrawable(gifFile);
            if(gifWidth <= 0) {
                gifWidth = drawable.getIntrinsicWidth();
            }
            if(gifHeight <= 0) {
                gifHeight = drawable.getIntrinsicHeight();
            }
            
            gifView.getLayoutParams().width = gifWidth;
            gifView.getLayoutParams().height = gifHeight;
            gifView.setImageDrawable(drawable);
            // The tag is written only after the drawable is in place, so a failed decode leaves
            // the next call to try again.
            gifView.setTag(path);
        } catch (GifIOException exIO) {
            try {
                gifView.setVisibility(View.GONE);
                contentText.setVisibility(View.GONE);
                clickArea.setVisibility(View.GONE);
                contentImage.setVisibility(View.VISIBLE);
                Uri uri = Uri.fromFile(gifFile);
                ImageLoader.getInstance().displayImage(uri.toString(), contentImage,
                        new DisplayImageOptions.Builder().cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
                                .handler(App.mainHandler().getLowPriorityHandler()).build());
            } catch (Exception ex) {
                NLog.e(TAG, ex);
                setDefaultEmoticon(chatInfoWrapper.getChatInfo());
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
            setDefaultEmoticon(chatInfoWrapper.getChatInfo());
        }
        long end = System.currentTimeMillis();
        NLog.v(TAG, "displayGif consume-time:" + (end - begin) + "ms");
    }

    /**
     * Pauses the GIF drawable in gifView if it is currently playing. It does nothing when there is
     * no GIF view or the view holds another kind of drawable.
     */
    public void tryStopGif() {
        if (gifView != null) {
            Drawable drawable = gifView.getDrawable();
            if (drawable != null && drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                if(gifDrawable.isPlaying()) {
                    gifDrawable.stop();
                    NLog.v(TAG, "stop gif " + gifView.getTag());    
                }
            } 
        }
    }
    
    /**
     * Restarts the GIF only if it is stopped and its drawable has not been recycled, since a
     * recycled GifDrawable can no longer draw. A drawable that is already playing is left alone.
     */
    public void tryStartGif() {
        if (gifView != null) {
            Drawable drawable = gifView.getDrawable();
            if (drawable != null && drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                if(gifDrawable.isPlaying()) {
                } else {
                    if (!gifDrawable.isRecycled()) {
                        gifDrawable.start();
                        NLog.v(TAG, "start gif " + gifView.getTag());
                    }
                }
            }
        }
    }

    /**
     * Fallback when an emoticon GIF cannot be shown: hides the image and GIF views and shows the
     * message content as text. If the message is null or its content is empty, a generic emoticon
     * string is shown instead.
     */
    private void setDefaultEmoticon(ChatInfo chatInfo) {
        NLog.i(TAG, "setDefaultEmoticon");
        clickArea.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        imageVideoLayout.setVisibility(View.GONE);
        contentImage.setVisibility(View.GONE);

        if (chatInfo != null && !TextUtils.isEmpty(chatInfo.getContent())) {
            contentText.setText(chatInfo.getContent());
        } else {
            contentText.setText(getContext().getString(R.string.rt_emoticon));
        }
    }

    public void onMovedToScrapHeap() {
    }

    public void onVisible(boolean visible) {
        NLog.d(TAG, "onVisible = " + visible);
    }

    /**
     * Only type 0 rows in group chats show the sender name, and the name view is hidden for other
     * chats. The alias comes from GroupCache, looked up by the sender number and the msgTo number.
     */
    private void setMessageItemName(ChatInfo chatInfo) {
        if (MessageAdapter.getViewType(chatInfo) != 0 || nameView == null) {
            return;
        }
        boolean isGroup = chatInfo.getChatType().value() == ChatType.GROUP.value();
        nameView.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        if (isGroup) {
            String oppositeNum = chatInfo.getMsgTo();
            String fromNum = chatInfo.getMsgFrom();
            String alias = GroupCache.getGroupMemberName(getContext(), fromNum, oppositeNum);
            nameView.setText(alias);
        }
    }

    /**
     * First visibility pass of bind, resetting views a recycled row may still show. Burn messages
     * hide every content view and show the not-supported special layout with the burn description.
     * Otherwise, pictures get the image frame instead of the bubble, audio keeps the bubble but
     * hides the text, and VEMOTICON falls back to bubble and text. The duration view and the
     * WRAP_CONTENT bubble width are reset for every message, burn or not.
     */
    private void applyBurnOrTypeLayout(ChatInfo chatInfo) {
        int type = chatInfo.getContentType().value();
        // A null burn flag is treated as not burned.
        if (chatInfo.getIsBurn() != null && chatInfo.getIsBurn()) {
            NLog.i(TAG, "info is burn");
            burnIcon.setVisibility(View.GONE);
            imageVideoLayout.setVisibility(View.GONE);
            imageVideoLayoutShadow.setVisibility(View.GONE);
            clickArea.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);
            contentText.setVisibility(View.GONE);
            contentImage.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            audioImage.setVisibility(View.GONE);
            fileText.setVisibility(View.GONE);
            gifView.setVisibility(View.GONE);
            clickArea.setVisibility(View.GONE);
            specialContentLayout.setVisibility(View.VISIBLE);
            specialContentText.setText(getResources().getString(R.string.rt_message_not_support));
            specialContentDescText.setText(getResources().getString(R.string.rt_rcs_burn_message));
        } else {
            boolean isImage = type == ContentType.PICTURE.value();
            imageVideoLayout.setVisibility(isImage ? View.VISIBLE : View.GONE);
            imageVideoLayoutShadow.setVisibility(isImage ? View.VISIBLE : View.GONE);
            clickArea.setVisibility(isImage ? View.GONE : View.VISIBLE);
            locationText.setVisibility(View.GONE);
            boolean isGone = type == ContentType.PICTURE.value() || type == ContentType.AUDIO.value();
            contentText.setVisibility(isGone ? View.GONE : View.VISIBLE);
            boolean isImageLayout = type == ContentType.PICTURE.value();
            contentImage.setVisibility(isImageLayout ? View.VISIBLE : View.GONE);
            contentImage.setImageBitmap(null);
            videoView.setVisibility(View.GONE);
            // A 300 x 300 dp square is the default size, which setItemContent replaces when the
            // file info gives real dimensions.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentImage.getLayoutParams();
            lp.width = AndroidUtilities.dp(300);
            lp.height = AndroidUtilities.dp(300);
            boolean isAudio = type == ContentType.AUDIO.value();
            audioImage.setVisibility(isAudio ? View.VISIBLE : View.GONE);
            fileText.setVisibility(View.GONE);
            if (type == ContentType.VEMOTICON.value()) {
                imageVideoLayout.setVisibility(View.GONE);
                imageVideoLayoutShadow.setVisibility(View.GONE);
                clickArea.setVisibility(View.VISIBLE);
                gifView.setVisibility(View.GONE);
                contentText.setVisibility(View.VISIBLE);
            }
        }

        boolean isAudio = type == ContentType.AUDIO.value();
        durationView.setVisibility(isAudio ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clickArea.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        clickArea.setLayoutParams(lp);
    }

    //处理进度的显示， 图片、视频
    private void setItemProgressView(ChatInfo chatInfo) {
        // Chooses between the progress bar and the manual-download icon for pictures and videos;
        // every other type hides both. Type 1 shows the bar while the status is sending and the
        // progress lies in 0..100, so 55 shows it and 101 does not. Received unfinished videos
        // show the bar whenever progress is recorded.
        boolean showProgress = false;
        boolean isManualShow = false;
        ContentType contentType = chatInfo.getContentType();
        Integer progressP;
        int position = MessageAdapter.getViewType(chatInfo);
        switch (contentType) {
            case PICTURE:
                progressP = FileTransferProgress.getInstance()
                        .getProgress(chatInfo.getImdnId());
                NLog.d(TAG, "progressP is " + progressP + "chatInfo.getImdnId() " + chatInfo.getImdnId());
                if (position == 1) { //发送消息
                    if (chatInfo.getStatus() == Status.sending && progressP != null
                            && (progressP.intValue() >= 0 && progressP.intValue() <=100)) {
                        showProgress = true;
                    }
                } else if (position == 0) { //接收消息
                    Integer progressState = 
                            FileTransferProgress.getInstance().getProgressState(chatInfo.getImdnId());
                    if (!chatInfo.getIsfinish() && !chatInfo.getIsBurn()) {
                        // Received unfinished, non-burn pictures show the manual-download icon
                        // instead of a bar when there is no progress state, the state equals 2, or
                        // the progress is -1.
                        if (progressState == null || progressState.intValue() == 2 || progressP.intValue() == -1) {
                            showProgress = false;
                            isManualShow = true;
                        } else {
                            showProgress = true;
                        }
                    }
                }
                break;
            case VIDEO:
                progressP = FileTransferProgress.getInstance().getProgress(chatInfo.getImdnId());
                if (position == 1) {
                    if (chatInfo.getStatus() == Status.sending && progressP != null
                            && (progressP.intValue() >= 0 && progressP.intValue() <= 100)) {
                        showProgress = true;
                    }
                } else if (position == 0) {
                    if (!chatInfo.getIsfinish() && progressP != null) {
                        showProgress = true;
                    }
                }
                break;
            default:
                break;
            }
        NLog.d(TAG, "isManuShow: " + isManualShow);
        if (manualDownloadView != null) {
            manualDownloadView.setVisibility(isManualShow ? View.VISIBLE : View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
        // When the bar shows, the spinner that setSendStatusView may have started is stopped and
        // hidden, so only one indicator appears.
        if (showProgress && sendingView != null) {
            sendingView.setVisibility(View.GONE);
            sendingView.stopAnimation();
        }
        
    }

    /**
     * Picks the burn badge image for the content type and side, and its alpha. Non-burn messages
     * hide the badge, and so do types without a badge image.
     */
    private void setItemBurnView(ChatInfo chatInfo) {
        ContentType contentType = chatInfo.getContentType();
        Integer progressP;
        if (!chatInfo.getIsBurn()) {
            burnIcon.setVisibility(View.GONE);
        } else {
            int position = MessageAdapter.getViewType(chatInfo);
            switch (contentType) {
            case TEXT:
                burnIcon.setImageResource(position == 1 ? R.drawable.send_icon_burn_text
                        : R.drawable.receive_icon_burn_text);
                burnIcon.setAlpha(255);
                break;
            case PICTURE:
                burnIcon.setImageResource(position == 1 ? R.drawable.send_icon_burn_photo
                        : R.drawable.receive_icon_burn_photo);
                if (position == 1) {
                    progressP = FileTransferProgress.getInstance().getProgress(chatInfo.getImdnId());
                    // A burn picture being sent with recorded progress (for example 40) gets alpha
                    // 128 out of 255. Once its status leaves sending, it returns to 255.
                    int alpha = (chatInfo.getStatus() == Status.sending && progressP != null) ? 128 : 255;
                    burnIcon.setAlpha(alpha);
                } else {
                    burnIcon.setAlpha(255);
                }
                break;
            case AUDIO:
                burnIcon.setImageResource(position == 1 ? R.drawable.send_icon_burn_sound
                        : R.drawable.receive_icon_burn_sound);
                burnIcon.setAlpha(255);
                break;
            case VIDEO:
                burnIcon.setImageResource(position == 1 ? R.drawable.send_icon_burn_video
                        : R.drawable.receive_icon_burn_video);
                int alpha = 255;
                if (position == 1) {
                    progressP = FileTransferProgress.getInstance().getProgress(chatInfo.getImdnId());
                    if (chatInfo.getStatus() == Status.sending && progressP != null) {
                        alpha = 128;
                    }
                } else if (position == 0) {
                    // Received burn videos stay at half alpha until the transfer is finished.
                    if (!chatInfo.getIsfinish()) {
                        alpha = 128;
                    }
                }
                burnIcon.setAlpha(alpha);
                break;
            case VEMOTICON:
                burnIcon.setImageResource(position == 1 ? R.drawable.send_icon_burn_text
                        : R.drawable.receive_icon_burn_text);
                burnIcon.setAlpha(255);
                break;
            default:
                burnIcon.setVisibility(View.GONE);
                break;
            }
        }
        
    }

    /**
     * Sends the bound message again. updateChatInfoByLoginStatus may recompute the message type
     * from the other party's V3 and RCS status held in WorkingConversation. Only a changed type is
     * written back, keyed by the IMDN id. The status is then set to pending before sendMessage(0L)
     * is called. A failure there shows a short toast and is logged.
     */
    private void resend() {
        ensureMessageSender();
        ChatInfo chatInfo = chatInfoWrapper.getChatInfo();
        NLog.d(TAG, "WorkingConversation.oppsiteStatusV3 is " + WorkingConversation.oppositeStatusV3);
        NLog.d(TAG, "WorkingConversation.oppsiteStatus is " + WorkingConversation.oppositeStatus);
        MessageType oldMessageType = chatInfo.getMessageType();
        MessageUtil.updateChatInfoByLoginStatus(chatInfo, false,
                WorkingConversation.oppositeStatusV3, WorkingConversation.oppositeStatus);
        // The type read before the update is compared so the database is written only when the
        // type actually changed.
        if (oldMessageType != chatInfo.getMessageType()) {
            MessageHelper.changeMessageType(getContext(), chatInfoWrapper.getChatInfo().getImdnId(),
                    chatInfo.getMessageType());
        }
        MessageHelper.changeStatus(getContext(), chatInfoWrapper.getChatInfo().getImdnId(), Status.pending);
        try {
            messageSender.sendMessage(0L);
        } catch (Exception ex) {
            NLog.e(TAG, ex);
            Toast.makeText(getContext(), "消息重发失败", Toast.LENGTH_SHORT).show();
        }
    }

    //依据消息状态，动态确定Error控件、Rotate控件的展示
    private void setSendStatusView(ChatInfo chatInfo) {
        // For type 1 rows: failed shows the error icon wired to the resend dialog, and pending or
        // sending shows the rotating spinner. Any other status hides both, with the spinner set to
        // INVISIBLE so it keeps its space.
        int position = MessageAdapter.getViewType(chatInfo);
        if (position == 1) { //发送
            Status status = chatInfo.getStatus();
            if (status == Status.failed) {
                if (sendingView != null) {
                    sendingView.setVisibility(View.GONE);
                    sendingView.stopAnimation();
                }
                errorView.setVisibility(View.VISIBLE);
                errorView.setOnClickListener(resendClickListener);
            } else if (status == Status.pending || status == Status.sending) {
                errorView.setVisibility(View.GONE);
                if (sendingView != null) {
                    sendingView.setVisibility(View.VISIBLE);
                    sendingView.startAnimation();
                }
            } else {
                errorView.setVisibility(View.GONE);
                if (sendingView != null) {
                    sendingView.setVisibility(View.INVISIBLE);
                    sendingView.stopAnimation();
                }
            }
        }else if(position == 0) {
            // Type 0 rows show the error icon only for failed videos with no recorded progress,
            // and its click does nothing. Every other received message hides it.
            if (chatInfo.getContentType() == ContentType.VIDEO) {
                Status status = chatInfo.getStatus();
                Integer progress = FileTransferProgress.getInstance().getProgress(chatInfo.getImdnId());
                if (status == Status.failed && progress == null) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                        }
                    });
                } else {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The unread dot shows only for received (type 0), non-burn audio messages whose opened flag
     * is explicitly false. A null opened flag, any other content type, and sent rows all hide it.
     */
    private void setUnreadView(ChatInfo chatInfo) {
        if (unreadIcon != null) {
            if (MessageAdapter.getViewType(chatInfo) == 0) {
                if (chatInfo.getContentType().value() == ContentType.AUDIO.value()) {
                    if (chatInfo.getIsOpened() != null && !chatInfo.getIsOpened()) {
                        if (!chatInfo.getIsBurn()) {
                            unreadIcon.setVisibility(View.VISIBLE);
                        } else {
                            unreadIcon.setVisibility(View.GONE);
                        }
                    } else {
                        unreadIcon.setVisibility(View.GONE);
                    }
                } else {
                    unreadIcon.setVisibility(View.GONE);
                }
            } else {
                unreadIcon.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Creates the shared sender from the application context on first use. The second null check
     * runs inside the class lock, so two threads racing here construct it at most once.
     */
    private static void ensureMessageSender() {
        if (messageSender == null) {
            synchronized (RcsMessageListItem.class) {
                if (messageSender == null) {
                    messageSender = new RCSMessageSender(MmsApp.getApplication());
                }
            }
        }
    }

    /**
     * Runs the deferred task and then clears it, so each task stored in pendingResumeTask fires on
     * one resume only.
     */
    @Override
    public void onActivityResume() {
        if (pendingResumeTask != null) {
            pendingResumeTask.run();
            pendingResumeTask = null;
        }
    }

    private Runnable pendingResumeTask = null;

    /**
     * Backs the link-choice dialog for text messages with several links. Each row's text1 shows
     * the span's URL instead of the adapter's default text for the span object.
     */
    class UrlSpanAdapter extends ArrayAdapter<URLSpan> {
        private URLSpan[] spans;

        public UrlSpanAdapter(ContentClickListener listener, Context context, int resource, URLSpan[] objects) {
            super(context, resource, objects);
            spans = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView titleTV = (TextView) view.findViewById(android.R.id.text1);
            if (titleTV != null) {
                titleTV.setText(spans[position].getURL());
            }
            return view;
        }
    }

    /**
     * Opens the user info screen for the message sender by presenting it through the host
     * activity. It returns without action when the context or message is null or the sender is
     * empty.
     */
    private void openAvatarDetail(Context context, ChatInfo chatInfo) {
        if (context == null || chatInfo == null || TextUtils.isEmpty(chatInfo.getMsgFrom())) {
            NLog.i(TAG, "onAvatarItemClick arg is null");
            return;
        }

        UserInfoActivity fragment = new UserInfoActivity(chatInfo.getMsgFrom());
        messageActivity.presentFragment(fragment);
    }

    /**
     * Converts an audio duration into bubble width in pixels. The base is 84 dp for up to 2 s.
     * From 3 to 10 s, 6 dp are added per second over 2. From 11 to 60 s, 48 dp are added plus 6 dp
     * per full 10 s over 10. Above 60 s the width is fixed at 162 dp. For example, "5" gives 102
     * dp, "30" gives 144 dp, and "15" gives 132 dp, because (15-10)/10 is 0.
     */
    private int durationToWidth(String duration) {
        int dpWidth = 84;//语音气泡的默认宽度
        int width = AndroidUtilities.dp(dpWidth);
        if (!TextUtils.isEmpty(duration)) {
            // A duration with no digits keeps the default of 1 second, which gives the 84 dp base
            // width.
            int second = 1;
            Matcher matcher = AUDIO_DURATION_PATTERN.matcher(duration);
            if (matcher.find()) {
                // A digit run beyond the int range makes parseInt throw NumberFormatException,
                // which this method does not catch.
                second = Integer.parseInt(matcher.group(0));
            }
            if (second <= 2) {
                //nothing
            } else if (second <= 10) {
                dpWidth += (second - 2) * 6;
            } else if (second <= 60) {
                dpWidth += 48 + (second - 10) / 10 * 6;
            } else {
                dpWidth = 162;
            }
            width = AndroidUtilities.dp(dpWidth);
        }
        return width;
    }

    /**
     * Handles taps on the bubble, image, GIF and avatars for the message captured when bind
     * created it. In selection mode every tap goes to the row's item click listener. Otherwise
     * avatar taps open the contact screen and other taps dispatch on the content type.
     */
    class ContentClickListener implements View.OnClickListener {
        private Context context;
        private ChatInfo chatInfo;

        public ContentClickListener(Context context, ChatInfo chatInfo) {
            this.context = context;
            this.chatInfo = chatInfo;
        }
        @Override
        public void onClick(View view) {
            NLog.i(TAG, "on item content click");
            // checkable is read at tap time, so a later checkItem takes effect without rebinding.
            if (!checkable) {
                if (view.getId() == R.id.message_item_avatar
                        || view.getId() == R.id.message_item_avatar_right) {

                    openAvatarDetail(context, chatInfo);
                } else {
                    onItemClick(context, chatInfo);
                }
            } else {
                if (itemClickListener != null) {
                    itemClickListener.onClick(RcsMessageListItem.this);
                }
            }
        }

        private void onItemClick(Context context, ChatInfo chatInfo) {
            NLog.i(TAG, "onItemClick");
            // Taps on drafts do nothing. Among the other content types, only TEXT, PICTURE and
            // AUDIO have actions.
            if (chatInfo.getStatus().getValue() == Status.draft.getValue()) {
                
            } else {
                ContentType type = chatInfo.getContentType();
                switch (type) {
                case TEXT:
                    onTextClick(context, chatInfo);
                    break;
                case PICTURE:
                    onImageClick(context, chatInfo);
                    break;
                case AUDIO:
                    onAudioClick(context, chatInfo);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Behaviour depends on how many URL spans contentText holds after binding. None shows the
         * full text through MessageUtil.showText, one opens that link directly, and several open a
         * dialog listing every URL.
         */
        private void onTextClick(Context context, ChatInfo info) {
            NLog.i(TAG, "onTextClick");
            if (context == null || info == null) {
                NLog.w(TAG, "context or chat info is empty");
                return;
            }
            URLSpan[] spans = contentText.getUrls();
            NLog.i(TAG, "spans length " + spans.length);
            if (spans.length == 0) {
                MessageUtil.showText(context, info);
            } else if (spans.length == 1) {
                spans[0].onClick(contentText);
            } else {
                ArrayAdapter<URLSpan> adapter = new UrlSpanAdapter(this, getContext(),
                        android.R.layout.select_dialog_item, spans);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only non-negative indexes address a list row, so other values open
                        // nothing. The dialog is dismissed in every case.
                        if (which >= 0) {
                            spans[which].onClick(contentText);
                        }
                        dialog.dismiss();
                    }
                };

                builder.setTitle(R.string.rt_select_link_title);
                builder.setCancelable(true);
                builder.setAdapter(adapter, click);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        /**
         * Burn pictures that are outgoing or already opened ignore taps. Any other picture opens
         * in the viewer, but only once its transfer has finished.
         */
        private void onImageClick(Context context, ChatInfo info) {
            NLog.i(TAG, "onImageClick");
            if (context == null || info == null) {
                NLog.w(TAG, "context or chat info is empty");
                return;
            }
            if (info.getIsBurn()
                    && (info.getDirection().getValue() == Direction.Out.getValue() || info
                            .getIsOpened())) {
                //nothing
            } else {
                if (info.getIsfinish()) {
                    MessageUtil.showImage(context, info);
                }
            }
        }

        /**
         * Uses the same burn rule as pictures. Any other audio message plays through
         * MessageUtil.showAudio, which receives audioImage to reflect the playing state.
         */
        private void onAudioClick(Context context, ChatInfo info) {
            NLog.i(TAG, "onAudioClick");
            if (context == null || info == null) {
                NLog.w(TAG, "context or chat info is empty");
                return;
            }
            if (info.getIsBurn()
                    && (info.getDirection().getValue() == Direction.Out.getValue() || info
                            .getIsOpened())) {
                //nothing
            } else {
                MessageUtil.showAudio(context, info, audioImage);
            }
        }
    }
}
