/*
 * A screen where the user ticks conversations in a list and deletes them after confirming.
 * onFragmentCreate subscribes to the controller's conversation stream, and every emitted list goes
 * through one shared RefreshRunnable on the main handler, which reloads the adapter. createView
 * builds the title bar, the list and the delete button in code. Clicks, long clicks and select-all
 * change the ListView's check state and then call updateTitleBarStatus, which sets the select-all
 * label, the title count and the delete button from the checked count. onFragmentDestroy undoes
 * the subscription, listeners and pending refresh set up in onFragmentCreate.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.util.Utils;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.DeleteConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements the list's click and long-click listeners, and the view click listener used only for
 * the delete button, so all selection input arrives at this class.
 */
public class DeleteConversationsActivity extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;

    private DeleteConversationAdapter adapter;
    private ConversationController conversationController;
    private Subscription subscription;
    private Contact.UpdateListener contactUpdateListener;

    private LinearLayout deleteButtonLayout;

    private TextView titleView;
    private TextView selectAllView;
    private String selectAllText;
    private String cancelSelectAllText;

    /**
     * A value of -1 means no scroll position to restore; createView calls setSelectionFromTop only
     * when this is zero or more.
     */
    private int initialPosition = -1;

    private int initialOffset = 0;

    /**
     * One instance is reused so that removeRunnable can cancel a refresh that is still pending
     * before a newer one is posted.
     */
    private RefreshRunnable refreshRunnable = new RefreshRunnable();

    public DeleteConversationsActivity() {
    }

    /**
     * Lets the screen open at the same scroll position as the list it came from, with
     * initialOffset as the pixel offset of that row from the top.
     */
    public DeleteConversationsActivity(int initialPosition, int initialOffset) {
        this.initialPosition = initialPosition;
        this.initialOffset = initialOffset;
    }

    @Override
    public boolean onFragmentCreate() {

        super.onFragmentCreate();
        NLog.i("DeleteConversationsActivity", "onFragmentCreate");

        // The subscription does its work on the io scheduler but delivers results on the thread of
        // the app's main handler, so adapter updates happen there.
        conversationController = new ConversationController(App.getContext(), true);
        subscription = conversationController.getSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
                .subscribe(new Action1<List<MergeConversation>>() {
                    @Override
                    public void call(List<MergeConversation> mergeConversations) {
                        handleConversations(mergeConversations);
                    }

                    public void handleConversations(List<MergeConversation> items) {
                        NLog.i("DeleteConversationsActivity", "in sub data items size = " + (items != null ? items.size() : 0));
                        // Cancelling the pending refresh before posting collapses a burst of
                        // emissions into one refresh that uses only the newest list.
                        App.mainHandler().removeRunnable(refreshRunnable);
                        refreshRunnable.setConversations(items);
                        App.mainHandler().post(refreshRunnable);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable e) {
                        NLog.e("DeleteConversationsActivity", e);
                    }
                });


        // Forwards each changed contact to the adapter; before createView has made the adapter,
        // updates are dropped.
        contactUpdateListener = new Contact.UpdateListener() {
            @Override
            public void onUpdate(Contact updated) {
                if (adapter != null) {
                    adapter.updateContact(updated);
                }
            }
        };
        // Both registrations are paired with removals in onFragmentDestroy; skipping either
        // removal would keep this screen reachable from static listener lists.
        MergeConversation.registerObserver(conversationController);
        Contact.addListener(contactUpdateListener);
        return true;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i("DeleteConversationsActivity", "createView");
        selectAllText = getParentActivity().getString(R.string.rt_select_all);
        cancelSelectAllText = getParentActivity().getString(R.string.rt_cancel_select_all);
        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(mainLayout);
        View rootView = inflater.inflate(R.layout.fragment_conversation, null, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        View emptyView = rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        // The adapter outlives a single view creation, so a rebuilt view reuses it and its data
        // instead of starting empty.
        if (adapter != null) {
            NLog.i("DeleteConversationsActivity", "on fragment create, adapter is not null");
        }else{
            NLog.i("DeleteConversationsActivity", "on fragment create, adapter is null");
            adapter = new DeleteConversationAdapter(getParentActivity(), listView, null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Multiple choice mode makes the ListView hold the checked state, which
        // getCheckedItemCount and isItemChecked read throughout this class.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDividerHeight(0);
        if (initialPosition >= 0) {
            listView.setSelectionFromTop(initialPosition, initialOffset);
        }
        // Fills the list from the controller's cache at once, so rows show before the stream first
        // emits.
        adapter.setData(toRealList(conversationController.conversationCache()));

        LinearLayout titleBar = new LinearLayout(getParentActivity());
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(context.getResources().getColor(R.color.activity_title_background));
        ImageView back = new ImageView(getParentActivity());
        back.setImageResource(R.drawable.btn_back_selector);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishFragment();
            }
        });
        // -2 is WRAP_CONTENT; the back arrow takes only its own size.
        LinearLayout.LayoutParams lpBack = new LinearLayout.LayoutParams(-2, -2);
        int spacing = Utils.getPixByDip(18);
        // The gap after the arrow is a third of the outer gap: if 18dp is 54 pixels, the left
        // margin is 54 and the right is 18.
        lpBack.setMargins(spacing, 0, spacing / 3, 0);
        titleBar.addView(back, lpBack);

        titleView = new TextView(getParentActivity());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        titleView.setText(context.getString(R.string.rt_delete_conversations_title));
        titleView.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2);
        lp.weight = 1;
        titleBar.addView(titleView, lp);

        selectAllView = new TextView(getParentActivity());
        selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        selectAllView.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        selectAllView.setText(selectAllText);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current label chooses the direction: while it reads select-all, every
                // unchecked row is checked; otherwise every checked row is cleared.
                // updateTitleBarStatus then sets the label again from the real checked count.
                int count = listView.getCount();
                if (selectAllText.equals(selectAllView.getText())) {
                    selectAllView.setText(cancelSelectAllText);
                    for (int i = 0; i < count; i++) {
                        if (!listView.isItemChecked(i)) {
                            listView.setItemChecked(i,true);
                        }
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        if (listView.isItemChecked(i)) {
                            listView.setItemChecked(i,false);
                        }
                    }
                }
                updateTitleBarStatus();
            }
        });
        selectAllView.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams lpSelectAll = new LinearLayout.LayoutParams(-2, -2);
        lpSelectAll.setMargins(spacing, 0, spacing, 0);
        titleBar.addView(selectAllView, lpSelectAll);

        // -1 is MATCH_PARENT, so the title bar spans the full width at a fixed 48dp height.
        mainLayout.addView(titleBar, -1, Utils.getPixByDip(48));

        View divider = new View(getParentActivity());
        divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
        // The divider is a fixed 2 pixels high, not scaled by density.
        mainLayout.addView(divider, -1, 2);

        // Zero height with weight 1 makes the list fill whatever space the title bar, divider and
        // delete button leave.
        LinearLayout.LayoutParams lpRootView = new LinearLayout.LayoutParams(-1, 0);
        lpRootView.weight = 1;
        mainLayout.addView(rootView, lpRootView);

        deleteButtonLayout = new LinearLayout(context);
        // The button starts disabled because nothing is checked yet; updateTitleBarStatus enables
        // it once the count is above zero.
        deleteButtonLayout.setEnabled(false);
        deleteButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        deleteButtonLayout.setGravity(Gravity.CENTER);
        deleteButtonLayout.setBackgroundResource(R.drawable.delete_button);
        TextView tv = new TextView(context);
        tv.setEnabled(false);
        tv.setText(R.string.rt_delete);
        tv.setTextColor(context.getResources().getColor(R.color.delete_button_text_color));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams lpTV = new LinearLayout.LayoutParams(-2, -2);
        deleteButtonLayout.addView(tv, lpTV);
        deleteButtonLayout.setId(R.id.delete_conversations_button);
        deleteButtonLayout.setOnClickListener(this);
        mainLayout.addView(deleteButtonLayout, -1, Utils.getPixByDip(48));


        fragmentView = frameLayout;
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Returning true consumes every touch that reaches the frame, so touches not taken by
        // child views stop here.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Removing the pending refresh matters because RefreshRunnable touches the list and title
        // views, which must not be updated after the screen is gone.
        super.onFragmentDestroy();
        NLog.i("DeleteConversationsActivity", "onFragmentDestroy");
        if (subscription != null) {
            subscription.unsubscribe();
        }
        Contact.removeListener(contactUpdateListener);
        MergeConversation.unregisterObserver(conversationController);
        App.mainHandler().removeRunnable(refreshRunnable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i("DeleteConversationsActivity", "onConfigurationChanged");

    }

    @Override
    public void onClick(View v) {
        // The delete button is the only view given this listener, and its id is set in createView.
        int id = v.getId();
        if (R.id.delete_conversations_button == id) {
            confirmDelete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        NLog.i("DeleteConversationsActivity","onItemClick");
        // Positions inside header views are ignored, and the adapter index is the list position
        // minus the header count: with one header, position 3 reads adapter item 2.
        if (position >= listView.getHeaderViewsCount()) {
            MergeConversation item =  (MergeConversation) adapter.getItem(position - listView.getHeaderViewsCount());
            if (item != null) {
                adapter.updateCheckStatus(position, view);
                updateTitleBarStatus();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        NLog.i("DeleteConversationsActivity","onItemLongClick");
        // A long click toggles a row just as a click does. Returning true consumes the event, so
        // no ordinary click follows it.
        if (position >= listView.getHeaderViewsCount()) {
            NLog.i("DeleteConversationsActivity","item at position " + position + " is checked " + listView.isItemChecked(position));
            adapter.updateCheckStatus(position, view);
            updateTitleBarStatus();
        }
        return true;
    }

    // Pushes the latest conversation list into the adapter on the main thread.
    class RefreshRunnable implements Runnable {

        /**
         * Holds only the latest list; each emission overwrites it before the runnable is posted
         * again.
         */
        private List<MergeConversation> conversations;

        private RefreshRunnable() {
        }

        void setConversations(List<MergeConversation> conversations) {
            this.conversations = conversations;
        }

        @Override
        public void run() {
            if (adapter != null) {
                // Clearing choices first matters because the new data may order rows differently,
                // and old checked positions would then mark other conversations.
                listView.clearChoices();
                adapter.setData(toRealList(conversations));
                updateTitleBarStatus();
            }
        }
    }

    private List<MergeConversation> toRealList(List<MergeConversation> conversations) {
        // Passes the raw list through ConversationListActivity.getRealList so this screen shows
        // the same rows as the main conversation list.
        return ConversationListActivity.getRealList(conversations);
    }

    private void confirmDelete() {
        // With nothing checked, no dialog appears.
        if (listView.getCheckedItemCount() >= 1) {
            Context context = getParentActivity();
            if (context != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(context).create();
                confirmDialog.setTitle(context.getString(R.string.rt_delete_confirm));
                confirmDialog.setMessage(context.getString(R.string.rt_delete_selected_conversations_confirm));
                confirmDialog.setPositiveButton(context.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteConversations();
                    }
                });

                confirmDialog.setNegativeButton(context.getString(R.string.rt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                confirmDialog.show();
            }
        }
    }

    private void deleteConversations() {
        NLog.i("DeleteConversationsActivity","deleteConversations");
        if (getParentActivity() != null) {
            // The scan stops once it has as many items as the ListView reports checked, so it need
            // not visit the rest. Each collected row is unchecked at once.
            int length = listView.getCheckedItemCount();
            List<MergeConversation> checkedConversationList = new ArrayList<MergeConversation>();
           for (int i = 0; i < adapter.getCount() && checkedConversationList.size() < length; i++) {
               if (listView.isItemChecked(i)) {
                    MergeConversation conversation = (MergeConversation) adapter.getItem(i);
                   if (conversation != null) {
                       checkedConversationList.add(conversation);
                       listView.setItemChecked(i, false);
                   }
                }
            }
            NLog.i("DeleteConversationsActivity","delete checked conversations : " + checkedConversationList.size());
            if (checkedConversationList.size() >= 1) {
                // The deletions run off the main thread because each blockingDelete and the
                // content provider delete block until done.
                new AsyncTask<List<MergeConversation>, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(List<MergeConversation>... lists) {
                        // Missing input gives -1. Otherwise the result counts every item
                        // processed, including those whose deletion threw.
                        if (lists == null || lists.length < 1) {
                            return -1;
                        }
                        List<MergeConversation> deletedList = lists[0];
                        if (deletedList == null) {
                             return -1;
                        }
                        int n =0;
                        for (MergeConversation conversation : deletedList) {
                            try {
                                // The notification entry stands for many threads: every merged
                                // conversation whose MMS part has exactly one recipient, and whose
                                // number RongTalkUtils.isNormalNumber rejects, is deleted.
                                if (ConversationListActivity.isNotiConv(conversation)) {
                                    List<MergeConversation> list = MergeConversation.getAllMergeConversations();
                                    for (MergeConversation conv : list) {
                                        if (conv != null) {
                                            MmsConversation mms = conv.getMmsConversation();
                                            if (mms != null) {
                                                ContactList contactList = mms.getRecipients();
                                                if (contactList.size() == 1 && !RongTalkUtils.isNormalNumber(contactList.get(0).getNumber())) {
                                                    conv.blockingDelete(false);
                                                }
                                            }
                                        }
                                    }
                                } else if (ConversationListActivity.isSystemNotiConv(conversation)) {
                                    // A null selection deletes every row behind
                                    // Urcs.NotifyMsg.CONTENT_URI, clearing all system notification
                                    // messages at once.
                                    getParentActivity().getContentResolver().delete(Urcs.NotifyMsg.CONTENT_URI, null, null);
                                }else if (ConversationListActivity.isMultiConv(conversation)) {
                                    // The multi entry stands for every conversation with more than
                                    // one recipient, or with an RCS part whose chat type is
                                    // broadcast; each of these is deleted.
                                    List<MergeConversation> list = MergeConversation.getAllMergeConversations();
                                    for (MergeConversation conv : list) {
                                        if ((conv.getRecipients().size() > 1) || (conv.hasRcs() && conv.getRConversation().getChatType().value() == ChatType.BROADCAST.value())) {
                                            conv.blockingDelete(false);
                                        }
                                    }
                                } else {
                                    conversation.blockingDelete(false);
                                }
                            } catch (Exception e) {
                                NLog.e("DeleteConversationsActivity",e);
                            }
                            n++;
                        }
                        return n;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {

                        handleResult(integer);
                    }

                    protected void handleResult(Integer n) {
                        super.onPostExecute(n);
                    }
                }.execute(checkedConversationList);

                // This runs right after the task starts, not when it ends, so the title and delete
                // button reset while deletion may still be under way.
                listView.clearChoices();
                updateTitleBarStatus();
            }

        }
    }

    /**
     * Keeps the title bar in line with the ListView's checked count; it does nothing once the
     * fragment has no parent activity.
     */
    private void updateTitleBarStatus() {
        NLog.i("DeleteConversationsActivity","updateTitleBarStatus");
        Context context = getParentActivity();
        if (context != null) {
            int count = listView.getCheckedItemCount();
            // Requiring a count above zero keeps an empty list from showing the cancel label. With
            // 5 rows all checked the label reads cancel; with 4 of 5 it reads select-all.
            if (count > 0 && count == listView.getCount()) {
                selectAllView.setText(cancelSelectAllText);
            } else {
                selectAllView.setText(selectAllText);
            }
            NLog.i("DeleteConversationsActivity","updateTitleBarStatus, checkedItemCount = " + count);
            if (count == 0) {
                titleView.setText(context.getString(R.string.rt_delete_conversations_title));
                deleteButtonLayout.setEnabled(false);
            } else {
                // The title shows the checked count through a format string, for example 3 when
                // three rows are ticked, and the delete button is enabled.
                titleView.setText(context.getString(R.string.rt_delete_select_count, count));
                deleteButtonLayout.setEnabled(true);
            }
        }
    }
}
