/*
 * Shows merged conversations as selectable rows for deletion. Each row shows an avatar, a title, a
 * description and a check icon. getView reuses rows through ViewHolder objects that the adapter
 * also keeps in a list, so updateContact can pass a changed contact to every holder created so
 * far. Each holder rebinds itself only when that contact matches one of its conversation's
 * recipients. The check icon comes from the ListView's own checked-item state, so the list must be
 * in a choice mode that tracks checked positions.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.RcsConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every ViewHolder it has created, and a Handler used to move rebinds back to the thread
 * that built the adapter.
 */
public class DeleteConversationAdapter extends BaseAdapter {
	private Context context;
	private ListView listView;
	private LayoutInflater inflater;
	private List<MergeConversation> conversations;
	private List<ViewHolder> viewHolders;
	private Handler handler;

	public DeleteConversationAdapter(Context context, ListView listview,
			List<MergeConversation> conversations) {
		super();
		this.context = context;
		this.listView = listview;
		this.conversations = conversations;
		inflater = LayoutInflater.from(context);

		if (null != conversations) {
			NLog.i("DeleteConversationAdapter", "conversations size = "
					+ conversations.size());
		}
		// Created on the constructing thread, normally the UI thread, so that contact updates
		// arriving from elsewhere rebind rows on it.
		handler = new Handler();
		viewHolders = new ArrayList<ViewHolder>();
	}

	/**
	 * Replaces the list reference without copying it; invalidating, rather than just notifying a
	 * change, makes the list treat the old data as no longer valid.
	 */
	public void setData(List<MergeConversation> data) {
		if (null != data) {
			NLog.i("DeleteConversationAdapter", "set data, data size = "
					+ data.size());
		}
		this.conversations = data;
		notifyDataSetInvalidated();
	}

	/**
	 * Asks every holder ever created to check the contact, including holders whose rows are
	 * offscreen; each one decides for itself whether to rebind.
	 */
	public void updateContact(Contact contact) {
		if (viewHolders != null) {
			for (final ViewHolder view : viewHolders) {
				view.onUpdate(contact);
			}
		}

	}

	/**
	 * A null list counts as empty, so the ListView shows no rows instead of failing.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (null != conversations) {
			count = conversations.size();
		} else {
			NLog.i("DeleteConversationAdapter", "getCount, data size = "
					+ count + ", conversations is null");
			count = 0;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return conversations != null ? conversations.get(position) : null;
	}

	/**
	 * Ids are just positions, so they are not stable across setData.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry gets a bare placeholder row with no holder, no avatar and no check icon.
		final MergeConversation conversation = conversations.get(position);
		ViewHolder holder = null;
		if (conversation == null) {
			convertView = inflater.inflate(
					R.layout.null_item, null);
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_entry_checkbox, null);
				holder = new DeleteConversationAdapter.ViewHolder(this.context,
						this.handler);
				holder.photoView = (PhotoView) convertView
						.findViewById(R.id.conversation_item_photo);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.conversation_item_name);
				holder.unreadIcon = (ImageView) convertView
						.findViewById(R.id.conversation_item_unread_icon);
				holder.descView = (TextView) convertView
						.findViewById(R.id.conversation_item_decs);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.conversation_item_times);
				holder.checkBox = (ImageView) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
				// Rows are only added here, once per inflated view, so the list grows with the
				// number of recycled views rather than with the number of conversations.
				viewHolders.add(holder);
			} else {
				holder = (DeleteConversationAdapter.ViewHolder) convertView
						.getTag();
			}
			// Refreshes the recipients before binding so that the title and later contact matching
			// use current participants.
			conversation.updateRecipients();
			holder.bind(conversation);
			String avatarUri = MessageUtil
					.getAvatarUriByConversation(conversation);
			// The default portrait is shown while loading and on failure. RGB_565 bitmaps and a
			// low-priority handler keep avatar decoding cheap for a scrolling list.
			ImageLoader.getInstance().displayImage(
					avatarUri,
					holder.photoView,
					new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.portrait_large_d)
							.showImageOnFail(R.drawable.portrait_large_d)
							.cacheInMemory(true)
							.handler(App.mainHandler().getLowPriorityHandler())
							.bitmapConfig(Bitmap.Config.RGB_565).build());
			// Runs after the holder is attached as the tag, because it reads the holder back from
			// the view.
			this.updateCheckStatus(position, convertView);
		}
		return convertView;
	}

	/**
	 * Mirrors ListView.isItemChecked for this position into the check icon; call it again after
	 * toggling an item so the icon follows.
	 */
	public void updateCheckStatus(int position, View convertView) {
		boolean isChecked = listView.isItemChecked(position);
		ViewHolder mHolder = (ViewHolder) convertView.getTag();
		mHolder.checkBox
				.setImageResource(isChecked ? R.drawable.chat_editmessage_icon_selected
						: R.drawable.chat_editmessage_icon_unselected);
	}

	/**
	 * Binds one row to a MergeConversation and listens for contact changes, so a row can refresh
	 * its title and description when a participant's details change.
	 */
	public static class ViewHolder implements Contact.UpdateListener {
		private MergeConversation conversation;
		private Context context;
		private Handler handler;
		TextView titleView;
		ImageView unreadIcon;
		TextView descView;
		TextView timeView;
		PhotoView photoView;
		ImageView checkBox;
		private int placeholderRes = R.drawable.portrait_large_d;
		private int photoSize;

		public ViewHolder(Context context, Handler handler) {
			this.handler = handler;
			this.context = context;
			photoSize = context.getResources().getDimensionPixelSize(
					R.dimen.photo_conversation_size);
		}

		/**
		 * Numbers are compared in international form, so a local and an international spelling of
		 * the same number still match. If any participant normalizes to the same non-empty string
		 * as the contact, the row rebinds.
		 */
		@Override
		public void onUpdate(Contact contact) {
			if (contact == null) {
				return;
			}
			if (null == conversation) {
				return;
			}
			final String number1 = NgccTextUtils
					.getInternationalNumber(contact.getNumber());
			if (TextUtils.isEmpty(number1)) {
				return;
			}
			final ContactList participants = this.conversation
					.getRecipients();
			if (participants == null) {
				return;
			}
			// An empty recipient list always triggers a rebind
			boolean result = false;
			if (participants.size() == 0) {
				result = true;
			}
			if (!result) {
				for (final Contact conv : participants) {
					final String number2 = NgccTextUtils
							.getInternationalNumber(conv.getNumber());
					if (TextUtils.isEmpty(number2)) {
						continue;
					}
					if (number1.equals(number2)) {
						result = true;
						break;
					}
				}
			}
			if (result == false) {
				return;
			}
			// The rebind is posted instead of run directly because the update may arrive off the
			// UI thread; it uses the conversation stored at post time.
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					bind(conversation);
				}
			});
		}

		/**
		 * Keeps the conversation so later onUpdate calls can match against its recipients.
		 */
		public void bind(MergeConversation mergeConversation) {
			if (null != mergeConversation) {
				SpannableString sparse = null;
				if (conversation != mergeConversation) {
					this.conversation = mergeConversation;
				}
				final String decs = ConversationController
						.getMergeConversationDescription(context,
								mergeConversation);

				final ContactList recipients = mergeConversation
						.getRecipients();
				String title = mergeConversation.getTitle();
				// For RCS conversations the title depends on the chat type. An empty title gets a
				// default text, and group, broadcast and public-account titles also get a
				// bracketed prefix.
				if (MessageUtil.isLastMessageRCS(mergeConversation)) {
					RcsConversation rconversation = mergeConversation
							.getRConversation();
					if (null == rconversation) {
						NLog.e("DeleteConversationAdapter",
								"the last message is a rcs message, but conversation.getRConversation() returns null");
						// Returns before touching any view, so the row keeps whatever this holder
						// showed before.
						return;
					}
					ChatType chatType = rconversation.getChatType();
					switch (chatType) {
					case SINGLE:
						if (TextUtils.isEmpty(title)) {
							title = "聊天";
						}
						break;
					case GROUP:
						if (TextUtils.isEmpty(title)) {
							title = context.getString(R.string.rt_group_unkown);
						}
						title = "[群组]" + title;
						break;
					case BROADCAST:
						if (TextUtils.isEmpty(title)) {
							title = context.getString(R.string.rt_broadcast_list);
						}
						title = "[广播]" + title;
						break;
					case PUBLICACCOUNT:
						if (TextUtils.isEmpty(title)) {
							title = context.getString(R.string.rt_public_account);
						}
						title = "["
								+ context.getString(R.string.rt_public_account)
								+ "]" + title;
						break;
					}
				} else {
					final MmsConversation mc = mergeConversation
							.getMmsConversation();
					if (null == mc) {
						NLog.e("DeleteConversationAdapter",
								"the last message is a mms message, but conversation.getMmsConversation() returns null");
						return;
					}
					// The MMS path prepends an empty span, so the shown text is the same as the
					// RCS path's; only the branch taken differs.
					sparse = new SpannableString("");

				}
				// 显示联系人
				titleView.setText(title);

				// 显示最近的聚合消息通知
				if (sparse == null) {
					NLog.i("DeleteConversationAdapter", "sparse is null");
					this.descView
							.setText(EmojiconUtils.emojify(this.context, decs));
				} else {
					NLog.i("DeleteConversationAdapter",
							"sparse is not null");
					this.descView.setText(TextUtils.concat(sparse, EmojiconUtils.emojify(this.context, decs)));
				}
			}

		}

	}
}
