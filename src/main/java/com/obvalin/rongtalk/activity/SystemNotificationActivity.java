/*
 * Shows the logged-in number's system notifications in a list, with a title bar, a popup menu for
 * marking all as read or starting a batch delete, and a delete button for selected rows.
 * onFragmentCreate builds the handler and three listeners; createView and onResume depend on them,
 * so that call must come first. On resume, a provider observer, a preference listener and a
 * contact observer are registered. reloadAdapter then queries the provider on a worker thread and
 * passes the cursor to the adapter on the handler's thread. Provider changes trigger a full
 * requery, while preference and contact changes only ask the adapter to rebind rows. Select mode
 * is stored only as the list's choice mode, which the title bar, back handling and delete flow all
 * read.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.widget.ActivityPopUpMenu;
import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.util.Utils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.SystemNotificationAdapter;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.sdk.utils.Closeables;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class SystemNotificationActivity extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "SystemNotificationActivity";
    /**
     * The same value 1 is also written as a literal in handleMessage and in the preference
     * listener. Changing it here alone would split them. It only rebinds rows through
     * notifyDataSetChanged and never requeries.
     */
    private static final int MSG_RELOAD_DATA = 1;

    /**
     * Created with no Looper argument, so it runs on the thread that calls onFragmentCreate. It is
     * the delivery thread for contentObserver, is handed to the adapter, and is where
     * reloadAdapter installs each new cursor.
     */
    private Handler handler;
    private ListView listView;
    private SystemNotificationAdapter adapter;

    private ContentObserver contentObserver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    private ContactsDataGlobal.ContactDataObserver contactDataObserver;

    private TextView titleText;
    private TextView selectAllButton;
    private TextView deleteButton;

    /**
     * selectAllButton's current text is compared with this label to decide whether a tap checks
     * every row or clears them, so the button's text also works as its state.
     */
    private String selectAllLabel;
    private String cancelSelectAllLabel;

    /**
     * Built once in createView and reused for every showPopupMenu call, which gives it its items
     * each time it opens.
     */
    private ActivityPopUpMenu popupMenu;

    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        NLog.i(TAG, "onFragmentCreate");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The null check covers messages that arrive before createView has built the
                // adapter. Such messages are dropped.
                if (1 == msg.what && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Because it is bound to handler, onChange runs on the handler's thread. Each change
        // starts a new worker-thread query through reloadAdapter.
        contentObserver = new ContentObserver(handler) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                NLog.i(TAG, "onChange");
                reloadAdapter();
            }
        };
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                NLog.i(TAG, "onSharedPreferenceChanged, key = " + key);
                // Removing any pending message before sending a delayed one turns a burst of
                // preference writes into one refresh. For example, three keys written 30 ms apart
                // give a single notifyDataSetChanged about 100 ms after the last write.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 100);
            }
        };

        contactDataObserver = new ContactsDataGlobal.ContactDataObserver() {

            @Override
            public void onContactDataChange() {
                NLog.i(TAG, "ContactsDataGlobal ContactDataObserver onContactDataChange");
                // Unlike preference changes, contact changes are sent at once with no delay or
                // merging.
                handler.sendEmptyMessage(MSG_RELOAD_DATA);
            }
        };

        return true;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i(TAG, "createView");
        selectAllLabel = getParentActivity().getString(R.string.rt_select_all);
        cancelSelectAllLabel = getParentActivity().getString(R.string.rt_cancel_select_all);
        Resources res = context.getResources();

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));

        LinearLayout titleLayout = new LinearLayout(getParentActivity());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setBackgroundColor(context.getResources().getColor(R.color.activity_title_background));

        ImageView backButton = new ImageView(getParentActivity());
        backButton.setImageResource(R.drawable.btn_back_selector);
        backButton.setScaleType(ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Matches onBackPressed: in select mode, back leaves select mode instead of
                // closing the fragment.
                if (isSelectMode()) {
                    exitSelectMode();
                } else {
                    SystemNotificationActivity.this.finishFragment();
                }
            }
        });
        LinearLayout.LayoutParams backParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = Utils.getPixByDip(18);
        backParam.setMargins(margin, 0, margin / 3, 0);
        titleLayout.addView(backButton, backParam);

        titleText = new TextView(getParentActivity());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        titleText.setText(getParentActivity().getString(R.string.rt_sys_message_title));
        titleText.setGravity(Gravity.LEFT);

        LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        txtParam.weight = 1;
        titleLayout.addView(titleText, txtParam);

        selectAllButton = new TextView(getParentActivity());
        selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        selectAllButton.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        selectAllButton.setBackgroundResource(R.drawable.nav_set_black);
        selectAllButton.setText(null);
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isSelectMode()) {
                    // The footer added in createView is the last position, so subtracting the
                    // footer count leaves only notification rows. For example, a count of 6 with
                    // one footer gives rows 0 to 4.
                    int len = listView.getCount() - listView.getFooterViewsCount();
                    // Showing the select-all label means not every row is checked yet, so every
                    // row gets checked. Otherwise every row is unchecked. updateTitleBarStatus
                    // then swaps the label.
                    if (selectAllLabel.equals(selectAllButton.getText())) {
                        for (int i = 0; i < len; i++) {
                            if (!listView.isItemChecked(i)) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    } else {
                        for (int i = 0; i < len; i++) {
                            if (listView.isItemChecked(i)) {
                                listView.setItemChecked(i, false);
                            }
                        }
                    }
                    updateTitleBarStatus();
                } else {
                    // Outside select mode the same button, showing only its icon background, opens
                    // the menu instead.
                    showPopupMenu(v);
                }
            }
        });
        selectAllButton.setGravity(Gravity.RIGHT);

        LinearLayout.LayoutParams selectAllParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectAllParam.setMargins(margin, 0, margin, 0);
        titleLayout.addView(selectAllButton, selectAllParam);

        contentLayout.addView(titleLayout, LayoutParams.FILL_PARENT, Utils.getPixByDip(48));

        View divider = new View(getParentActivity());
        divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
        contentLayout.addView(divider, LayoutParams.FILL_PARENT, 2);

        listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setSelector(R.drawable.transparent);
        // The list starts out of select mode. isSelectMode reads this value, and enterSelectMode
        // switches it to multiple choice.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
        param.weight = 1;
        contentLayout.addView(listView, param);

        // The adapter is kept across view rebuilds. On first creation it has no cursor; rows
        // appear once reloadAdapter supplies one.
        if (null == adapter) {
            adapter = new SystemNotificationAdapter(getParentActivity(), (Cursor) null, false);
            adapter.setHandler(handler);
        }

        listView.setOnItemClickListener(this);

        View footer = new View(getParentActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, Utils.getPixByDip(20)));

        // The footer is added before setAdapter, an order that older ListView versions require. It
        // adds 20 dp of blank space below the last row.
        listView.addFooterView(footer);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(adapter);
        adapter.setListView(listView);

        deleteButton = new TextView(context);
        deleteButton.setEnabled(false);
        deleteButton.setText(R.string.rt_delete);
        deleteButton.setTextColor(res.getColor(R.color.delete_button_text_color));
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        deleteButton.setBackgroundResource(R.drawable.delete_button);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        contentLayout.addView(deleteButton, LayoutParams.FILL_PARENT, Utils.getPixByDip(48));

        fragmentView = new FrameLayout(context);
        ((FrameLayout) fragmentView).addView(contentLayout);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Returning true consumes touches that no child handles, so they do not pass through to
        // views behind this fragment.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        popupMenu = new ActivityPopUpMenu(getParentActivity());

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true also reports changes to URIs below CONTENT_URI, such as single-row URIs.
        getParentActivity().getContentResolver().registerContentObserver(NotifyMsgContentProvider.CONTENT_URI, true,
                contentObserver);
        Context application = App.getContext();

        // Registered on resume and removed in onPause, so preference changes only cause refreshes
        // while the fragment is in front.
        if (null != preferenceChangeListener) {
            SharedPreferences pref = application.getSharedPreferences("group_member_name_cache",
                    Context.MODE_PRIVATE);
            pref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }
        // Registered under TAG, the same key onPause uses to unregister it.
        ContactsDataGlobal.instance().registerObserver(TAG, contactDataObserver);
        // Requeries on every resume, so changes made while the fragment was paused still reach the
        // list.
        reloadAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != preferenceChangeListener) {
            SharedPreferences pref = getParentActivity().getSharedPreferences("group_member_name_cache",
                    Context.MODE_PRIVATE);
            pref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        getParentActivity().getContentResolver().unregisterContentObserver(contentObserver);

        ContactsDataGlobal.instance().unRegisterObserver(TAG);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();

        if (null != adapter) {
            // The adapter's current cursor is closed only here. Cursors it replaced earlier are
            // left to changeCursor.
            Closeables.closeCursor(adapter.getCursor());
        }
    }

    public void onClick(View v) {

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView updates the tapped row's checked state before calling this listener, so the
        // count read here already includes the tap. Outside select mode, taps do nothing.
        if (isSelectMode()) {
            updateTitleBarStatus();
            adapter.updateCheckStatus(position, view);
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    private void showPopupMenu(View anchor) {
        // Tapping the button while the menu is open closes it instead of rebuilding it.
        if (null != popupMenu && popupMenu.isShowing()) {
            popupMenu.dismiss();
        } else {
            Context context = getParentActivity();
            List<ActivityPopUpMenu.Item> datas = new ArrayList<ActivityPopUpMenu.Item>(2);
            datas.add(new ActivityPopUpMenu.Item(0, context.getString(R.string.rt_read_all_notification)));
            datas.add(new ActivityPopUpMenu.Item(1, context.getString(R.string.rt_batch_delete)));
            popupMenu.setItems(datas, new com.android.common.widget.ActivityPopUpMenu.OnMenuItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int position, long paramLong) {
                    // The positions match the order the two items were added: 0 marks all as seen,
                    // 1 starts batch delete.
                    switch (position) {
                    case 0:
                        // Marking all as seen runs on the app's async handler, not the UI thread.
                        // The list learns of the change through contentObserver.
                        App.asyncHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Urcs.NotifyMsg.markAllAsSeen(App.getAppContext());
                            }
                        });
                        break;

                    case 1:
                        enterSelectMode();
                        break;

                    default:
                        break;

                    }

                }
            });
            int xoff = popupMenu.getXOff(anchor);
            int yoff = AndroidUtilities.dp(14);
            popupMenu.showAsDropDown(anchor, xoff, yoff);
        }
    }

    /**
     * Reads the logged-in number's notifications, newest first, on a worker thread; the adapter
     * takes the cursor on the handler's thread.
     */
    private void reloadAdapter() {
        Thread reloadThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Rows are limited to OWNER equal to the logged-in number in international form,
                // newest first. This is the same filter deleteSelected uses when removing
                // everything.
                final Cursor cursor = getParentActivity().getContentResolver().query(
                        NotifyMsgContentProvider.CONTENT_URI, SystemNotificationAdapter.NOTIFICATION_PROJECTION,
                        "OWNER=?", new String[] {NgccTextUtils.getInternationalNumber(LoginState.getNumber())},
                        "date DESC");
                // The cursor is built off the main thread, but the adapter and list are only
                // touched on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == adapter) {
                            adapter = new SystemNotificationAdapter(getParentActivity(), cursor, false);
                            adapter.setHandler(handler);
                            listView.setAdapter(adapter);
                        } else {
                            // The new cursor replaces the old one, whose handling is left to the
                            // adapter's changeCursor.
                            adapter.changeCursor(cursor);
                        }
                    }
                });
            }
        };

        reloadThread.start();
    }

    private void updateTitleBarStatus() {
        NLog.i(TAG, "updateTitleBarStatus");
        Context context = getParentActivity();
        if (null != context) {
            int checkedCount = listView.getCheckedItemCount();

            // The count > 0 check keeps an empty list from showing the cancel label. With no rows
            // and no checks, 0 would otherwise equal 0. For example, 5 rows with 5 checked shows
            // cancel, and 5 rows with 4 checked shows select all.
            if (checkedCount > 0 && checkedCount == listView.getCount() - listView.getFooterViewsCount()) {
                selectAllButton.setText(cancelSelectAllLabel);
            } else {
                selectAllButton.setText(selectAllLabel);
            }

            NLog.i(TAG, "updateTitleBarStatus, checkedItemCount = " + checkedCount);

            // The delete button is only enabled while at least one row is checked. confirmDelete
            // checks the count again.
            if (checkedCount == 0) {
                titleText.setText(context.getString(R.string.rt_delete_conversations_title));
                deleteButton.setEnabled(false);
            } else {
                titleText.setText(context.getString(R.string.rt_delete_select_count, checkedCount));
                deleteButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false means the back press was handled here. Only when neither select mode nor
        // the menu is active does true let the default back handling close the fragment.
        if (isSelectMode()) {
            exitSelectMode();
            return false;
        }
        if (null != popupMenu && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return false;
        }
        return true;
    }

    public boolean isSelectMode() {
        // Returns false before createView has built the list.
        return null != listView && listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    private void enterSelectMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Clears checks left from an earlier session so the new one starts with nothing checked.
        listView.clearChoices();

        titleText.setText(getParentActivity().getString(R.string.rt_delete_sys_msg_title));

        // Removing the icon background lets the text label take its place while selecting.
        selectAllButton.setBackgroundResource(0);
        selectAllButton.setText(selectAllLabel);

        deleteButton.setVisibility(View.VISIBLE);
        updateTitleBarStatus();
    }

    private void exitSelectMode() {
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.clearChoices();

        titleText.setText(getParentActivity().getString(R.string.rt_sys_message_title));
        // Clearing the text and restoring the icon puts the button back to menu mode, which its
        // click handler relies on.
        selectAllButton.setText(null);
        selectAllButton.setBackgroundResource(R.drawable.nav_set_black);

        deleteButton.setVisibility(View.GONE);
    }

    private void confirmDelete() {
        if (null != listView && null != adapter) {
            int count = listView.getCheckedItemCount();
            // With nothing checked, no dialog is shown.
            if (count < 1) {
                return;
            }
            Context context = getParentActivity();
            if (null != context) {
                ConfirmDialog dialog = new ConfirmDialog(context).create();
                dialog.setTitle(context.getString(R.string.rt_delete_confirm));
                dialog.setMessage(context.getString(R.string.rt_delete_selected_conversations_confirm));
                dialog.setPositiveButton(context.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes. The negative button just lets the
                        // dialog close.
                        deleteSelected();
                    }
                });
                dialog.setNegativeButton(context.getString(R.string.rt_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            }
        }
    }

    private void deleteSelected() {
        // Rows only, footer excluded, as in the select-all handler.
        int len = listView.getCount() - listView.getFooterViewsCount();
        if (len < 1) {
            return;
        }
        // When every notification row is checked, the logged-in number's notifications are removed
        // with one provider delete instead of one delete per id. For example, 5 rows with 5
        // checked takes this path.
        if (len <= listView.getCheckedItemCount()) {
            // The provider delete runs on the async handler, and select mode ends at once without
            // waiting for it to finish.
            App.asyncHandler().post(new Runnable() {

                @Override
                public void run() {
                    // 全部选中时从数据库中删除当前号码的所有通知
                    App.getContext().getContentResolver()
                            .delete(Urcs.NotifyMsg.CONTENT_URI, "OWNER=?",
                                    new String[] {NgccTextUtils.getInternationalNumber(LoginState.getNumber())});
                }
            });
            exitSelectMode();
            return;
        }

        // Collects the adapter's row ids for each checked position below len. This builds a fixed
        // id list before any row changes.
        final ArrayList<Long> selectedIds = new ArrayList<Long>();

        for (int i = 0; i < len; i++) {
            if (listView.isItemChecked(i)) {
                selectedIds.add(adapter.getItemId(i));
            }
        }

        // Checks are cleared and the title updated while select mode stays on, so the user can
        // keep selecting after a partial delete.
        listView.clearChoices();

        updateTitleBarStatus();
        NLog.i(TAG, "delete checked ids : " + selectedIds.size());
        // Skips starting a thread when no checked row was found.
        if (selectedIds.size() < 1) {
            return;
        }

        // Each selected id is deleted with its own provider call on a new thread. For example, 5
        // rows with 2 checked makes two delete calls.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (long id : selectedIds) {
                    Urcs.NotifyMsg.delete(App.getAppContext(), id);
                }
            }
        }).start();
    }

}
