package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.obvalin.rongtalk.utils.DateUtil;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.RcsConversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Backs the conversation list. Every ViewHolder created in getView is added to viewHolders and
 * never removed, so updateContact can reach every row that has been inflated.
 */
public class ConversationAdapter extends BaseAdapter {
    private Context context;
	private LayoutInflater inflater;
    private List<MergeConversation> conversations;
    private List<ViewHolder> viewHolders;
    private Handler handler;
    private ListView listView;
    /**
     * The list is held as given, not copied, and may be null; getCount then reports 0. Rebinds
     * from contact updates are posted to the app main handler.
     */
    public ConversationAdapter(Context context, List<MergeConversation> conversations) {
        super();
        this.context = context;
        this.conversations = conversations;
        inflater = LayoutInflater.from(context);

		if (null != conversations) {
			NLog.i("ConversationAdapter", "conversations size = " + conversations.size());
		}
        handler = App.mainHandler();
        viewHolders = new ArrayList<ViewHolder>();
    }
    
    /**
     * Optional. Without a list view, checkboxes stay hidden and updateCheckStatus is never reached
     * from getView.
     */
    public void setListView(ListView listView) {
    	this.listView = listView;
    }

	/**
	 * Replaces the held reference. Later changes to the caller's list appear only after the next
	 * notify.
	 */
	public void setData(List<MergeConversation> data) {
		if (null != data) {
			NLog.i("ConversationAdapter", "set data, data size = " + data.size());
		}
		this.conversations = data; 
		notifyDataSetChanged();
	}
	
	public List<MergeConversation> getData() {
		return this.conversations;
	}

    public void updateContact(Contact contact) {
        if (viewHolders != null) {
        	NLog.d(ConversationAdapter.class.getSimpleName(), " updateContact( ");
        	// Walks a snapshot, so holders added to viewHolders during the loop do not disturb it.
        	for (final ViewHolder view : new ArrayList<ViewHolder>(viewHolders)) {
        		view.onUpdate(contact);
        	}
        }
    }

    @Override
    public int getCount() {
    	int count = 0;
		if (null != conversations) {
			count = conversations.size();
		} else {
			NLog.i("ConversationAdapter", "getCount, data size = " + count + ", conversations is null");
			count = 0;
		}
		return count;
    }

    @Override
    public Object getItem(int position) {
        return conversations != null ? conversations.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		NLog.d(ConversationAdapter.class.getSimpleName(), " getView( ");
        // Dereferences the list directly. ListView only asks for positions below getCount, which
        // is 0 while the list is null.
        final MergeConversation conversation = conversations.get(position);
        if (conversation == null) {
            convertView = inflater.inflate(R.layout.null_item, null, false);
        } else {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.conversation_entry_checkbox, null, false);

                holder = new ConversationAdapter.ViewHolder(this.context, handler);
                holder.titleView = (TextView) convertView.findViewById(R.id.conversation_item_name);
                holder.unreadIcon = (ImageView) convertView.findViewById(R.id.conversation_item_unread_icon);
                holder.descView = (TextView) convertView.findViewById(R.id.conversation_item_decs);
                holder.timeView = (TextView) convertView.findViewById(R.id.conversation_item_times);
                holder.photoView = (PhotoView) convertView.findViewById(R.id.conversation_item_photo);
                holder.blockingIcon = (ImageView) convertView.findViewById(R.id.blocking_indicator);
                holder.noDisturbIcon = (ImageView) convertView.findViewById(R.id.no_disturbing_indicator);
                holder.checkBox = (ImageView)convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
                viewHolders.add(holder);
            } else {
                holder = (ConversationAdapter.ViewHolder) convertView.getTag();
            }
            holder.bind(conversation);
            // Checkboxes show only when a list view is attached and it is in CHOICE_MODE_MULTIPLE.
            boolean showCheckBox = (null == listView || listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE ? false : true);
            if (true == showCheckBox) {
            	holder.checkBox.setVisibility(View.VISIBLE);
            	this.updateCheckStatus(position, convertView);
            } else {
            	holder.checkBox.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
    
    /**
     * ListView counts header views in its checked positions, so the header count is added. With
     * one header, adapter position 0 is list position 1. The view must carry a ViewHolder tag, and
     * listView must be set.
     */
    public void updateCheckStatus(int position, View convertView) {
    	if (convertView != null) {
			boolean isChecked = listView.isItemChecked(listView.getHeaderViewsCount() + position);
			ViewHolder mHolder = (ViewHolder)convertView.getTag();
			mHolder.checkBox.setImageResource(isChecked?R.drawable.chat_editmessage_icon_selected:R.drawable.chat_editmessage_icon_unselected);
    	}
	}

    /**
     * Rebinds its row when an updated contact matches one of the bound conversation's recipients.
     */
    public class ViewHolder implements Contact.UpdateListener {
        private MergeConversation conversation;
        private Context context;
        private Handler handler;
        private boolean needsRebind = false;
        TextView titleView;
        ImageView unreadIcon;
        TextView descView;
        TextView timeView;
        PhotoView photoView;
        ImageView blockingIcon;
        ImageView noDisturbIcon;
    	ImageView checkBox;
        public ViewHolder(Context context, Handler handler) {
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void onUpdate(Contact contact) {
        	NLog.d(ConversationAdapter.class.getSimpleName(), " onUpdate( ");
            if (contact == null) {
                return;
            }
            if (null == conversation) {
            	return;
            }
            // Both sides are passed through getInternationalNumber, so numbers are compared in the
            // same form.
            final String number1 = NgccTextUtils.getInternationalNumber(contact.getNumber());
            if (TextUtils.isEmpty(number1)) {
                return;
            }
            final ContactList participants = this.conversation.getRecipients();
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
                    final String number2 = NgccTextUtils.getInternationalNumber(conv.getNumber());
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
            needsRebind = true;
            // Views are touched only on the handler's thread. The rebind uses the conversation
            // held when it runs, which may differ if the row was recycled in the meantime.
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    bind(conversation);
                }
            });
        }

        /**
         * Remembers the conversation so onUpdate can match against it. Time and the unread icon
         * are set first. An early return for a missing MMS or RCS part leaves the title, avatar,
         * description and indicators from the previous binding.
         */
        public void bind(MergeConversation mergeConversation) {
        	if (null == mergeConversation) {
        		return;
        	}
            NLog.i("ConversationAdapter", "conversation.getMmsConversation() = " + mergeConversation.getMmsConversation());
            NLog.i("ConversationAdapter", "conversation.getRConversation() = " + mergeConversation.getRConversation());
            SpannableString sparse = null;
            if (conversation != mergeConversation) {
                this.conversation = mergeConversation;
            }
            
            final String decs = ConversationController.getMergeConversationDescription(this.context, mergeConversation);
            NLog.i("ConversationAdapter", "decs = " + decs);
            // The invitation row has no chats of its own: it shows the invitation's time.
            final long duration = MessageUtil.isSystemNotification(mergeConversation.getRThreadId())
                    ? mergeConversation.getTime() : mergeConversation.getTime(this.context);
            final String formatedTime = DateUtil.smartDuration(duration);
            this.timeView.setText(formatedTime);
            NLog.i("ConversationAdapter", "longTime = " + duration);
            NLog.i("ConversationAdapter", "dateString = " + formatedTime);
            if (mergeConversation.hasUnread()) {
            	this.unreadIcon.setVisibility(View.VISIBLE);
            } else {
            	this.unreadIcon.setVisibility(View.GONE);
            }
            
            // Add status span
            if (!MessageUtil.isLastMessageRCS(mergeConversation)) {
                // The error code that earns an error icon differs per brand branch. The first
                // branch checks 4, the second checks 1, and the last needs hasError with a code
                // other than 1.
                if ("Meizu".equals(android.os.Build.BRAND) || "Meizu".equals(android.os.Build.MANUFACTURER)) {
                	MmsConversation mc = mergeConversation.getMmsConversation();
                	if (null == mc) {
                		NLog.e("ConversationAdapter", "the last message is a mms message, but conversation.getMmsConversation() returns null");
                		return;
                	}
                	NLog.i("ConversationAdapter", "mc.getError() == " + mc.getError());
                	if (mc.getError() == 4) {
                        // The image covers only the first of two spaces. The second space
                        // separates the icon from the description.
                        sparse = new SpannableString("  ");
                        sparse.setSpan(new ImageSpan(this.context, R.drawable.news_notice_error, ImageSpan.ALIGN_BASELINE), 0, 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sparse = new SpannableString("");
                    }
                }
                else if ("google".equals(android.os.Build.BRAND)) {
                	MmsConversation mc = mergeConversation.getMmsConversation();
                	if (null == mc) {
                		NLog.e("ConversationAdapter", "the last message is a mms message, but conversation.getMmsConversation() returns null");
                		return;
                	}
                	NLog.i("ConversationAdapter", "mc.getError() == " + mc.getError());
                    if (mc.getError() == 1) {
                        sparse = new SpannableString("  ");
                        sparse.setSpan(new ImageSpan(this.context, R.drawable.news_notice_error, ImageSpan.ALIGN_BASELINE), 0, 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sparse = new SpannableString("");
                    }
                }
                else {
                	MmsConversation mc = mergeConversation.getMmsConversation();
                	if (null == mc) {
                		NLog.e("ConversationAdapter", "the last message is a mms message, but conversation.getMmsConversation() returns null");
                		return;
                	}
                	NLog.i("ConversationAdapter", "mc.getError() == " + mc.getError());
                    if (mc.hasError() && mc.getError() != 1) {
                        sparse = new SpannableString("  ");
                        sparse.setSpan(new ImageSpan(this.context, R.drawable.news_notice_error, ImageSpan.ALIGN_BASELINE), 0, 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sparse = new SpannableString("");
                    }
                }
            } else {

                final RcsConversation rconversation = mergeConversation.getRConversation();
                if (null == rconversation) {
                	NLog.e("ConversationAdapter", "the last message is a rcs message, but conversation.getRConversation() returns null");
                	return;
                }
                // The status span is null here. buildStatusSpan returns it unchanged for statuses
                // without an icon, so the description is then plain text.
                sparse = buildStatusSpan(sparse, rconversation);
            }

            final String uri = MessageUtil.getAvatarUriByConversation(mergeConversation);
            NLog.i("ConversationAdapter", "avatarUri is " + uri);
            boolean isGroup = false;
            // Group and broadcast chats both count as groups for the placeholder.
            if (mergeConversation.hasRcs()) {
            	RcsConversation rc = mergeConversation.getRConversation();
            	if (rc.getChatType().value() == ChatType.GROUP.value()
            			|| rc.getChatType().value() == ChatType.BROADCAST.value())
            		isGroup = true;
            }
    		// A single-person placeholder is used for at most one recipient outside a group. A
    		// group with one recipient still gets the group placeholder.
    		boolean isDefault = (mergeConversation.getRecipients().size() <= 1 && isGroup == false) ? true : false;
            int resId = isDefault ? R.drawable.portrait_large_l : R.drawable.portrait_normal_group;
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. Decoding runs on the
			// low-priority handler.
			ImageLoader.getInstance().displayImage(uri, photoView, new DisplayImageOptions.Builder()
            .showImageOnFail(resId).cacheInMemory(true).handler(App.mainHandler().getLowPriorityHandler())
            .bitmapConfig(Bitmap.Config.RGB_565).build());
            String title = MessageUtil.getTitleByConversation(context, mergeConversation);
            titleView.setText(EmojiconUtils.emojify(context, title));
            if (sparse == null) {
                this.descView.setText(EmojiconUtils.emojify(this.context, decs, 16));
            } else {
                this.descView.setText(TextUtils.concat(sparse, EmojiconUtils.emojify(this.context, decs, 16)));
            }
            
            boolean needMute = MessageUtil.needMute(mergeConversation);
            // INVISIBLE keeps the mute icon's space in the layout, while the block icon below uses
            // GONE.
            this.noDisturbIcon.setVisibility(needMute ? View.VISIBLE : View.INVISIBLE);
            
            boolean needBlock = false;
            final ContactList recipients = mergeConversation.getRecipients();
            // Blocking is shown only for exactly one recipient, looked up by its raw, unnormalized
            // number.
            if (recipients != null && recipients.size() == 1) {
                if (BlackNumberCache.isBlackNumber(recipients.get(0).getNumber())) {
                    needBlock = true;
                } 
            }
            blockingIcon.setVisibility(needBlock ? View.VISIBLE : View.GONE);

        }

        /**
         * Failed and sending get an icon over the first of two spaces. Draft becomes plain text
         * placed directly before the description. Any other status returns the input unchanged.
         */
        private SpannableString buildStatusSpan(SpannableString sparse, RcsConversation rconversation) {
            switch (rconversation.getStatus()) {
            case failed:
                sparse = new SpannableString("  ");
                sparse.setSpan(new ImageSpan(this.context, R.drawable.news_notice_error, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case sending:
                sparse = new SpannableString("  ");
                sparse.setSpan(new ImageSpan(this.context, R.drawable.news_notice_sending, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case draft:
                sparse = new SpannableString(this.context.getString(R.string.rt_chat_send_status_draft));
                break;
            default:
                break;
            }
            return sparse;
        }
    }
}
