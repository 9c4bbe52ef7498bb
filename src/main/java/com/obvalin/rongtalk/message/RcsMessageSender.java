/*
 * Stores outgoing chat messages as pending rows and then sends every pending row through
 * RCSMessageManager. The static factories pick a subclass by content type. sendMessage runs a task
 * on a new thread or on a given Handler. That task first has the subclass write each ChatInfo as a
 * pending row through pendingMessage, then calls sendPendingMessage, which queries pending rows
 * and dispatches each one, marking it sending when the call returns or failed when it throws.
 * mChatInfoList is filled at construction and read later by that task on the sending thread.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.android.mms.transaction.MessageSender;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.ThumbnailUtil;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.MsgTypeEnum;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.data.UCPUtils;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class RcsMessageSender implements MessageSender {
	protected Context mContext;
	/**
	 * Never holds null, since both constructors skip null entries; the ChatInfo objects are shared
	 * with the caller, and ImageSender rewrites their content, thumbnail and owner in place.
	 */
	protected List<ChatInfo> mChatInfoList = new ArrayList<ChatInfo>();
	/**
	 * Passed as the report flag to every pending call in this file; true by default and not
	 * changed by any code shown here.
	 */
	protected boolean mNeedReport = true;

	/**
	 * Order matters: every entry is inserted as pending before the query in sendPendingMessage
	 * runs, so all of them are picked up in the same pass.
	 */
	private Runnable sendPendingTask = new Runnable() {
		@Override
		public void run() {
			long s = System.currentTimeMillis();
			for (ChatInfo chatInfo : mChatInfoList) {
				NLog.i("RcsMessageSender", "chatinfo is " + chatInfo.toString());
				if (chatInfo != null) {
					pendingMessage(chatInfo);
				}
			}

			sendPendingMessage();
			NLog.d("RcsMessageSender", "sendRcsMessage() elapse-time:" + (System.currentTimeMillis() - s) + "ms");
		}
	};

	protected RcsMessageSender(Context context, ChatInfo chatInfo) {
		mContext = context;
		if (chatInfo != null) {
			mChatInfoList.add(chatInfo);
		}
	}

	/**
	 * Builds a new list from the given one, dropping null entries; a null list leaves it empty.
	 */
	protected RcsMessageSender(Context context, List<ChatInfo> chatInfos) {
		mContext = context;
		if (chatInfos != null) {
			for (ChatInfo info : chatInfos) {
				if (info != null) {
					mChatInfoList.add(info);
				}
			}
		}

	}

	/**
	 * Called once per list entry on the sending thread; each implementation writes the entry to
	 * the provider so the following pending query can find it.
	 */
	protected abstract void pendingMessage(ChatInfo chatInfo);

	@Override
	public boolean sendMessage(long msgId) {
		NLog.d("RcsMessageSender", "sendMessage()");
		return sendMessage(msgId, null);
	}

	/**
	 * Returns true as soon as the task is started or posted, so send failures show up only as a
	 * failed status on the row; with no handler, each call starts its own thread.
	 */
	public boolean sendMessage(long msgId, Handler handler) {
		if (handler == null) {
			new Thread(sendPendingTask, "RcsMessageSenderThread").start();
		} else {
			handler.post(sendPendingTask);
		}
		return true;
	}

	protected void sendPendingMessage() {
		// Locks on the class object so two senders running at once do not query the same pending
		// rows together and dispatch them twice.
		synchronized (RcsMessageSender.class) {
		// Selects every row whose status is pending, not only the ones this sender inserted, so
		// rows left pending by earlier calls are sent here too.
		Cursor cursor = mContext.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, "STATUS=?",
				new String[] { String.valueOf(Status.pending.getValue()) }, null);

		if (cursor != null) {
			try {
				MessageArg arg;
				while (cursor.moveToNext()) {
					ChatInfo info = ChatInfo.readEntity(cursor);
					arg = MessageHelper.fromChatInfo(info);
					NLog.v("RcsMessageSender",
							"sendRcsMessage() imdnID:" + info.getImdnId() + ", to:" + info.getMsgTo() + ", chatInfo:" + info + ", arg:" + arg);
					// V3-to-SMS messages go through the short URL service instead of a direct send
					if (info.getMessageType().value() == MessageType.V3TORCSSMS.value()) {
						NLog.d("RcsMessageSender", "Id" + info.getId());
						// Stays 0 for content types other than picture, audio and text.
						int MsgType = 0;
						if (info.getContentType().value() == ContentType.PICTURE.value()) {
							MsgType = MsgTypeEnum.Image.getCode();
						} else if (info.getContentType().value() == ContentType.AUDIO.value()) {
							MsgType = MsgTypeEnum.Audio.getCode();
						} else if (info.getContentType().value() == ContentType.TEXT.value()) {
							MsgType = MsgTypeEnum.Text.getCode();
						}
						NLog.d("RcsMessageSender", "MsgType : " + MsgType);
						try {
							// Text puts the content in the body argument with an empty file
							// argument; picture and audio put the content, a file path, in the
							// other slot.
							if (MsgType == MsgTypeEnum.Text.getCode()) {
								RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(), String.valueOf(info.getId()), MsgType, info.getContent(), "",
										null);
							} else {
								RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(), String.valueOf(info.getId()), MsgType, "", info.getContent(),
										null);
							}

						} catch (Exception e) {
							NLog.e("RcsMessageSender", e);
							// Marks the row failed and the continue skips the sending status
							// below, so a failed row is not retried by later passes.
							MessageHelper.changeStatus(mContext, info.getId(), Status.failed);
							continue;
						}
					} else {
						try {
							NLog.i("RcsMessageSender", "info is " + info.toString());
							// Only V3IP messages map the owner through LoginState.getOwnerV3; all
							// other types send with the stored owner.
							if (info.getMessageType() == MessageType.V3IP) {
								RCSMessageManager.sendMessage(LoginState.getOwnerV3(info.getOwner()), arg, null);
							} else {
								RCSMessageManager.sendMessage(info.getOwner(), arg, null);
							}
						} catch (Exception e) {
							MessageHelper.changeStatus(mContext, info.getId(), Status.failed);
							NLog.e("RCSMessageSender", "", e);
							continue;
						}
					}

					// Reached only when the send call did not throw, which moves the row out of
					// pending so the next query will not pick it up again.
					MessageHelper.changeStatus(mContext, info.getId(), Status.sending);
				}
			} finally {
				cursor.close();
			}

		}
		}
	}

	/**
	 * The resend sender inserts nothing new; it sets the existing row back to pending so the send
	 * pass dispatches it again.
	 */
	public static RcsMessageSender getResendMessageSender(Context context, ChatInfo chatInfo) {
		return new ResendSender(context, chatInfo);
	}

	/**
	 * Returns null for a null context or a null or empty list. A single entry goes to the per-item
	 * factory. For several entries, only the first entry's content type is checked: a picture
	 * gives an ImageSender, and any other type gives null; for example, three text entries give
	 * null.
	 */
	public static RcsMessageSender getMessageSender(Context context, List<ChatInfo> chatInfoList) {

		RcsMessageSender sender = null;
		if (context == null || chatInfoList == null || chatInfoList.size() == 0) {
			return sender;
		}

		NLog.i("RcsMessageSender", "chatInfoList.get(0).getOwner()" + chatInfoList.get(0).getOwner());
		if (chatInfoList.size() == 1) {
			sender = getMessageSender(context, chatInfoList.get(0));
		} else {
			ChatInfo firstInfo = chatInfoList.get(0);
			switch (firstInfo.getContentType()) {
			case PICTURE:
				sender = new ImageSender(context, chatInfoList);
				break;
			default:
			}
		}

		return sender;
	}

	/**
	 * Returns null for null input or for a content type not listed; CARD and REDBAG share
	 * CardSender.
	 */
	public static RcsMessageSender getMessageSender(Context context, ChatInfo chatInfo) {
		RcsMessageSender sender = null;
		if (context == null || chatInfo == null) {
			return sender;
		}

		switch (chatInfo.getContentType()) {
		case PICTURE:
			sender = new ImageSender(context, chatInfo);
			break;
		case TEXT:
			sender = new TextSender(context, chatInfo);
			break;
		case AUDIO:
			sender = new AudioSender(context, chatInfo);
			break;
		case VIDEO:
			sender = new VideoSender(context, chatInfo);
			break;
		case VCARD:
			sender = new VcardSender(context, chatInfo);
			break;
		case LOCATION:
			sender = new LocationSender(context, chatInfo);
			break;
		case OTHER:
			sender = new LocalFileSender(context, chatInfo);
			break;
		case VEMOTICON:
			sender = new EmoticonSender(context, chatInfo);
			break;
		case CLOUDFILE:
			sender = new CloudFileSender(context, chatInfo);
			break;
		case CARD:
		case REDBAG:
			sender = new CardSender(context, chatInfo);
			break;
		default:
			break;
		}

		return sender;
	}

	static class TextSender extends RcsMessageSender {
		public TextSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			MessageHelper.pendingText(mContext.getContentResolver(), chatInfo.getChatType(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(),
					chatInfo.getContent(), -1, chatInfo.getIsBurn(), mNeedReport, chatInfo.getExtensions(), chatInfo.getOwner(),
					chatInfo.getMessageType());
		}
	}

	static class CardSender extends RcsMessageSender {
		public CardSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Unlike the text sender, the stored row also carries the subject and thumbnail.
			MessageHelper.pendingCardMessage(mContext.getContentResolver(), chatInfo.getChatType(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(),
					chatInfo.getContent(), chatInfo.getSubject(), chatInfo.getThumbnail(), -1, mNeedReport, chatInfo.getOwner(), chatInfo.getMessageType());
		}
	}

	static class ImageSender extends RcsMessageSender {

		/**
		 * Processes every image first, then inserts the whole list in one pendingImage call, then
		 * sends. Unlike pendingMessage, an entry whose processing returned null or threw is still
		 * inserted with its original content.
		 */
		private Runnable batchSendTask = new Runnable() {

			@Override
			public void run() {
				NLog.d("RcsMessageSender", "batch send runnable, begin to process image");
				String content;
				for (ChatInfo chatInfo : mChatInfoList) {
					FileTransfer.SendingImageInfo imageInfo = null;
					content = chatInfo.getContent();
					try {
						imageInfo = FileTransfer.processImageForSend(content);
					} catch (Exception e) {
						NLog.e("RcsMessageSender", e);
					}

					if (imageInfo != null) {
						// GIFs keep the raw file path, while other images switch to the larger
						// file produced by processImageForSend.
						if (content != null && content.toLowerCase().endsWith(".gif")) {
							chatInfo.setContent(imageInfo.getRawFile().getAbsolutePath());
						} else {
							chatInfo.setContent(imageInfo.getLargerFile().getPath());
						}
						chatInfo.setThumbnail(imageInfo.getThumbnailFile().getPath());
						chatInfo.setFileInfo(imageInfo.getFileInfo());
					}

					// Fills an empty owner with the logged-in number before the batch insert; the
					// single-image path does not do this.
					if (TextUtils.isEmpty(chatInfo.getOwner())) {
						chatInfo.setOwner(LoginState.getNumber());
					}

				}

				NLog.d("RcsMessageSender", "image processed finish");

				// The count is only logged; entries that failed to insert are not retried.
				int pendingCount = MessageHelper.pendingImage(mContext.getContentResolver(), mChatInfoList);

				NLog.d("RcsMessageSender", "pending success count:" + pendingCount + ", chat info list size:" + mChatInfoList.size());

				sendPendingMessage();

			}

		};

		public ImageSender(Context context, List<ChatInfo> chatInfos) {
			super(context, chatInfos);
		}

		public ImageSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {

			NLog.i("RcsMessageSender", "MessageHelper pendingImage, at " + System.currentTimeMillis());
			String content = chatInfo.getContent();
			FileTransfer.SendingImageInfo imageInfo = null;
			try {
				imageInfo = FileTransfer.processImageForSend(content);
			} catch (Exception e) {
				NLog.e("RcsMessageSender", e);
			}

			// If processing threw or returned null, no row is written, so this image is not sent
			// in the pass that follows.
			if (imageInfo != null) {
				if (content != null && content.toLowerCase().endsWith(".gif")) {
					chatInfo.setContent(imageInfo.getRawFile().getAbsolutePath());
				} else {
					chatInfo.setContent(imageInfo.getLargerFile().getPath());
				}
				chatInfo.setThumbnail(imageInfo.getThumbnailFile().getPath());
				chatInfo.setFileInfo(imageInfo.getFileInfo());
				NLog.d("RcsMessageSender", "got thumbnail, save to pending");
				// new File uses the content path just replaced above, so the row points at the
				// processed file.
				MessageHelper.pendingImage(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()), -1,
						chatInfo.getChatType(), chatInfo.getIsBurn(), mNeedReport, chatInfo.getThumbnail(), chatInfo.getFileInfo(), chatInfo.getOwner(),
						chatInfo.getMessageType());
			}

		}

		@Override
		public boolean sendMessage(long msgId, Handler handler) {

			// An empty list returns false without starting any task.
			if (mChatInfoList == null || mChatInfoList.size() == 0) {
				return false;
			}

			// One image takes the base flow, which calls pendingMessage for it; batchSend is used
			// only for two or more.
			if (mChatInfoList.size() == 1) {
				return super.sendMessage(msgId, handler);
			}

			return batchSend(handler);
		}

		private boolean batchSend(Handler handler) {
			boolean result = true;

			// Mirrors the base sendMessage scheduling, but runs batchSendTask; the result is
			// always true.
			if (handler == null) {
				NLog.d("RcsMessageSender", "batchSend with new thread");
				new Thread(batchSendTask, "BatchImageSender").start();
			} else {
				NLog.d("RcsMessageSender", "batchSend with new handler");
				handler.post(batchSendTask);
			}

			return result;
		}

	}

	static class VideoSender extends RcsMessageSender {
		public VideoSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Works out the thumbnail from the video path before the row is written, so the row is
			// stored with it.
			chatInfo.setThumbnail(ThumbnailUtil.getThumbnail(chatInfo.getContent(), false));
			MessageHelper.pendingVideo(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()), -1,
					chatInfo.getChatType(), "", chatInfo.getIsBurn(), mNeedReport, chatInfo.getThumbnail(), chatInfo.getOwner(), chatInfo.getMessageType());
		}
	}

	static class AudioSender extends RcsMessageSender {
		public AudioSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// The duration description is derived from the audio file path and stored with the
			// row.
			MessageHelper.pendingAudio(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()), -1,
					chatInfo.getChatType(), UCPUtils.getDurationDescription(chatInfo.getContent()), chatInfo.getIsBurn(), mNeedReport, chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class VcardSender extends RcsMessageSender {
		public VcardSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Stores the vCard file with the subject from the ChatInfo.
			MessageHelper.pendingVcard(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()), -1,
					chatInfo.getChatType(), chatInfo.getSubject(), chatInfo.getIsBurn(), mNeedReport, chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class LocationSender extends RcsMessageSender {
		public LocationSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Stores the content as a file together with the location from the ChatInfo.
			MessageHelper.pendingLocation(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()), -1,
					chatInfo.getChatType(), chatInfo.getLocation(), chatInfo.getIsBurn(), mNeedReport, chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class LocalFileSender extends RcsMessageSender {
		public LocalFileSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// The file name is stored separately from the file path.
			MessageHelper.pendingLocalFile(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), new File(chatInfo.getContent()),
					chatInfo.getFilename(), -1, chatInfo.getChatType(), chatInfo.getIsBurn(), mNeedReport, chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class CloudFileSender extends RcsMessageSender {
		public CloudFileSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Content is passed as a string rather than a File, along with the stored file name
			// and size.
			MessageHelper.pendingCloudFile(mContext.getContentResolver(), chatInfo.getChatType(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(),
					chatInfo.getContent(), chatInfo.getFilename(), chatInfo.getFilesize(), -1, chatInfo.getIsBurn(), mNeedReport, chatInfo.getExtensions(),
					chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class EmoticonSender extends RcsMessageSender {
		public EmoticonSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// The file name serves as the emoticon id; when it is empty nothing is stored, so this
			// entry is not sent, though other pending rows still are.
			String emotionId = chatInfo.getFilename();
			if (TextUtils.isEmpty(emotionId)) {
				NLog.i("RcsMessageSender", "send emoticon while file name is empty");
				return;
			}

			// Stays empty when no path is set or the file does not exist, and the row is still
			// stored.
			String filePath = "";
			if (!TextUtils.isEmpty(chatInfo.getFilepath())) {
				File file = new File(chatInfo.getFilepath());
				if (file.exists()) {
					filePath = file.getAbsolutePath();
				}
			}

			MessageHelper.pendingEmoticon(mContext.getContentResolver(), chatInfo.getMsgFrom(), chatInfo.getMsgTo(), chatInfo.getContent(), emotionId,
					filePath, -1, chatInfo.getChatType(), chatInfo.getIsBurn(), mNeedReport, null, chatInfo.getOwner(), chatInfo.getMessageType());
		}

	}

	static class ResendSender extends RcsMessageSender {
		public ResendSender(Context context, ChatInfo chatInfo) {
			super(context, chatInfo);
		}

		@Override
		protected void pendingMessage(ChatInfo chatInfo) {
			// Changes the status of the row with this id instead of inserting a new one; the query
			// that follows then resends it along with any other pending rows.
			MessageHelper.changeStatus(mContext, chatInfo.getId(), Status.pending);
		}

	}
}
