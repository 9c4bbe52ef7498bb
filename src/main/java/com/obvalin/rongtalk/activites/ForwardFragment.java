/*
 * Shows recent conversations with a header row and forwards the pending messages held by a
 * MessageForwarder to the chosen target. Tapping the header opens a phone chooser and forwards
 * straight to its result. Tapping a conversation resolves one international number, registers
 * ResultReceiver, shows a spinner and requests that number's capability. The receiver gathers
 * presence and caps broadcasts into shared fields (targetNumber, isV3User, oppositeStatus,
 * oppositeStatusV3, chooseResult). Once enough has arrived, it copies them into chooseResult,
 * forwards, and unregisters. resetStatus then clears those fields and the fragment closes.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.message.MessageForwarder;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.OppsiteStatus;
import com.quavora.ucp.data.RcsConversation;

import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

public class ForwardFragment extends BaseFragment {
	protected static final String TAG = ForwardFragment.class.getSimpleName();
	private ListView listView;

	public ChooseResult chooseResult;
	private ConversationAdapter2 adapter;
	private RotateView progressView;
	private LinearLayout progressLayout;

	private ResultReceiver receiver;
	private Context context;
	/**
	 * International-format number of the tapped conversation; caps broadcasts for any other number
	 * are ignored by comparing against it.
	 */
	private String targetNumber = null;

	/**
	 * Filled in by ResultReceiver and copied into chooseResult before forwarding; a null status
	 * means that result has not arrived yet.
	 */
	public boolean isV3User = false;
	public OppsiteStatus oppositeStatus = null;
	public PresenceEnum oppositeStatusV3 = null;
	private View headerView;

	private MessageForwarder forwarder;

	/**
	 * The header path skips forwarding when forwarder is null.
	 */
	public ForwardFragment(MessageForwarder forwarder){
		this.forwarder = forwarder;
	}
	@Override
	public View createView(final Context context, LayoutInflater inflater) {
		this.context = context;
		FrameLayout view = (FrameLayout) inflater
				.inflate(R.layout.activity_forward, null);
		headerView = inflater.inflate(R.layout.forward_fragment_header, null);

		// Returning true consumes every touch on the root, so touches do not reach views beneath
		// this full-screen fragment.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		progressLayout.setVisibility(View.GONE);
		progressView = (RotateView) view.findViewById(R.id.progress_view);
		listView = (ListView) view.findViewById(R.id.recent_chat_list);
		view.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		// The header takes list position 0, so each conversation sits one position above its
		// adapter index.
		listView.addHeaderView(headerView);
		adapter = new ConversationAdapter2(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				NLog.d(TAG, " position == " + position);
				final Context activity = getParentActivity();
				final DoubleSimHelper helper = DoubleSimHelper.current();
				// Position 0 is the header row, which opens the multi-recipient phone chooser
				// instead of resolving a conversation.
				if(position == 0){
					Bundle arguments = new Bundle();
					arguments.putInt("PhoneChooserActivity.extra_key_choose_mode", 2);
					arguments.putBoolean("PhoneChooserActivity.extra_key_only_rcs", false);
					arguments.putBoolean("PhoneChooserActivity.extra_key_show_group",false);
					arguments.putString("PhoneChooserActivity.extra_key_cancel", activity.getResources().getString(android.R.string.cancel));
					arguments.putString("PhoneChooserActivity.extra_key_editor", activity.getString(R.string.recipient_editor_tips));
					arguments.putInt("PhoneChooserActivity.extra_key_forward", 3);
					arguments.putString("PhoneChooserActivity.extra_key_button_one", activity.getString(R.string.rt_ok));
					PhoneChooserBaseFragment task = new PhoneChooserBaseFragment(arguments);
					task.setChooserListener(new PhoneChooserBaseFragment.ChooserListener() {
						@Override
						public void onCompleted(ChooseResult result) {
							NLog.i(TAG, "choose forward number on completed");
							NLog.i(TAG, "result is "+result);
							// A null result is only logged and this fragment stays open.
							if (result != null ) {
								if(forwarder!=null){
									forwarder.forwardAllPendingMessage(activity,result,helper);
									finishFragment(false);
								}
							}else{
								NLog.i(TAG, "on completed result is null");
							}
						}

						@Override
						public void onCanceled() {
						}
					});
					presentFragment(task);
				}else {
					chooseResult = new ChooseResult();
					// Subtract one for the header row; for example, tapping position 3 reads
					// adapter index 2.
					MergeConversation mergeConversation = adapter.getConversation(position - 1);
					RcsConversation rc = mergeConversation.getRConversation();
					String number = null;
					// Prefer the RCS conversation's number, else the first MMS recipient; a
					// conversation with neither, or with no recipients, is left without any
					// action.
					if (rc == null) {
						MmsConversation m = mergeConversation.getMmsConversation();
						if (m == null) {
							NLog.i(TAG, " RcsConversation and MmsConversation is null,position = " + position);
							return;
						} else {
							String[] numbers = m.getRecipients().getNumbers();
							for (String string : numbers) {
								NLog.d(TAG, " m.getRecipients().getNumbers() ==  " + string);
							}
							if (numbers.length > 0) {
								number = numbers[0];
							} else {
								NLog.d(TAG, " MmsConversation is null,position = " + position);
								return;
							}
						}
					} else {
						number = rc.getNumber();
					}
					// Normalised so it can match the number carried in the caps broadcast checked
					// in ResultReceiver.
					number = NgccTextUtils.getInternationalNumber(number);
					NLog.d(TAG, " number == " + number);
					// The capability query only runs when the V3 login is online; otherwise a
					// failure toast is shown and no receiver is registered.
					if (LoginState.getV3LoginState() == LoginState.ON_LINE) {
						// A registration failure is only logged and the spinner is still shown.
						try {
							registerBroadcast(activity);
						} catch (Exception e) {
							NLog.e(TAG, e);
						}
						targetNumber = number;
						chooseResult.addNumber(number);
						chooseResult.setSelectNum(0);
						progressLayout.setVisibility(View.VISIBLE);
						// The overlay consumes touches so the list cannot be tapped again while
						// results are pending.
						progressLayout.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
						});
						progressView.startAnimation();
						// The answers come back as broadcasts handled by ResultReceiver, not as a
						// return value.
						MessageUtil.getCapability(number);
					} else {
						showToast("发送失败");
					}
				}
			}
		});

		return view;
	}

	/**
	 * Listens for both presence and caps result actions; the receiver is kept in a field so
	 * unregisterReceiver can remove it later.
	 */
	private void registerBroadcast(final Context context) {
		NLog.i(TAG, "registerBroadcast");
		receiver = new ResultReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.get_presence_result");
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.caps_result");
		context.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Nulls the field after removal, so a second call does nothing.
	 */
	public void unregisterReceiver(Context context) {
		NLog.i(TAG, "unregisterReceiver");
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Clears the per-tap state so a later tap starts with no stale status or target number.
	 */
	public void resetStatus() {
		NLog.i(TAG, "resetStatus");
		chooseResult = null;
		oppositeStatusV3 = null;
		oppositeStatus = null;
		targetNumber = null;
		isV3User = false;
	}

	/**
	 * Takes a snapshot of all merged conversations once, in the constructor; nothing shown here
	 * refreshes it.
	 */
	class ConversationAdapter2 extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<MergeConversation> conversations;

		public ConversationAdapter2(Context context) {
			super();
			this.context = context;
			conversations = MainInterfaceActivity.getRealList(MergeConversation.getAllMergeConversations());
			NLog.d(TAG, " recentChatConversations.size() ==  "
					+ conversations.size());
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return getConversation(position);
		}

		public MergeConversation getConversation(int position) {
			return conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder tags so findViewById runs only when a row is first
		 * inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.forward_list_item,
						parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.name = (TextView) convertView
						.findViewById(R.id.recent_chat_name);
				mViewHolder.photo = (PhotoView) convertView
						.findViewById(R.id.phone_chooser_item_photo);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			NLog.d(TAG, " position == " + position);
			MergeConversation conversation = conversations.get(position);
			String title = MessageUtil.getTitleByConversation(context,
					conversation);
			mViewHolder.name.setText(EmojiconUtils.emojify(context, title));
			// The avatar loads asynchronously with the same placeholder for loading and failure;
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
			ImageLoader.getInstance().displayImage(MessageUtil.getAvatarUriByConversation(conversation), mViewHolder.photo, new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.portrait_large_l)
					.showImageOnFail(R.drawable.portrait_large_l).cacheInMemory(true)
					.handler(App.mainHandler().getLowPriorityHandler())
					.bitmapConfig(Bitmap.Config.RGB_565).build());
			return convertView;
		}

		class ViewHolder {
			PhotoView photo;
			TextView name;

			private ViewHolder() {
			}
		}

	}

	/**
	 * Each broadcast updates one status field, then a shared check decides whether both results
	 * are in and forwarding can happen.
	 */
	class ResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NLog.i(TAG, "option receiver : on receive");
			if ("com.jalvezo.sdk.rongxin.broadcast.get_presence_result".equals(intent.getAction())) {
				GetPresenceResult result = (GetPresenceResult) BroadcastActions
						.getResult(intent);
				// Presence is accepted when no user info is cached for the target number, or when
				// the cached user id matches the result's.
				if (UserInfoCache.getUserInfoByNumber(targetNumber) == null
						|| UserInfoCache.getUserInfoByNumber(targetNumber).getUserId() == result.userId) {
					NLog.i(TAG, "V3 result.errorCode is " + result.errorCode);
					NLog.i(TAG, "V3 result.presence is " + result.presence);
					// 404 marks a non-V3 user; 408 or -2 aborts the whole attempt: toast, hide
					// spinner, unregister and reset.
					if (result.errorCode == 404) {
						isV3User = false;
					} else if (result.errorCode == 408 || result.errorCode == -2) {
						showToast("发送失败");
						progressView.stopAnimation();
						progressLayout.setVisibility(View.GONE);
						unregisterReceiver(context);
						resetStatus();
						return;
					}
					// Also covers the 404 branch above: isV3User ends false for 404 and true for
					// any other non-aborting code.
					isV3User = result.errorCode != 404;
					oppositeStatusV3 = PresenceEnum.fromInt(result.presence);
				}
			} else {
				// Given the filter, any other action is the caps result.
				CapsResult result = (CapsResult) BroadcastActions.getResult(intent);
				if(result == null) {
					NLog.w(TAG, "receive broadcast with session is null");
					return;
				}
				NLog.i(TAG, "RCS result.number is " + result.number);
				if (result.number.equals(targetNumber)) {
					NLog.i(TAG, "RCS result.errorCode is " + result.errorCode);
					// Maps 200 to ONLINE and 480 to OFFLINE, aborts on 408 or -2, and treats every
					// other code as NONE.
					if (result.errorCode == 200) {
						oppositeStatus = OppsiteStatus.ONLINE;
					} else if (result.errorCode == 480) {
						oppositeStatus = OppsiteStatus.OFFLINE;
					} else if (result.errorCode == 408 || result.errorCode == -2) {
						showToast("发送失败");
						progressView.stopAnimation();
						progressLayout.setVisibility(View.GONE);
						unregisterReceiver(context);
						resetStatus();
						return;
					} else {
						oppositeStatus = OppsiteStatus.NONE;
					}
				}
			}
			// Forwarding waits for V3 presence, and also for the caps status while the RCS state
			// is online. Example: presence arrives first while online, so this only logs waiting.
			// The later caps broadcast sets oppositeStatus with presence still stored, and
			// forwarding runs. Caps arriving first does nothing here because oppositeStatusV3 is
			// still null.
			if (oppositeStatusV3 != null) {
				if (LoginState.getOnlineState() == LoginState.ON_LINE && oppositeStatus == null) {
					NLog.i(TAG, "waiting rcs status");
				} else {
					NLog.i(TAG, "receive oppsiteStatusV3");
					progressView.stopAnimation();
					progressLayout.setVisibility(View.GONE);
					chooseResult.setIsV3User(isV3User);
					chooseResult.setOppositeStatusV3(oppositeStatusV3);
					chooseResult.setOppositeStatus(oppositeStatus);
					// No DoubleSimHelper is passed here, unlike the header path.
					forwarder.forwardAllPendingMessage(context, chooseResult, null);
					unregisterReceiver(context);
					resetStatus();
					finishFragment(false);
				}
			}
		}

	}

	@Override
	public boolean onBackPressed() {
		unregisterReceiver(context);
		resetStatus();
		return super.onBackPressed();
	}
	@Override
	public boolean needAddActionBar() {
		return false;
	}

	/**
	 * Falls back to the application context when the fragment has no parent activity, such as a
	 * broadcast arriving after detach.
	 */
	@Override
	public void showToast(String message) {
		Context activity = getParentActivity();
		if(activity==null){
			activity = App.getContext();
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

}
