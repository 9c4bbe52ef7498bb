/*
 * Lists the user's groups and opens a group chat on tap. GroupController is both the
 * ContentObserver for the group and member providers and the source of group lists pushed to an
 * Action1 subscriber that feeds GroupListAdapter. onResume registers observers, subscribes and
 * reloads, and onPause undoes all three. A preference listener reacts to "online_state" by
 * clearing the list when offline or resubscribing when online. createView also requests the server
 * group list when online.
 */
package com.obvalin.rongtalk.activites;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.controller.GroupController;
import com.obvalin.rongtalk.controller.GroupController.Group;
import com.obvalin.rongtalk.ui.adapters.GroupListAdapter;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

import rx.functions.Action1;

public class GroupListActivity extends BaseFragment {
	private ListView listView;
	private GroupListAdapter adapter;
	private Action1<List<Group>> subscriber;
	private GroupController controller;

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		fragmentView = new LinearLayout(context);
		fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((LinearLayout) fragmentView).setOrientation(LinearLayout.VERTICAL);
		View contentView = inflater.inflate(R.layout.my_group_layout, null);
		((LinearLayout) fragmentView).addView(contentView);
		// The cast holds because addView into a LinearLayout gave the parentless inflated view
		// default LinearLayout params; these are widened to fill the root.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) contentView.getLayoutParams();
		param.width = ViewGroup.LayoutParams.MATCH_PARENT;
		param.height = ViewGroup.LayoutParams.MATCH_PARENT;
		contentView.setLayoutParams(param);
		// Consuming every touch stops it reaching views beneath this fragment.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		contentView.findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishFragment();
			}
		});
		listView = (ListView) contentView.findViewById(android.R.id.list);
		// An existing adapter is kept if createView runs again, so its data survives view
		// recreation.
		if( adapter == null) {
			adapter = new GroupListAdapter(context);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NLog.i("GroupListActivity", "onItemClick");
				// A null item is ignored; otherwise the group's uri opens a group chat.
				Group group = (Group) listView.getItemAtPosition(position);
				if(group != null){
					String uri = group.getUri();
					MessageActivity.showMessageActivity(getParentActivity(), uri, ChatType.GROUP);
				}
			}
		});

		NLog.i("GroupListActivity", " main thread id "+Thread.currentThread().getId());
		// onResume and onPause use this controller and subscriber, so they depend on createView
		// having run first.
		controller = new GroupController(getParentActivity());
		subscriber = new Action1<List<Group>>() {
			@Override
			public void call(List<Group> groups) {
				updateGroups(groups);
			}
			public void updateGroups(List<Group> groups) {
				NLog.i("GroupListActivity", "GroupController subscribe call threadId : "+Thread.currentThread().getId());
				NLog.i("GroupListActivity", "GroupController subscribe call size : "+groups.size());
				if(adapter != null) {
					// Pushed lists are dropped while not logged in, so a late update cannot
					// repopulate the list.
					if(LoginState.getOnlineState() != LoginState.NO_LOGIN) {
						adapter.updateData(groups);
					}
				}
			}
		};
		if(LoginState.getOnlineState() == LoginState.ON_LINE) {
			try {
				// Only attempted when online; any failure is only logged.
				GroupManager.subList(LoginState.getNumber(), null, null);
			} catch (Exception e) {
				NLog.e("GroupListActivity", e);
			}
		}
		return fragmentView;
	}

	@Override
	public boolean onFragmentCreate() {
		return super.onFragmentCreate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same controller observes both providers, including descendant URIs; the single
		// unregister call in onPause removes it from both.
		ContentResolver resolver = getParentActivity().getContentResolver();
		resolver.registerContentObserver(
				GroupsContentProvider.CONTENT_URI, true,
				controller);
		resolver.registerContentObserver(
				GroupMemberContentProvider.CONTENT_URI, true,
				controller);
		if(controller != null) {
			// Subscribing before updateData lets the first load reach the adapter.
			controller.subscribe(subscriber);
			controller.updateData();
		}
		SharedPreferencesUtil.registerChangeListener(getParentActivity(), preferenceListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	    getParentActivity().getContentResolver().unregisterContentObserver(controller);
		if(controller != null) {
			controller.unsubscribe();
		}
		SharedPreferencesUtil.unregisterChangeListener(getParentActivity(), preferenceListener);
	}

	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
	}

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the "online_state" key matters: leaving ON_LINE shows an empty list, and
			// returning resubscribes and reloads.
			if(!TextUtils.isEmpty(key)) {
				if ("online_state".equals(key)) {
					NLog.w("GroupListActivity", "on register state change : "+LoginState.getOnlineState());
					if(LoginState.getOnlineState() != LoginState.ON_LINE) {
						ArrayList<Group> groups = new ArrayList<>();
						adapter.updateData(groups);
					} else {
						if(controller != null) {
							controller.subscribe(subscriber);
							controller.updateData();
						}
					}
				}
			}
		}
	};

	@Override
	public boolean needAddActionBar() {
		return false;
	}
}
