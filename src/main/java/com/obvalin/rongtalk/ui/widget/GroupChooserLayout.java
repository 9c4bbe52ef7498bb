/*
 * A chooser driven by its host's lifecycle: the host calls onCreate once after inflation, then
 * pairs onResume and onPause with its own. onResume registers the GroupController as a content
 * observer on both providers, subscribes the adapter to its group lists and asks for a first load.
 * onPause undoes the observer and the subscription. A tapped row becomes a ChooseResult whose only
 * number is the group's uri.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvalin.rongtalk.controller.GroupController;
import com.obvalin.rongtalk.ui.adapters.GroupListAdapter;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;

import java.util.List;

import rx.functions.Action1;

/**
 * Picks one of the user's groups ("existing group" in the phone chooser). Its listener gets a
 * ChooseResult holding the group's uri, or onCanceled from the back button.
 */
public class GroupChooserLayout extends LinearLayout implements AdapterView.OnItemClickListener {
    private GroupController controller;
    private GroupListAdapter adapter;
    private PhoneChooserLayout.ChooserViewListener chooserViewListener;

    public GroupChooserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChooseViewListener(PhoneChooserLayout.ChooserViewListener listener) {
        chooserViewListener = listener;
    }

    /**
     * Binds the inflated children; call it once before onResume.
     */
    public void onCreate() {
        // The layout must contain this id. If it does not, listView is null and the next calls
        // throw.
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new GroupListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.actionbar_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chooserViewListener != null) {
                    chooserViewListener.onCanceled();
                }
            }
        });
        // The controller is created here, so onResume and onPause throw if onCreate was never
        // called.
        controller = new GroupController(getContext());
    }

    public void onResume() {
        // Passing true also counts descendant uris, so a change to any group or member row
        // notifies the controller.
        getContext().getContentResolver().registerContentObserver(GroupsContentProvider.CONTENT_URI, true, controller);
        getContext().getContentResolver().registerContentObserver(GroupMemberContentProvider.CONTENT_URI, true,
                controller);
        controller.subscribe(new Action1<List<GroupController.Group>>() {
            @Override
            public void call(List<GroupController.Group> groups) {
                adapter.updateData(groups);
            }
        });
        // Loads the list at once instead of waiting for a change notice.
        controller.updateData();
    }

    public void onPause() {
        // Both registrations use the same controller object, so this one call removes the observer
        // from both uris.
        getContext().getContentResolver().unregisterContentObserver(controller);
        controller.unsubscribe();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupController.Group group = (GroupController.Group) parent.getItemAtPosition(position);
        // A null row or a missing listener makes the tap do nothing.
        if (group != null && chooserViewListener != null) {
            ChooseResult result = new ChooseResult();
            result.addNumber(group.getUri());
            // 0 marks the right-hand confirm button in ChooseResult's selectNum codes.
            result.setSelectNum(0);
            chooserViewListener.onCompleted(result);
        }
    }
}
