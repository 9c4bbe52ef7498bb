/*
 * A chat-list row view that shows one SMS or MMS message. bind() sends an MMS download
 * notification (type 130) to bindMmsDownloadState(), which shows a size label and a download
 * button; every other item goes to renderMessage(), which fills in the text, avatars, attachment
 * thumbnail, offline-content card and delivery indicator. Taps either act on the message (open
 * links, post play or edit events to the handler set by setMsgListItemHandler, resend, open user
 * info) or, while checkItem has selection mode on, forward to the caller's click listener.
 * Thumbnails and PDU loads arrive later through callbacks that compare message ids, so a recycled
 * row ignores results meant for an earlier item.
 */
package com.obvalin.rongtalk.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony_;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.MmsApp;
import com.android.mms.data.Contact;
import com.android.mms.transaction.SmsReceiver;
import com.android.mms.transaction.TransactionService;
import com.android.mms.ui.Presenter;
import com.android.mms.ui.PresenterFactory;
import com.android.mms.ui.SlideViewInterface;
import com.android.mms.util.DownloadManager;
import com.android.mms.util.ItemLoadedCallback;
import com.android.mms.util.ThumbnailManager;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.UserInfoActivity;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SlideViewInterface so the thumbnail Presenter can push images and text into the row;
 * the audio and video playback callbacks do nothing here.
 */
public class MmsMessageListItem extends MessageListItem implements
		View.OnClickListener, Contact.UpdateListener, SlideViewInterface, ResumeListener {
	private static final String TAG = MmsMessageListItem.class.getSimpleName();

	public static final String EXTRA_URLS = "com.android.mms.ExtraUrls";
	/**
	 * Message.what codes that sendMessageEvent posts to itemHandler: EDIT when a failed outgoing
	 * message is tapped, PLAY when an attachment image or play button is tapped.
	 */
	public static final int MSG_LIST_EDIT = 1;
	public static final int MSG_LIST_PLAY = 2;

	/**
	 * Only the constructor that takes attributes creates this span; with the context-only
	 * constructor it stays null.
	 */
	ForegroundColorSpan timestampColorSpan = null;
	/**
	 * Looked up or inflated lazily by setMmsContentVisible; imageView and playSlideshowButton are
	 * resolved there too, so they stay null until mmsView exists.
	 */
	private View mmsView;
	private ImageView imageView;
	private ImageButton playSlideshowButton;

	private PhotoView avatarView;
	private PhotoView rightAvatarView;

	private View messageBlock;
	private TextView textView;

	private View mmsMessageBlock;

	private TextView dateView;
	/**
	 * Both download views live inside a ViewStub and are filled in together by
	 * ensureDownloadViews, so downloadingLabel is non-null whenever downloadButton is.
	 */
	private Button downloadButton;
	private TextView downloadingLabel;
	/**
	 * Target of sendMessageEvent and of the avatar refresh in onUpdate; reclaim sets it to null.
	 */
	private Handler itemHandler;
	private MessageItem messageItem;
	private boolean showSender;
	/**
	 * The list position from the latest bind; in the code shown it is only stored and logged.
	 */
	private int position;

	Context context;
	String countryIso;
	private Presenter presenter;
	private ThumbnailCallback thumbnailCallback;

	private View offlineContentLayout;
	private TextView offlineDescView;
	private TextView offlineLinkView;

	private MessageActivity messageActivity;

	/**
	 * Set by checkItem; while on, every sub-view click goes to userClickListener instead of acting
	 * on the message, and bind reapplies both values to the checkbox.
	 */
	private boolean selectionMode = false;
	private boolean checked = false;

	private CheckBox checkBox;

	private View errorView;
	private RotateView sendingView;
	/**
	 * A resend deferred until the user makes this the default SMS app; onActivityResume runs it
	 * once and then clears it.
	 */
	private Runnable pendingAction = null;

	/**
	 * Captured by the overridden setOnClickListener and setOnLongClickListener so that sub-view
	 * listeners can forward to what the list set on the row.
	 */
	private OnClickListener userClickListener;
	private OnLongClickListener userLongClickListener;

	private ImageView doubleFlagView;
	
	/**
	 * defaultAvatar is static, so the first row constructed loads it and every later row shares
	 * it.
	 */
	public MmsMessageListItem(Context context) {
		super(context);
		NLog.i(TAG, "constructor with context");
		this.context = context;
		countryIso = MmsApp.getInstance().getCurrentCountryIso();
		if (defaultAvatar == null){
			defaultAvatar = context.getResources().getDrawable(R.drawable.portrait_large_l);
		}

	}

	public MmsMessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		NLog.i(TAG, "constructor with context and attrs");
		this.context = context;
		int color = context.getResources().getColor(R.color.timestamp_color);
		timestampColorSpan = new ForegroundColorSpan(color);

		countryIso = MmsApp.getInstance().getCurrentCountryIso();
		if (defaultAvatar == null){
			defaultAvatar = context.getResources().getDrawable(R.drawable.portrait_large_l);
		}
	}

	/**
	 * Must be called before an avatar is tapped, because openUserInfo presents the user info
	 * screen through this activity.
	 */
	public void setMessageActivity(MessageActivity messageActivity) {
		this.messageActivity = messageActivity;
	}

	/**
	 * Prepares the row for reuse. It clears the bitmap, resets the avatars, and cancels presenter
	 * loading through unbind. Setting messageItem to null makes any late thumbnail or PDU callback
	 * return early. Clearing the listeners goes through the overrides, so userClickListener and
	 * userLongClickListener are cleared as well.
	 */
	public void reclaim(){
		if (imageView != null){
			imageView.setImageBitmap(null);
		}
		if (avatarView != null){
			avatarView.setImageDrawable(defaultAvatar);
		}
		if (rightAvatarView != null){
			rightAvatarView.setImageDrawable(defaultAvatar);
		}
		unbind();
		setMsgListItemHandler(null);
		messageItem = null;
		setOnClickListener((OnClickListener)null);
		setOnLongClickListener(null);
	}

	/**
	 * Resolves the views that are always in the layout; the MMS content and download views sit
	 * behind ViewStubs and are found later. The avatars, offline card, checkbox and sending
	 * spinner may be missing from a layout, which is why later code checks them for null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		NLog.i(TAG, "onFinishInflate");
		textView = (TextView) findViewById(R.id.text_view);

		dateView = (TextView) findViewById(R.id.date_view);
		avatarView = (PhotoView) findViewById(R.id.avatar);
		rightAvatarView = (PhotoView) findViewById(R.id.message_item_avatar_right);
		if (avatarView != null){
			avatarView.setImageDrawable(defaultAvatar);
		}
		if (rightAvatarView != null){
			rightAvatarView.setImageDrawable(defaultAvatar);
		}
		messageBlock = findViewById(R.id.message_block);
		mmsMessageBlock = findViewById(R.id.message_block_mms);
		offlineContentLayout = findViewById(R.id.chat_offline_content_lyt);
		offlineDescView = (TextView) findViewById(R.id.chat_offline_content_des);
		offlineLinkView = (TextView) findViewById(R.id.chat_offline_content_link);
		// add for Batch mode.
		checkBox = (CheckBox) findViewById(R.id.mms_check_box);

		errorView = findViewById(R.id.mms_message_error);
		sendingView = (RotateView) findViewById(R.id.mms_message_sending);
		doubleFlagView = (ImageView)findViewById(R.id.mms_item_double_flag);
	}

	public void bind(final MessageItem item,
			boolean showSender, int position) {
		// This is used to avoid bind mms item twice, for performance concern.
		Log.i(TAG, "bind position = " + position);
		// Computed before messageItem is replaced: it is true only when the row is being rebound
		// to the same message id, and renderMessage then skips some work.
		boolean sameItem = messageItem != null && messageItem.mMsgId == item.mMsgId;
		messageItem = item;
		this.position = position;
		this.showSender = showSender;

		// Disable long click feature at the beginning, and enable it when the message need to be
		// downloaded.
		setLongClickable(false);
		setClickable(false);

		int msgType = item.mMessageType;
		switch (msgType) {
		case 130: // notification indication
			bindMmsDownloadState();
			break;

		default:
			renderMessage(sameItem); // handle some common logic
			break;
		}

		if (checkBox != null) {
			NLog.i(TAG, "check box is not null, checked = " + checked);
			int visible = selectionMode?View.VISIBLE:View.GONE;
			checkBox.setChecked(checked);
			checkBox.setVisibility(visible);
			// For a non-MMS item a checkbox tap forwards to the row's click listener, which
			// handles selection; for an MMS item the box is unchecked again, so MMS items can't be
			// selected through it.
			checkBox.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					if (!item.isMms()) {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					} else {
						checkBox.setChecked(false);
					}
				}
			});
		}
		// Outside selection mode, onMessageListItemClick(false) either posts an edit event for a
		// failed outgoing message or opens the URLs in textView.
		messageBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectionMode) {
					onMessageListItemClick(false);
				} else {
					if (userClickListener != null) {
						userClickListener.onClick(MmsMessageListItem.this);
					}
				}
			}
		});
		messageBlock.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				NLog.i(TAG, "on long click");
				// With no long-click listener, true is returned so the long press is consumed and
				// not passed further.
				return userLongClickListener != null ? userLongClickListener.onLongClick(MmsMessageListItem.this) : true;
			}
		});
		if (offlineContentLayout != null) {
			offlineContentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!selectionMode) {
						// Passing true makes onMessageListItemClick open the first URL in
						// offlineLinkView instead of textView.
						onMessageListItemClick(true);
					} else {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					}
				}
			});
			offlineContentLayout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					NLog.i(TAG, "on long click");
					return userLongClickListener != null ? userLongClickListener.onLongClick(MmsMessageListItem.this) : true;
				}
			});
		}
		// Recomputed on every bind because the flag view is reused across items.
		MessageUtil.setDoubleCardFlagView(doubleFlagView, messageItem.g);
		if (avatarView != null){
			avatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						if (!selectionMode) {
							openUserInfo(messageItem.i);
						} else {
							if (userClickListener != null) {
								userClickListener.onClick(MmsMessageListItem.this);
							}
						}
					}
			});
		}
		if (rightAvatarView != null){
			rightAvatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!selectionMode) {
						// The right avatar always opens the logged-in user's own number, while the
						// left one uses messageItem.i.
						openUserInfo(LoginState.getNumber());
					} else {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					}
									
				}
			});
		}
		// Clears any long-click listener on the date view so long presses there don't act.
		dateView.setOnLongClickListener(null);
	}

	/**
	 * Detaches the image click, clears the play button tag, and stops the presenter's background
	 * loading, so work for a previous item doesn't continue after the row is reused.
	 */
	public void unbind() {
		if (imageView != null){
			imageView.setOnClickListener(null);
		}
		if (playSlideshowButton != null) {
			playSlideshowButton.setTag(null);
		}
		if (presenter != null) {
			presenter.cancelBackgroundLoading();
		}
	}

	public MessageItem getMessageItem() {
		return messageItem;
	}

	public void setMsgListItemHandler(Handler handler) {
		itemHandler = handler;
	}

	private void bindMmsDownloadState() {
		setMmsContentVisible(false);
		errorView.setVisibility(View.GONE);
		if (sendingView != null) {
			sendingView.setVisibility(View.GONE);
			sendingView.stopAnimation();
		}
		int messageSize = messageItem.mMessageSize ;
		// The size is rounded up to whole kilobytes: 0 bytes gives 0, 1 to 1024 bytes give 1, and
		// 1025 gives 2.
		String sizeText = context.getString(R.string.rt_message_size_label)
				+ String.valueOf((messageSize + 1023)/ 1024)
				+ context.getString(R.string.rt_kilobyte);
		// Passing null as the body means only the subject, if there is one, is shown for a message
		// that hasn't been downloaded.
		textView.setText(buildFormattedText(messageItem, null, messageItem.p, messageItem.m, messageItem.l));
		dateView.setText(addSenderPrefix(sizeText + " " + messageItem.h));

		// For status 0 or 128 with auto-download on, a data state other than 3 shows the
		// downloading label; a data state of 3, or auto-download off, falls through to the manual
		// download button. Statuses 129 and 136 always show the downloading label.
		switch (messageItem.getMmsDownloadStatus()) {
		case 0:
		case 128:
			if (DownloadManager.getInstance().isAuto()) {
				boolean isWifi = MmsApp.getInstance().getTelephonyManager()
						.getDataState() == 3;

				if (!isWifi) {
					showDownloading();
					break;
				}
			}
			// fall through: let the user start the download manually
		default:
			setLongClickable(true);
			ensureDownloadViews();
			downloadingLabel.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!selectionMode) {
						silentlyProcessMessage();
					} else {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					}
				}

				// Swaps the button for the label right away, asks TransactionService to process
				// the message URI with type 1, and marks the URI as 136 in DownloadManager, so a
				// later rebind takes the 129/136 branch and keeps showing the downloading label.
				private void silentlyProcessMessage() {
					downloadingLabel.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);

					Intent intent = new Intent(context, TransactionService.class);
					intent.putExtra("uri", messageItem.mMessageUri.toString());
					intent.putExtra("type", 1);
					context.startService(intent);

					DownloadManager.getInstance().markState(
							messageItem.mMessageUri,
							136);
				}
			});
			break;
		case 129:
		case 136:
			showDownloading();
			break;
		}
		loadAvatar(messageItem.i,false);
	}

	/**
	 * Adds the sender only when showSender is on, the message isn't the user's own, and
	 * messageItem.j is non-empty; the resource format receives j and the time. Otherwise the time
	 * comes back unchanged.
	 */
	private String addSenderPrefix(String time) {
		return (showSender && !messageItem.isMe() && !TextUtils
				.isEmpty(messageItem.j)) ? context.getString(
				R.string.rt_message_timestamp_format,
				messageItem.j, time)
				: time;
	}

	private void showDownloading() {
		ensureDownloadViews();
		downloadingLabel.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.GONE);
	}

	/**
	 * Shared placeholder for every row; reclaim and onFinishInflate reset the avatars to it.
	 */
	private static Drawable defaultAvatar;
	
	/**
	 * A logged-out user gets the placeholder resource. Otherwise the image loader fetches a "tel"
	 * URI built from the login number, caches it in memory, decodes as RGB_565, and uses the app's
	 * low-priority handler.
	 */
	private void loadOwnAvatar(){
		if (rightAvatarView != null){
			if ( LoginState.getV3LoginState()==LoginState.NO_LOGIN ){
				rightAvatarView.setImageResource(R.drawable.portrait_large_l);
			}else {
				String myUri = MyImageDownloader.createUri("tel",LoginState.getNumber());
				ImageLoader.getInstance().displayImage(myUri, rightAvatarView,
						new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.portrait_large_l)
						.showImageOnFail(R.drawable.portrait_large_l)
						.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
						.handler(App.mainHandler().getLowPriorityHandler())
						.build());
			}
		}
	}

	/**
	 * When isMyMsg is true, the address is replaced by the login number. An empty address shows
	 * the shared placeholder without making a loader request.
	 */
	private void loadAvatar(String address, boolean isMyMsg){
		if (avatarView != null){
			if (isMyMsg){
				address = LoginState.getNumber();
			}
			if (TextUtils.isEmpty(address)){
				avatarView.setImageDrawable(defaultAvatar);
			}else {
				String uri = MyImageDownloader.createUri("tel",address);
				ImageLoader.getInstance().displayImage(uri, avatarView,
						new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.portrait_large_l)
						.showImageOnFail(R.drawable.portrait_large_l)
						.cacheInMemory(true)
						.handler(App.mainHandler().getLowPriorityHandler())
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build());
			}
		}
	}

	private void renderMessage(boolean sameItem) {
		// A recycled row may still show the download views from an earlier notification item, so
		// they are hidden before rendering.
		if (downloadButton != null) {
			downloadButton.setVisibility(View.GONE);
			downloadingLabel.setVisibility(View.GONE);
		}

		// Carriage returns in the text are hidden instead of shown.
		textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		NLog.d(TAG, "mMessageItem.mTimestamp is "
				+ messageItem.h);
		// The date view is only updated when this value is non-empty.
		if (!TextUtils.isEmpty(messageItem.h)) {
			dateView.setText(addSenderPrefix(messageItem.h));
		}

		// Despite its name, isMms is true for an SMS or for any item whose slideshow is loaded.
		// Together with sameItem it decides whether the avatars and text are refreshed; for
		// example, rebinding the same MMS while its PDU is still loading skips both.
		boolean isMms = messageItem.isSms() || messageItem.mSlideshow != null;
		if (!sameItem || isMms) {
			// For outgoing messages the address is null, and loadAvatar replaces it with the login
			// number.
			boolean isMe = Telephony_.Sms.isOutgoingFolder(messageItem.c);
			String address = isMe ? null : messageItem.i;
			NLog.i(TAG, "isSelf: " + isMe
					+ "addr: " + address);
			loadAvatar(address,isMe);
			// load own avatar whenever bind
			loadOwnAvatar();
		}
		// The formatted text is cached on the item; the PDU callback clears this cache before it
		// re-renders, so the text is rebuilt with the loaded content.
		CharSequence formattedMessage = messageItem.getCachedFormattedMessage();
		if (formattedMessage == null) {
			formattedMessage = buildFormattedText(messageItem, messageItem.k, messageItem.p, messageItem.m, messageItem.l);
			messageItem.setCachedFormattedMessage(formattedMessage);
		}
		if (!sameItem || isMms) {
			textView.setText(formattedMessage);
		}

		if (messageItem.isSms()) {
			NLog.i(TAG, "formattedMessage is "
					+ formattedMessage);
			String tempFormat = formattedMessage.toString() ;
			
			// An SMS containing this fixed marker, in a layout that has the offline card, is shown
			// as the card instead of a text bubble. The type and link are parsed out by
			// MessageUtil.getMessageData; the title gets a fixed suffix and the link goes into
			// offlineLinkView.
			if (tempFormat.contains ("消息请查看:http://f.10086.cn/rcs") && offlineContentLayout != null) {
				NLog.i(TAG, "contains true");
				messageBlock.setVisibility(View.GONE);
				mmsMessageBlock.setVisibility(View.GONE);
				HashMap<String, String> map = MessageUtil.getMessageData(tempFormat) ;
				String title = map.get("type") ;
				String content = map.get("link") ;
				offlineContentLayout.setVisibility(View.VISIBLE);
				offlineDescView.setText(title + "消息");
				offlineLinkView.setText(content);
			} else {
				NLog.i(TAG, "contains false");
				messageBlock.setVisibility(View.VISIBLE);
				textView.setText(formattedMessage);
				if (offlineContentLayout != null) {
					offlineContentLayout.setVisibility(View.GONE);
				}
			}
			// SMS items never show MMS content. Removing the PDU callback means a load that is
			// still pending can't re-render this row as an MMS.
			setMmsContentVisible(false);

			// Remove attachment callback for sms.
			messageItem.setOnPduLoaded(null);
		} else {
			messageBlock.setVisibility(View.GONE);
			if (offlineContentLayout != null) {
				offlineContentLayout.setVisibility(View.GONE);
			}
			mmsMessageBlock.setVisibility(View.VISIBLE);

			final MessageItem msgItem = messageItem;
			if (messageItem.mAttachmentType != 0) {
				setMmsContentVisible(true);

				// On a new item the old thumbnail is cleared, so the recycled row doesn't show it
				// while the new one loads.
				if (!sameItem) {
					setImage(null, null);
				}

				bindImageClickListeners(msgItem);
				bindAttachmentButton(msgItem);
			} else {
				setMmsContentVisible(false);
			}

			// Without a slideshow, the row waits for the PDU. The callback re-renders with
			// sameItem true only if the row still shows the same message id; otherwise the result
			// is dropped.
			if (messageItem.mSlideshow == null) {
				// Set attachment callback for mms messages.
				messageItem.setOnPduLoaded(new MessageItem.PduLoadedCallback() {
					@Override
					public void onPduLoaded(MessageItem messageItem) {
						NLog.i(TAG, "MessageItem.PduLoadedCallback -> onPduLoaded");
						if (messageItem == null || MmsMessageListItem.this.messageItem == null) {
							return;
						}
						if (messageItem.getMessageId() == MmsMessageListItem.this.messageItem.getMessageId()) {
							MmsMessageListItem.this.messageItem.setCachedFormattedMessage(null);
							renderMessage(true);
						}
					}
				});
			} else {
				// One presenter is kept per row and pointed at each new slideshow, and the
				// callback's id is reset. This way handleLoaded only accepts thumbnails for the
				// item bound now.
				if (presenter == null) {
					presenter = PresenterFactory.getPresenter("MmsThumbnailPresenter", context, this,
							messageItem.mSlideshow);
				} else {
					presenter.setModel(messageItem.mSlideshow);
					presenter.setView(this);
				}

				if (thumbnailCallback == null) {
					thumbnailCallback = new ThumbnailCallback(this);
				} else {
					thumbnailCallback.resetMessageId(this);
				}
				presenter.present(thumbnailCallback);
			}
		}
		// The delivery indicator is updated last, and the layout is requested again because
		// several block visibilities may have changed.
		updateDeliveryStatus(messageItem);
		requestLayout();
	}

	/**
	 * The avatar is reloaded only when the international form of messageItem.i matches the updated
	 * contact's number and the contact now has an avatar. The reload is posted through
	 * itemHandler, and loadAvatar swaps in the login number if the item is the user's own.
	 */
	public void onUpdate(Contact updated) {
		if (updated == null || getMessageItem() == null){
			return;
		}

		final String originHashId = NgccTextUtils.getInternationalNumber(getMessageItem().i);
		final String contactHashId = NgccTextUtils.getInternationalNumber(updated.getNumber());
		if (originHashId != null && originHashId.equals(contactHashId)) {
			if (updated.getAvatar(getContext(), null) != null) {
				NLog.d(TAG, "ready to update the avatar for: "
						+ contactHashId);
				itemHandler.post(new Runnable() {
					@Override
					public void run() {
						loadAvatar(contactHashId, getMessageItem().isMe());
					}
				});
			}
		}
	}
	
	/**
	 * Runs the resend stored by onClick when the user wasn't the default SMS app yet; clearing it
	 * afterwards keeps it from running on every resume.
	 */
	public void onActivityResume() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Static nested callback that holds the row explicitly. It snapshots the message id when
	 * created or reset, and handleLoaded drops any result when the row now shows no item or a
	 * different id.
	 */
	static class ThumbnailCallback implements ItemLoadedCallback {
		private final MmsMessageListItem outer;
		private long messageId;

		public void onItemLoaded(Object result, Throwable exception) {
			// The result is cast to ThumbnailManager.ImageLoaded before handling.
			handleLoaded((ThumbnailManager.ImageLoaded) result, exception);
		}

		public ThumbnailCallback(MmsMessageListItem outer) {
			this.outer = outer;
			// Requires the row to have a bound item; renderMessage only creates the callback after
			// messageItem is set.
			this.messageId = outer.getMessageItem().getMessageId();
		}

		public void resetMessageId(MmsMessageListItem item) {
			this.messageId = item.getMessageItem().getMessageId();
		}

		public void handleLoaded(ThumbnailManager.ImageLoaded loaded, Throwable exception) {
			NLog.i(TAG, "ImageLoadedCallback -> onItemLoaded");
			MessageItem msgItem = outer.messageItem;
			if (msgItem == null || msgItem.getMessageId() != messageId) {
				NLog.i(TAG, "msgItem == null || msgItem.getMessageId() != mMessageId, msgItem.getMessageId() = "
						+ (msgItem != null ? msgItem.getMessageId() : "msg item is null") + ", mMessageId = " + messageId);
				return;
			}

			NLog.i(TAG, "msgItem != null && msgItem.getMessageId() == mMessageId");
			// Video and image thumbnails both end up as the bitmap in imageView; the only
			// difference is the method called.
			if (loaded.mIsVideo) {
				NLog.i(TAG, "imageLoaded.mIsVideo");
				outer.setVideoThumbnail(null, loaded.mBitmap);
			} else {
				NLog.i(TAG, "mListItem.setImage");
				outer.setImage(null, loaded.mBitmap);
			}
		}
	}

	@Override
	public void startAudio() {
	}

	@Override
	public void startVideo() {
	}

	public void setAudio(Uri audio, String name, Map<String, ?> extras) {
	}

	/**
	 * Makes the MMS content visible, inflating the stub if needed. OutOfMemoryError is caught, so
	 * a bitmap that can't be set is logged instead of ending the process.
	 */
	public void setImage(String name, Bitmap bitmap) {
		NLog.i(TAG, "mms message list item setImage, name = "
				+ (name != null ? name : "null") + ", bitmap = "
				+ (bitmap == null ? "null" : " not null"));
		setMmsContentVisible(true);
		try {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(VISIBLE);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "setImage: out of memory: ", e);
		}
	}

	public void setImageRegionFit(String fit) {
	}

	public void setImageVisibility(boolean visible) {
	}

	/**
	 * Appends presenter text to what is already shown, with " - " between them; for example,
	 * existing "Hi" plus "Slide" gives "Hi - Slide". Empty text is ignored.
	 */
	public void setText(String name, String text) {
		NLog.i(TAG, "text is " + text);
		if (!TextUtils.isEmpty(text)) {
			StringBuilder temp = new StringBuilder();
			String original = textView.getText().toString();
			if (!TextUtils.isEmpty(original)) {
				temp.append(original);
				temp.append(" - ");
			}
			temp.append(text);
			textView.setText(temp.toString());
			temp.setLength(0);
		}
	}

	public void setTextVisibility(boolean visible) {
	}

	public void setVideo(String name, Uri video) {
	}

	/**
	 * Same steps as setImage, including catching OutOfMemoryError.
	 */
	public void setVideoThumbnail(String name, Bitmap bitmap) {
		setMmsContentVisible(true);
		try {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(VISIBLE);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "setVideo: out of memory: ", e);
		}
	}

	public void setVideoVisibility(boolean visible) {
	}

	public void stopAudio() {
	}

	public void stopVideo() {
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setVisibility(boolean visible) {
		
	}

	@Override
	public void pauseAudio() {
		
	}

	@Override
	public void pauseVideo() {
		
	}

	@Override
	public void seekAudio(int seekTo) {
		
	}

	@Override
	public void seekVideo(int seekTo) {
		
	}

	/**
	 * If the stub isn't inflated, a call with false finds no mms_view and leaves the stub alone. A
	 * call with true makes the stub visible, which inflates it, and then finds mms_view again.
	 * Once the content exists, the image view and play button are resolved once, and the content,
	 * the MMS block and the image are toggled together.
	 */
	private void setMmsContentVisible(boolean showContent) {
		// The stub is only inflated when the content has to be shown.
		if (mmsView == null) {
			mmsView = findViewById(R.id.mms_view);
			if (showContent && mmsView == null) {
				findViewById(R.id.mms_layout_view_stub).setVisibility(VISIBLE);
				mmsView = findViewById(R.id.mms_view);
			}
		}

		if (mmsView != null) {
			if (imageView == null) {
				imageView = (ImageView) findViewById(R.id.image_view);
			}
			
			if(playSlideshowButton == null){
				playSlideshowButton = (ImageButton) findViewById(R.id.play_slideshow_button);
			}
			mmsView.setVisibility(showContent ? View.VISIBLE : View.GONE);
			mmsMessageBlock.setVisibility(showContent ? View.VISIBLE : View.GONE);
			imageView.setVisibility(showContent ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The null downloadButton marks the stub as not inflated yet, so it is inflated at most once
	 * per row.
	 */
	private void ensureDownloadViews() {
		if (downloadButton == null) {
			findViewById(R.id.mms_downloading_view_stub).setVisibility(VISIBLE);
			downloadButton = (Button) findViewById(R.id.btn_download_msg);
			downloadingLabel = (TextView) findViewById(R.id.label_downloading);
		}
	}

	/**
	 * The subject comes first, through a resource format. An HTML body follows after a newline; a
	 * plain body is emojified and gets a " - " separator only when there is a subject. Every match
	 * of the pattern anywhere in the result, subject included, is then made bold.
	 */
	private CharSequence buildFormattedText(MessageItem msgItem, String body, String subject, Pattern color, String contentType){
		SpannableStringBuilder buf = new SpannableStringBuilder();

		boolean hasSubject = !TextUtils.isEmpty(subject);
		if (hasSubject) {
			buf.append(context.getResources().getString(R.string.rt_inline_subject, subject));
		}

		if (!TextUtils.isEmpty(body)) {
			// Converts html to spannable if ContentType is "text/html".
			if (contentType != null && "text/html".equals(contentType)) {
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			} else {
				if (hasSubject) {
					buf.append(" - ");
				}
				// set to emotion text
				buf.append(EmojiconUtils.emojify(context, body));
			}
		}

		if (color != null) {
			Matcher m = color.matcher(buf.toString());
			while (m.find()) {
				buf.setSpan(new StyleSpan(Typeface.BOLD),
						m.start(), m.end(), 0);
			}
		}

		return buf;
	}

	/**
	 * Attachment types 2 to 5 show the play button with the item as its tag; its click goes to
	 * this.onClick, which posts a PLAY event. Every other type hides the button.
	 */
	private void bindAttachmentButton(final MessageItem msgItem) {
		switch (msgItem.mAttachmentType) {
		case 2:
		case 3:
		case 4:
		case 5:
			playSlideshowButton.setTag(msgItem);
			playSlideshowButton.setOnClickListener(this);
			playSlideshowButton.setVisibility(VISIBLE);
			setLongClickable(true);
			// This bypasses the overridden setOnClickListener, so userClickListener keeps the
			// listener set by the caller.
			super.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!selectionMode) {
						onMessageListItemClick(false);
					} else {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					}
				}
			});
			// Long-pressing the play button gives the row's long-click listener the chance to act,
			// or is consumed when there is none.
			playSlideshowButton.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					return userLongClickListener != null ? userLongClickListener.onLongClick(MmsMessageListItem.this)
							: true;
				}
			});
			break;

		default:
			playSlideshowButton.setVisibility(GONE);
			break;
		}
	}

	/**
	 * A tap on the error icon asks whether to resend. If promptToBeDefaultSmsApp reports this as
	 * the default app, an SMS or MMS is resent right away; otherwise the resend is stored and runs
	 * on the next resume. Any other view routed here, such as the play button, posts PLAY or
	 * forwards in selection mode.
	 */
	@Override
	public void onClick(View view) {
		if (view == errorView) {
			ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.setMessage(R.string.failed_to_send_sms);
			dialog.setMessageTextSize(16);
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.setPositiveButton(R.string.retry_agin,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean isDefault = MessageUtil.promptToBeDefaultSmsApp(context);
							if (isDefault) {
								NLog.i(TAG, "mMessageItem.isSms() is "
										+ messageItem.isSms());
								if (messageItem.isSms()) {
									resendSms();
								} else {
									resendMms();
								}
							} else {
								// retry once the activity resumes
								pendingAction = new Runnable(){

									@Override
									public void run() {
										if (messageItem.isSms()) {
											resendSms();
										} else {
											resendMms();
										}
									}};
							}
						}
			});
			dialog.create().show();
		} else {
			if (!selectionMode) {
				sendMessageEvent(messageItem, MSG_LIST_PLAY);
			} else {
				if (userClickListener != null) {
					userClickListener.onClick(MmsMessageListItem.this);
				}
			}
		}
	}

	/**
	 * Returns without doing anything when MessageUtil.canSendSms is false. On App.asyncHandler it
	 * moves the message URI to folder 6 with retry index 0, then broadcasts SEND_MESSAGE to
	 * SmsReceiver; both run in one runnable, so the move finishes before the broadcast.
	 */
	private void resendSms() {
		if (!MessageUtil.canSendSms(getContext())) {
			return;
		}

		App.asyncHandler().post(new Runnable() {
			@Override
			public void run() {
				int retryIndex = 0;
				// move the message to the queued folder and trigger sending
				Telephony_.Sms.moveMessageToFolder(context, messageItem.mMessageUri,
						6, retryIndex);

				Intent intent = new Intent("com.android.mms.transaction.SEND_MESSAGE", null,
						context, SmsReceiver.class);
				context.sendBroadcast(intent);

			}
		});
	}

	/**
	 * Same send check as resendSms; the MMS resend itself is delegated to MMSStorer on
	 * App.asyncHandler with -1 as its last argument.
	 */
	private void resendMms() {
		if (!MessageUtil.canSendSms(getContext())) {
			return;
		}

		App.asyncHandler().post(new Runnable() {
			@Override
			public void run() {
				MMSStorer.reSendImageMms(context, messageItem.mMessageUri, messageItem, -1);
			}
		});
	}

	/**
	 * Carries the item as msg.obj with the given what code; nothing is sent when no handler is
	 * set.
	 */
	private void sendMessageEvent(MessageItem messageItem, int what) {
		if (itemHandler != null) {
			Message msg = Message.obtain(itemHandler, what);
			msg.obj = messageItem;
			msg.sendToTarget();
		}
	}

	/**
	 * A failed outgoing message always posts EDIT. Otherwise the offline card opens its first
	 * link. For textView links, none does nothing, one opens directly, and several open a chooser
	 * dialog.
	 */
	public void onMessageListItemClick(boolean isSubjectClick) {
		if (messageItem != null && messageItem.isOutgoingMessage() && messageItem.isFailedMessage()) {
			sendMessageEvent(messageItem, MSG_LIST_EDIT);
		} else {
			if (isSubjectClick) {
				URLSpan[] spans = offlineLinkView.getUrls();
				NLog.i(TAG, "spans is " + spans);
				spans[0].onClick(offlineLinkView);
			} else {
				final URLSpan[] links = textView.getUrls();
				if (links.length == 0) {
					// nothing to open
				} else if (links.length == 1) {
					// There's only one URL span, let it do the handling.
					links[0].onClick(textView);
				} else {
					ArrayAdapter<URLSpan> adapter =
							new ArrayAdapter<URLSpan>(context, android.R.layout.select_dialog_item, links) {
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View v = super.getView(position, convertView, parent);
									URLSpan span = getItem(position);
									String url = span.getURL();
									Uri uri = Uri.parse(url);
									Drawable d = null;
									try {
										d = context.getPackageManager().getActivityIcon(
												new Intent(Intent.ACTION_VIEW, uri));
									} catch (PackageManager.NameNotFoundException e) {
										// no activity for this link, show it without an icon
									}
									if (d != null) {
										d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
										TextView tv = (TextView) v;
										tv.setCompoundDrawables(d, null, null, null);
										tv.setCompoundDrawablePadding(10);
									}

									return v;
								}
							};

					AlertDialog.Builder b = new AlertDialog.Builder(context);
					DialogInterface.OnClickListener click =
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int which) {
									// Adapter item clicks report non-negative positions, and only
									// those open the matching link.
									if (which >= 0) {
										links[which].onClick(textView);
									}
									dialog.dismiss();
								}
							};

					b.setTitle(R.string.rt_select_link_title);
					b.setCancelable(true);
					b.setAdapter(adapter, click);

					b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					b.show();
				}
			}
		}
	}

	/**
	 * Types 1 and 2 make the image open the attachment with PLAY and pass long presses to the
	 * row's listener. Other types clear both listeners, so a recycled row doesn't keep the
	 * previous item's handlers.
	 */
	private void bindImageClickListeners(final MessageItem msgItem) {
		switch (msgItem.mAttachmentType) {
		case 1:
		case 2:
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!selectionMode) {
						sendMessageEvent(msgItem, MSG_LIST_PLAY);
					} else {
						if (userClickListener != null) {
							userClickListener.onClick(MmsMessageListItem.this);
						}
					}
				}
			});
			imageView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					NLog.i(TAG, "on long click");
					return userLongClickListener != null ? userLongClickListener.onLongClick(MmsMessageListItem.this)
							: true;
				}
			});
			break;

		default:
			imageView.setOnClickListener(null);
			imageView.setOnLongClickListener(null);
			break;
		}
	}

	private void updateDeliveryStatus(MessageItem msgItem) {
		NLog.i(TAG, "msgItem.isOutgoingMessage() is "
				+ msgItem.isOutgoingMessage());
		NLog.i(TAG, "msgItem.isFailedMessage() is "
				+ msgItem.isFailedMessage());
		// The error icon appears for a failed outgoing message or a FAILED delivery status, but
		// only for SMS or MMS items. Tapping it goes to onClick's resend dialog, and the spinner
		// is stopped.
		if ((msgItem.isOutgoingMessage() && msgItem.isFailedMessage()) || msgItem.d == MessageItem.DeliveryStatus.FAILED) {
			if (msgItem.isSms() || msgItem.isMms()) {
				errorView.setVisibility(VISIBLE);
				errorView.setOnClickListener(this);

				if (sendingView != null) {
					sendingView.setVisibility(GONE);
					sendingView.stopAnimation();
				}
				return ;
			}
		}

		// In all other cases the error is hidden, and the spinner animates only while the item is
		// sending.
		errorView.setVisibility(GONE);
		if (sendingView != null) {
			if (msgItem.isSending()) {
				sendingView.setVisibility(VISIBLE);
				sendingView.startAnimation();
			} else {
				sendingView.setVisibility(GONE);
				sendingView.stopAnimation();
			}
		}
	}

	/**
	 * Also records the listener so sub-views can forward taps in selection mode;
	 * bindAttachmentButton calls super directly so this record keeps the caller's listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		userClickListener  = l ;
	}
	
	/**
	 * Recorded the same way, so every sub-view long press reaches the caller's listener.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		userLongClickListener = l ;
	}
	
	public void onMmsItemLongClick() {
		NLog.i(TAG, "on item long click");
	}

	// Batch mode.
	@Override
	public void checkItem(boolean isOpen, boolean isCheck) {
		// Stores the selection state and updates the checkbox if present; bind applies the same
		// values again on the next bind.
		NLog.i(TAG, "check item, checked = " + isCheck);
		selectionMode = isOpen;
		checked = isCheck;
		if (checkBox != null) {
			int visible = selectionMode?View.VISIBLE:View.GONE;
			checkBox.setChecked(checked);
			checkBox.setVisibility(visible);
		}
	}
	
	private void openUserInfo(String phoneNumber) {
		// The guard checks the bound item's messageItem.i, not phoneNumber, so the right-avatar
		// path also needs a bound item with a non-empty messageItem.i.
		if (messageItem == null || TextUtils.isEmpty(messageItem.i)) {
			NLog.i(TAG, "message item or address is null");
			return ;
		}
		UserInfoActivity userInfoActivity = new UserInfoActivity(phoneNumber);
		messageActivity.presentFragment(userInfoActivity);
	}
}
