/*
 * Lists the conversations that have more than one recipient or are RCS broadcasts, and lets the
 * user open one, long-press one or leave. ConversationController publishes conversation lists
 * through an Rx subject. The subscription made in onFragmentCreate receives each list on the main
 * handler, filters it, and gives it to the adapter built in createView. The controller is
 * registered as a MergeConversation observer from onResume to onPause, and onResume also asks it
 * for a fresh list. The subscription ends in onFragmentDestroy.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.data.MergeConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.ConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 多方会话及群发会话的列表
 */
public class MultiRecipientsListActivity extends BaseFragmentForResult implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView listView;
	private View emptyView;
	private ConversationAdapter adapter;
	private Subscription subscription;
	private ConversationController controller;
	private View divider;
	
	/**
	 * The last filtered list given to the adapter; it stays null until an emission arrives while
	 * the adapter exists.
	 */
	private List<MergeConversation> filteredConversations;

	@Override
	public boolean onFragmentCreate() {
		super.onFragmentCreate();
		NLog.i("MultiRecipientsList", "onFragmentCreate");
		
		controller = new ConversationController(App.getContext());
		// Work is subscribed on the io scheduler and results are observed on the main handler's
		// thread, so adapter updates happen on the UI thread.
		subscription = controller.getSubject().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
				.subscribe(new Action1<List<MergeConversation>>() {
					@Override
					public void call(List<MergeConversation> conversations) {
						handleData(conversations);
					}
	
					void handleData(List<MergeConversation> data) {
						NLog.i("MultiRecipientsList", "in sub data items size = "
								+ (data == null ? 0 : data.size()));
						// An emission that arrives before createView has built the adapter is
						// dropped; the update requested in onResume fetches the list again once
						// the adapter exists.
						if (adapter != null) {
							filteredConversations = filterConversations(data);
							adapter.setData(filteredConversations);
						}
						if (filteredConversations != null && filteredConversations.size() == 0) {
						}
					}
				}, new Action1<Throwable>() {

					@Override
					public void call(Throwable e) {
						handleError(e);
					}

					void handleError(Throwable e) {
						NLog.e("MultiRecipientsList", e);
					}

				});
		return true;
	}

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		NLog.i("MultiRecipientsList", "createView");
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		View view = inflater.inflate(R.layout.simple_title, null);
		view.findViewById(R.id.simple_title_home).setOnClickListener(this);
		((TextView)view.findViewById(R.id.simple_title_title_text)).setText(context.getString(R.string.rt_multi_recipients_conversation));
		TextView btn = (TextView) view.findViewById(R.id.simple_title_right_button);
		btn.setText(R.string.rt_batch_delete);
		btn.setOnClickListener(this);
		btn.setVisibility(View.GONE);
		
		divider = view.findViewById(R.id.simple_title_divider);
		divider.setVisibility(View.GONE);
		// The title bar takes the full width and the height of the activity_tab_height dimension.
		linearLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.activity_tab_height));
		
		view = inflater.inflate(R.layout.fragment_conversation, null, false);

		listView = (ListView) view.findViewById(android.R.id.list);
	    emptyView = view.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		// The adapter starts with no data and is filled by the subscription.
		adapter = new ConversationAdapter(getParentActivity(), null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDividerHeight(0);
		
		// Zero height with weight 1 makes the list take all the vertical space left below the
		// title bar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(- 1, 0);
		params.weight = 1;
		linearLayout.addView(view, params);
		fragmentView = linearLayout;
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(- 1, - 1);
		fragmentView.setLayoutParams(params1);
		return fragmentView;
	}

    @Override
    public void onResume() {
    	super.onResume();
        NLog.i("MultiRecipientsList", "onResume");
        MergeConversation.registerObserver(controller);
        // A refresh is requested only once the view exists, so the emitted list has an adapter to
        // go to.
        if (adapter != null) {
        	controller.updateConversations();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        NLog.i("MultiRecipientsList", "onResume");
    	// Undoes the registration made in onResume, so the controller is notified of changes only
    	// while the fragment is resumed.
    	MergeConversation.unregisterObserver(controller);
    }
    
    @Override
    public void onFragmentDestroy() {
    	super.onFragmentDestroy();
    	NLog.i("MultiRecipientsList", "onFragmentDestroy");
    	if (subscription != null) {
    		subscription.unsubscribe();
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	NLog.i("MultiRecipientsList", "onConfigurationChanged");
    }
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NLog.i("MultiRecipientsList", "onItemClick");
		// Header rows are skipped and the position is shifted to an adapter index; with one
		// header, position 3 maps to item 2.
		if(position >= listView.getHeaderViewsCount()) {
			final MergeConversation mergeConversation = (MergeConversation) adapter
					.getItem(position - listView.getHeaderViewsCount());
			if(mergeConversation != null) {
				ConversationController.onItemClick(getParentActivity(), mergeConversation);
			}
		}
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		NLog.i("MultiRecipientsList", "onItemLongClick");
		if(position >= listView.getHeaderViewsCount()) {
			final MergeConversation mergeConversation = (MergeConversation) adapter
					.getItem(position - listView.getHeaderViewsCount());
			// The long click is always reported as handled, and the adapter is passed along with
			// the conversation.
			ConversationController.onItemLongClick(getParentActivity(), mergeConversation, adapter);
		}
		return true;
	}



	/**
	 * Keeps a conversation when it has more than one recipient; otherwise it keeps it only if it
	 * has an RCS conversation whose chat type is BROADCAST. With 3 recipients a conversation is
	 * kept, while one recipient with no RCS conversation is dropped. Null input gives an empty
	 * list.
	 */
	private List<MergeConversation> filterConversations(List<MergeConversation> conversations) {
		if(conversations != null) {
			NLog.i("MultiRecipientsList", "filter, data size = " + conversations.size());
		}
		List<MergeConversation> filterList = new ArrayList<MergeConversation>();
		if (conversations != null) {
			Iterator<MergeConversation> iterator = conversations.iterator();
			while (iterator.hasNext()) {
				MergeConversation mergeConversation = iterator.next();
				// 判断收件人的数目
				if (mergeConversation.getRecipients().size() > 1) {
					filterList.add(mergeConversation);
				} else {
					// 等于１,则判断有无rcs会话
					if (mergeConversation.hasRcs()) {
						// 有rcs会话,判断rcs会话的类型
						if (mergeConversation.getRConversation().getChatType().value() == ChatType.BROADCAST
								.value()) {
							// 属于群发会话
							filterList.add(mergeConversation);
						}
					}
				}
			}
			NLog.i("MultiRecipientsList", "new list size " + filterList.size());
		}
		return filterList;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.simple_title_home == id) {
			finishFragment();
		} else if (R.id.simple_title_right_button == id) {
			// Opens the delete screen with request code 1, whose result reaches onFragmentResult.
			presentFragmentForResult(1, new DeleteMultiRecipientsConversationActivity());
		}
		
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
		super.onFragmentResult(requestCode, resultCode, data);
		// Every request code, including 1, falls to default and nothing is done with the result.
		switch (requestCode) {
			default:
				break;
		}
		
	}
	
	
	
	
}
