/*
 * Shows a list of single-recipient message conversations taken from the controller's stream, with
 * a header bar that switches between a normal mode and a multi-select delete mode.
 * onFragmentCreate subscribes to the controller's subject, so each emitted list is filtered on the
 * main handler thread and passed to the adapter that createView builds along with the header, list
 * and delete button. onResume registers the controller and this fragment with the conversation,
 * contact and blacklist sources and asks for a refresh, and onPause removes them again. The
 * subscription itself lasts until onFragmentDestroy. Select mode has no separate flag: it is the
 * list's choice mode, and the header's right-hand view opens a menu outside it and selects or
 * clears all rows inside it.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.widget.ActivityPopUpMenu;
import com.android.common.widget.ActivityPopUpMenu.Item;
import com.android.common.widget.ActivityPopUpMenu.OnMenuItemClickListener;
import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.data.Contact;
import com.android.mms.data.MergeConversation;
import com.android.mms.transaction.NotificationHelper;
import com.android.mms.util.Utils;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.ConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.BlackNumberCache;

import java.util.ArrayList;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NotificationListActivity extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BlackNumberCache.BlackNumberObserver {

    private ListView listView;
    private View emptyView;
    private ConversationAdapter adapter;
    private ConversationController controller;
    private Subscription subscription;
    /**
     * Holds the latest filtered list, so markAllAsRead works on exactly the rows the adapter
     * shows; it starts empty rather than null so it can be iterated before any data arrives.
     */
    private List<MergeConversation> conversations = new ArrayList<MergeConversation>(0);
    private Contact.UpdateListener contactListener;
    private TextView titleView;
    private TextView selectAllView;
    private TextView deleteButton;
    /**
     * The select-all click handler compares the view's current text with this string to choose
     * between checking and unchecking every row, so the two labels must differ.
     */
    private String selectAllText;
    private String cancelSelectAllText;
    private ActivityPopUpMenu popUpMenu;

    /**
     * Runs before createView, so the adapter is still null here; lists emitted before the view
     * exists are dropped by handleConversations, and the onResume refresh supplies the data once
     * the adapter exists.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        NLog.i("NotificationListActivity", "onFragmentCreate");
        controller = new ConversationController(App.getContext());
        // Work is subscribed on the io scheduler but results are delivered on the main handler, so
        // filtering and adapter updates run on the thread that owns the views.
        subscription = controller.getSubject().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.handlerThread(App.mainHandler())).
                subscribe(new Action1<List<MergeConversation>>() {
                    @Override
                    public void call(List<MergeConversation> data) {
                        handleConversations(data);
                    }

                    public void handleConversations(List<MergeConversation> dataItems) {
                        NLog.i("NotificationListActivity", "in sub data items size = " + (dataItems != null ? dataItems.size() : 0));
                        if (adapter != null) {
                            conversations = filterConversations(dataItems);
                            adapter.setData(conversations);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable e) {
                        NLog.e("NotificationListActivity", e);
                    }
                });

        // Contact changes only redraw the affected rows in the adapter; the listener is added in
        // onResume and removed in onPause.
        contactListener = new Contact.UpdateListener() {

            @Override
            public void onUpdate(Contact contact) {
                if (adapter != null) {
                    adapter.updateContact(contact);
                }
            }
        };
        return true;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i("NotificationListActivity", "createView");
        FrameLayout rootView = new FrameLayout(context);
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(contentView);
        View root = inflater.inflate(R.layout.fragment_conversation, null, false);

        listView = (ListView) root.findViewById(android.R.id.list);
        emptyView = root.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        // The adapter outlives view recreation, so an existing one is reused with the new ListView
        // and keeps its data.
        if (adapter != null) {
            NLog.i("NotificationListActivity", "on fragment create, adapter is not null");
        } else {
            NLog.i("NotificationListActivity", "on fragment create, adapter is null");
            adapter = new ConversationAdapter(getParentActivity(), null);
        }
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDividerHeight(0);

        // Both labels are loaded before the header is built, because the select-all click handler
        // and updateTitleBarStatus compare and swap them.
        selectAllText = getParentActivity().getString(R.string.rt_select_all);
        cancelSelectAllText = getParentActivity().getString(R.string.rt_cancel_select_all);

        LinearLayout headLayout = new LinearLayout(getParentActivity());
        headLayout.setOrientation(LinearLayout.HORIZONTAL);
        headLayout.setGravity(Gravity.CENTER_VERTICAL);
        headLayout.setBackgroundColor(context.getResources().getColor(R.color.activity_title_background));

        ImageView backButton = new ImageView(getParentActivity());
        backButton.setImageResource(R.drawable.icon_bar_button_return);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        // Back leaves select mode first; a press outside select mode closes the fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectMode()) {
                    exitSelectMode();
                } else {
                    finishFragment();
                }
            }
        });
        LinearLayout.LayoutParams backlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backlp.width = AndroidUtilities.dp(50);
        backlp.height = AndroidUtilities.dp(56);
        int margin = AndroidUtilities.dp(6);
        backlp.setMargins(margin, 0, margin, 0);
        headLayout.addView(backButton, backlp);

        titleView = new TextView(getParentActivity());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        titleView.setText(getParentActivity().getString(R.string.rt_noti_message_title));
        titleView.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams titlelp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        titlelp.weight = 1;
        headLayout.addView(titleView, titlelp);

        selectAllView = new TextView(getParentActivity());
        selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        selectAllView.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        selectAllView.setBackgroundResource(R.drawable.nav_set_black);
        selectAllView.setText(null);
        // In select mode the view's text acts as its state: if it shows the select-all label,
        // every unchecked row is checked, otherwise every checked row is cleared. For example,
        // with 3 of 3 rows checked, updateTitleBarStatus shows the cancel label, so the next click
        // clears all 3. Outside select mode the same view opens the pop-up menu.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectMode()) {
                    int size = listView.getCount();
                    if (selectAllText.equals(selectAllView.getText())) {
                        for (int index = 0; index < size; ++index) {
                            if (!listView.isItemChecked(index)) {
                                listView.setItemChecked(index, true);
                            }
                        }
                    } else {
                        for (int index = 0; index < size; ++index) {
                            if (listView.isItemChecked(index)) {
                                listView.setItemChecked(index, false);
                            }
                        }
                    }
                    updateTitleBarStatus();
                } else {
                    showPopUpMenu(v);
                }
            }
        });

        selectAllView.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams selectAllLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectAllLp.setMargins(margin, 0, margin, 0);
        headLayout.addView(selectAllView, selectAllLp);
        contentView.addView(headLayout, LayoutParams.MATCH_PARENT, AndroidUtilities.dp(56));

        LinearLayout.LayoutParams mainContentLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        mainContentLp.weight = 1;
        contentView.addView(root, mainContentLp);

        deleteButton = new TextView(context);
        deleteButton.setEnabled(false);
        deleteButton.setText(R.string.rt_delete);
        deleteButton.setTextColor(context.getResources().getColor(R.color.delete_button_text_color));
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        deleteButton.setBackgroundResource(R.drawable.delete_button);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
        contentView.addView(deleteButton, LayoutParams.MATCH_PARENT, Utils.getPixByDip(47));
        deleteButton.setVisibility(View.GONE);

        fragmentView = rootView;
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Returning true consumes every touch that reaches the root, so those events are not
        // passed back up to parent views.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });

        popUpMenu = new ActivityPopUpMenu(getParentActivity());
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.i("NotificationListActivity", "onResume");
        // Each registration here is paired with a removal in onPause; the refresh is skipped until
        // createView has built the adapter.
        MergeConversation.registerObserver(controller);
        Contact.addListener(contactListener);
        if (adapter != null) {
            controller.updateConversations();
        }
        BlackNumberCache.registerObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NLog.i("NotificationListActivity", "onResume");
        MergeConversation.unregisterObserver(controller);
        Contact.removeListener(contactListener);
        BlackNumberCache.unregisterObserver(this);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i("NotificationListActivity", "onFragmentDestroy");
        // Ends the subject subscription only when the fragment is destroyed, so lists emitted
        // while paused still reach the adapter.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i("NotificationListActivity", "onConfigurationChanged");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i("NotificationListActivity", "onItemClick");
        if (position < listView.getHeaderViewsCount()) {
            return;
        }
        position -= listView.getHeaderViewsCount();
        if (isSelectMode()) {
            updateTitleBarStatus();
            adapter.updateCheckStatus(position, view);
        } else {
            // Outside select mode a tap opens the conversation through the controller, skipping
            // positions where the adapter returns no item.
            MergeConversation mergeConv = (MergeConversation) adapter.getItem(position);
            if (mergeConv != null) {
                ConversationController.onItemClick(getParentActivity(), mergeConv);
            }
        }
        return;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i("NotificationListActivity", "onItemLongClick");
        if (position < listView.getHeaderViewsCount()) {
            return true;
        }
        position -= listView.getHeaderViewsCount();
        if (isSelectMode()) {
            updateTitleBarStatus();
            adapter.updateCheckStatus(position, view);
        } else {
            MergeConversation mergeConv = (MergeConversation) adapter.getItem(position);
            ConversationController.onItemLongClick(getParentActivity(), mergeConv, adapter);
        }
        return true;
    }

    /**
     * Keeps a conversation only if getRConversation is null, it has an MMS conversation and at
     * most one recipient, and the number from ConversationController is non-empty, not in
     * BlackNumberCache and rejected by RongTalkUtils.isNormalNumber. A null input gives an empty
     * list, never null.
     */
    private List<MergeConversation> filterConversations(List<MergeConversation> org) {
        if (org != null) {
            NLog.i("NotificationListActivity", "filter, data size = " + org.size());
        }
        ArrayList<MergeConversation> newList = new ArrayList<MergeConversation>();
        String number = null;
        if (org != null) {
            for (MergeConversation v : org) {
                if (v.getRConversation() == null && v.getMmsConversation() != null
                        && v.getRecipients() != null && v.getRecipients().size() <= 1) {
                    number = ConversationController.getNumber(v);
                    if (!TextUtils.isEmpty(number)
                            && !BlackNumberCache.isBlackNumber(number)
                            && !RongTalkUtils.isNormalNumber(number)) {
                        newList.add(v);
                    }
                }
            }
            NLog.i("NotificationListActivity", "new list size " + newList.size());
        }
        return newList;
    }

    /**
     * Runs the blocking mark-as-read call for each row in conversations on a new thread, so the
     * main thread is not held, and updates the new-message indicator through NotificationHelper
     * only after all of them finish.
     */
    private void markAllAsRead() {

        new Thread() {
            @Override
            public void run() {
                for (MergeConversation conv : conversations) {
                    conv.blockingMarkAsRead();
                }
                NotificationHelper.sendNewRcsMessageIndicator(App.getContext(), -1, false);
            }
        }.start();
    }

    /**
     * Does nothing unless at least one row is checked; the positive button runs
     * deleteCheckedConversations and the negative button does nothing further.
     */
    private void showDeleteConfirmDialog() {
        if (listView == null || adapter == null || listView.getCheckedItemCount() < 1) {
            return;
        }

        Context c = getParentActivity();
        if (c != null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(c).create();
            confirmDialog.setTitle(c.getString(R.string.rt_delete_confirm));
            confirmDialog.setMessage(c.getString(R.string.rt_delete_selected_conversations_confirm));
            confirmDialog.setPositiveButton(c.getString(R.string.rt_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCheckedConversations();
                        }
                    });
            confirmDialog.setNegativeButton(c.getString(R.string.rt_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            confirmDialog.show();
        }
    }

    private void deleteCheckedConversations() {
        int totalSize = listView.getCount();
        int checkedSize = listView.getCheckedItemCount();
        if (totalSize < 1 || checkedSize < 1) {
            return;
        }
        // Checked rows are collected before clearChoices resets the state the loop reads. Loop
        // indices are list positions, so the loop starts after the headers and shifts each index
        // to an adapter index.
        final ArrayList<MergeConversation> checked = new ArrayList<MergeConversation>();
        int headerViewsCount = listView.getHeaderViewsCount();
        for (int i = headerViewsCount; i < totalSize; ++i) {
            if (listView.isItemChecked(i)) {
                checked.add((MergeConversation) adapter.getItem(i - listView.getHeaderViewsCount()));
            }
        }
        listView.clearChoices();
        updateTitleBarStatus();
        NLog.i("NotificationListActivity", "delete checked ids : " + checked.size());
        if (checked.size() < 1) {
            return;
        }
        // Deletes on a background thread because each call blocks; the adapter itself is not
        // changed here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MergeConversation conv : checked) {
                    conv.blockingDelete(false);
                }
            }
        }).start();
        // Leaves select mode only when every row was checked; with 4 of 4 it exits, while with 2
        // of 4 it stays in select mode with all choices cleared.
        if (totalSize <= checkedSize) {
            exitSelectMode();
        }
    }

    @Override
    public void onBlackNumberChanged() {
        if (adapter != null) {
            controller.updateConversations();
        }
    }

    /**
     * Acts as a toggle: a click while the menu is showing only dismisses it. Menu positions 0 and
     * 1 map to marking all rows as read and entering select mode.
     */
    private void showPopUpMenu(View anchor) {
        if (popUpMenu != null && popUpMenu.isShowing()) {
            popUpMenu.dismiss();
            return;
        }
        final Context context = getParentActivity();
        List<Item> items = new ArrayList<ActivityPopUpMenu.Item>(2);
        items.add(new Item(0, context.getResources().getString(R.string.rt_read_all_notification)));
        items.add(new Item(1, context.getResources().getString(R.string.rt_batch_delete)));
        popUpMenu.setItems(items, new OnMenuItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        markAllAsRead();
                        break;
                    case 1:
                        enterSelectMode();
                        break;
                }
            }
        });
        int xoff = popUpMenu.getXOff(anchor);
        int yoff = AndroidUtilities.dp(14);
        popUpMenu.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * The right-hand label switches to the cancel text only when at least one row exists and every
     * row is checked, so an empty list keeps the select-all text. The delete button is enabled
     * only while the checked count is above zero; for example, 2 of 5 checked shows the count 2 in
     * the title with the select-all label.
     */
    private void updateTitleBarStatus() {
        NLog.i("NotificationListActivity", "updateTitleBarStatus");
        Context context = getParentActivity();
        if (context == null) {
            return;
        }
        int checkedCount = listView.getCheckedItemCount();
        if (checkedCount > 0 && checkedCount == listView.getCount()) {
            selectAllView.setText(cancelSelectAllText);
        } else {
            selectAllView.setText(selectAllText);
        }

        if (checkedCount == 0) {
            titleView.setText(context.getString(R.string.rt_delete_conversations_title));
            deleteButton.setEnabled(false);
        } else {
            titleView.setText(context.getString(R.string.rt_delete_select_count, checkedCount));
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Returns false when it used the press to leave select mode or close the menu, checked in that
     * order, and true only when neither was active.
     */
    @Override
    public boolean onBackPressed() {
        if (isSelectMode()) {
            exitSelectMode();
            return false;
        }

        if (popUpMenu != null && popUpMenu.isShowing()) {
            popUpMenu.dismiss();
            return false;
        }
        return true;
    }

    /**
     * Reads select mode from the list's choice mode, which only enterSelectMode and exitSelectMode
     * change; it is false before createView has built the list.
     */
    public boolean isSelectMode() {
        return listView != null && listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    /**
     * Clears stale choices, removes the menu icon background and shows the delete button, then
     * refreshes the header for the empty selection.
     */
    private void enterSelectMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.clearChoices();
        titleView.setText(getParentActivity().getString(R.string.rt_delete_noti_msg_title));
        selectAllView.setBackgroundResource(0);
        selectAllView.setText(selectAllText);
        deleteButton.setVisibility(View.VISIBLE);
        updateTitleBarStatus();
    }

    /**
     * Switching the choice mode back to none makes isSelectMode false, so the right-hand view
     * opens the menu again and back closes the fragment.
     */
    private void exitSelectMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.clearChoices();
        titleView.setText(getParentActivity().getString(R.string.rt_noti_message_title));
        selectAllView.setText(null);
        selectAllView.setBackgroundResource(R.drawable.nav_set_black);
        deleteButton.setVisibility(View.GONE);
    }
}
