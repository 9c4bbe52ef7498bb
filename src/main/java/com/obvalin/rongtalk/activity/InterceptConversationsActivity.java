/*
 * Shows only the conversations whose single recipient is on the block-number list, and lets the
 * user select several of them and delete them. onFragmentCreate registers the change sources. A
 * ContentObserver sends messages to `handler`, which either asks the controller to update or calls
 * a throttled MergeConversation.reload(). The controller's subject pushes full conversation lists
 * to the main handler through the shared ListRefresher. createView builds the title bar and list
 * and fills the adapter from the controller's cache. getRealList filters every list before it
 * reaches the adapter, and onFragmentDestroy undoes the registrations and drops any pending
 * refresh.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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
import com.obvalin.rongtalk.adapter.ConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.PADetailContentProvider;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class InterceptConversationsActivity extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContactsDataGlobal.ContactDataObserver,
        BlackNumberCache.BlackNumberObserver {
    /**
     * Used as the log tag and also as the key passed to ContactsDataGlobal.unRegisterObserver on
     * destroy.
     */
    private static final String TAG = InterceptConversationsActivity.class.getSimpleName();

    private ListView listView;
    /**
     * Listeners are registered in onFragmentCreate, before createView builds the adapter, so every
     * callback that touches it checks for null first.
     */
    private ConversationAdapter adapter;
    private ConversationController controller;
    /**
     * Kept so onFragmentDestroy can unsubscribe and stop list pushes after teardown.
     */
    private Subscription subscription;
    private ContentObserver observer;
    private Contact.UpdateListener contactListener;

    private TextView countView;

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        NLog.i(TAG, "onFragmentCreate");

        // Created first because the observer, the subscription and
        // MergeConversation.registerObserver all refer to it.
        controller = new ConversationController(App.getContext(), true);

        // No Handler is given, so onChange is not run on this fragment's thread; it only posts
        // messages and leaves the work to `handler`.
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                NLog.i(TAG, "onChange, uri = " + uri.toString());

                // Changes under the public-account detail URI reload all merge conversations, with
                // a throttle. Removing any queued message 2 first folds a burst of changes into
                // one reload. For example, a change 20 ms after the last reload is delayed 30 ms,
                // and a change 80 ms after it reloads at once. The first change reloads at once
                // because lastReloadTime starts at 0.
                if (uri.toString().startsWith(PADetailContentProvider.CONTENT_URI.toString())) {
                    // reload at most once every 50 ms
                    handler.removeMessages(2);

                    long deltaTime = System.currentTimeMillis() - lastReloadTime;
                    if (deltaTime > 50) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // A delta of zero or less, which can happen within the same millisecond or
                        // after a clock change, falls back to the full 50 ms wait.
                        long delay = deltaTime > 0 ? (50 - deltaTime) : 50l;
                        handler.sendEmptyMessageDelayed(2, delay);
                    }

                } else {
                    // Every other URI, in practice the notify-message provider, updates the
                    // conversations right away without throttling.
                    handler.sendEmptyMessage(1);
                }
            }
        };

        // The list work runs on the IO scheduler and results arrive on the main handler's thread,
        // so the adapter is only touched there.
        subscription = controller.getSubject().subscribeOn(Schedulers.io()) //
                .observeOn(AndroidSchedulers.handlerThread(App.mainHandler())) //
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        showList((List<MergeConversation>) o);
                    }

                    public void showList(List<MergeConversation> list) {
                        // There is one ListRefresher, so removing it before swapping its list
                        // means only the newest list is ever applied. An older list that was still
                        // pending is simply replaced.
                        App.mainHandler().removeRunnable(refreshTask);
                        refreshTask.setList(list);
                        App.mainHandler().post(refreshTask);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable o) {
                        showError(o);
                    }

                    public void showError(Throwable e) {
                        // Errors are only logged. Under Rx rules an error ends the stream, so no
                        // more lists arrive from this subscription afterwards.
                        NLog.e(TAG, e);
                    }
                });

        // A contact update patches the matching adapter rows in place; it does not filter the list
        // again.
        contactListener = new Contact.UpdateListener() {
            @Override
            public void onUpdate(Contact updated) {
                if (null != adapter) {
                    adapter.updateContact(updated);
                }
            }
        };

        Context context = App.getContext();
        MergeConversation.registerObserver(controller);
        // With notifyForDescendants set to true, changes to any URI under either provider root
        // reach the same observer.
        context.getContentResolver().registerContentObserver(NotifyMsgContentProvider.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(PADetailContentProvider.CONTENT_URI, true, observer);

        Contact.addListener(contactListener);
        // Registers this fragment so onBlackNumberChanged can filter the list again whenever the
        // block list changes.
        BlackNumberCache.registerObserver(this);

        return true;
    }

    /**
     * Volatile because `handler` writes it after each reload while onChange reads it on the
     * observer's thread.
     */
    private volatile long lastReloadTime = 0l;

    /**
     * Message 1 asks the controller to recompute its conversations, and message 2 reloads merge
     * conversations. The timestamp is taken after reload() returns, so a slow reload pushes the
     * next allowed reload later.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (controller != null) {
                        controller.updateConversations();
                    }
                    break;
                case 2:
                    MergeConversation.reload();
                    lastReloadTime = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public View createView(Context context, LayoutInflater inflater) {

        NLog.i(TAG, "createView");

        // The FrameLayout holds a vertical LinearLayout. Its 48dp title bar sits on top, and the
        // inflated list takes the remaining height through weight 1.
        FrameLayout layout = new FrameLayout(context);
        LinearLayout bgLayout = new LinearLayout(context);
        bgLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bgLayout);

        View mainLayout = inflater.inflate(R.layout.fragment_conversation, null, false);
        listView = (ListView) mainLayout.findViewById(android.R.id.list);
        View empty = mainLayout.findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
        // If the view is rebuilt, the existing adapter is kept and its data is still reset from
        // the cache below.
        if (null != adapter) {
            NLog.i(TAG, "on fragment create, adapter is not null");
        } else {
            NLog.i(TAG, "on fragment create, adapter is null");
            adapter = new ConversationAdapter(getParentActivity(), null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Multiple-choice mode keeps the checked states that showDeleteConfirm and
        // deleteConversations read.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDivider(context.getResources().getDrawable(R.drawable.conversation_contact_list_listview_divider));
        listView.setDividerHeight(1);
        // The first content comes from the controller's cache, which is not yet filtered; live
        // updates come later through refreshTask.
        adapter.setData(getRealList(controller.conversationCache()));

        LinearLayout title = new LinearLayout(getParentActivity());
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(context.getResources().getColor(R.color.activity_title_background));

        ImageView backView = new ImageView(getParentActivity());
        backView.setImageResource(R.drawable.btn_back_selector);
        backView.setScaleType(ImageView.ScaleType.CENTER);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts an 18dp margin before the back arrow and a third of that, 6dp, between the arrow
        // and the title text.
        int l = Utils.getPixByDip(18);
        params.setMargins(l, 0, l / 3, 0);
        title.addView(backView, params);

        countView = new TextView(getParentActivity());
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        countView.setTextColor(context.getResources().getColor(R.color.activity_title__text_color));
        // The title is formatted with the literal 99+; nothing in this class replaces it with the
        // real count.
        countView.setText(context.getString(R.string.rt_intercept_count, "99+"));
        countView.setGravity(Gravity.LEFT);

        // Zero width with weight 1 lets the title text fill whatever width the back arrow leaves.
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        title.addView(countView, params);

        bgLayout.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, Utils.getPixByDip(48));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        bgLayout.addView(mainLayout, params);

        fragmentView = layout;

        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Consumes every touch so it does not fall through to views behind this fragment.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i(TAG, "onFragmentDestroy");
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The teardown mirrors the registrations in onFragmentCreate. The pending refresh is
        // removed last so it cannot run against a fragment that is gone.
        ContactsDataGlobal.instance().unRegisterObserver(TAG);
        getParentActivity().getContentResolver().unregisterContentObserver(observer);
        Contact.removeListener(contactListener);
        MergeConversation.unregisterObserver(controller);
        BlackNumberCache.unregisterObserver(this);
        App.mainHandler().removeRunnable(refreshTask);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Deletion always goes through a confirmation dialog; other view ids are ignored.
        if (R.id.delete_conversations_button == id) {
            showDeleteConfirm();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemClick");
        // Header rows come first in the ListView, so positions are shifted by the header count to
        // get adapter indexes, and taps on headers do nothing.
        if (position >= listView.getHeaderViewsCount()) {
            MergeConversation conv = (MergeConversation) adapter.getItem(position - listView.getHeaderViewsCount());
            if (conv != null) {
                ConversationController.onItemClick(getParentActivity(), conv);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemLongClick");
        if (position >= listView.getHeaderViewsCount()) {
            MergeConversation conv = (MergeConversation) adapter.getItem(position
                    - this.listView.getHeaderViewsCount());
            ConversationController.onItemLongClick(getParentActivity(), conv, adapter);
        }
        // Returning true consumes the long press so it does not also count as a click.
        return true;
    }

    /**
     * Keeps a conversation only when it has exactly one recipient and that number is in
     * BlackNumberCache. For example, from a blocked single chat, a two-person group and an
     * unblocked single chat, only the first is kept. Null input gives an empty list, never null.
     */
    public static List<MergeConversation> getRealList(List<MergeConversation> list) {
        if (list != null) {
            NLog.i(TAG, "getRealList, data size = " + list.size());
        }

        List<MergeConversation> newlist = new ArrayList<MergeConversation>();
        if (list != null) {
            for (MergeConversation conv : list) {
                boolean isNoti = false;
                ContactList contactList = conv.getRecipients();
                if ((contactList != null) && (contactList.size() == 1)
                        && BlackNumberCache.isBlackNumber(contactList.get(0).getNumber())) {
                    isNoti = true;
                }

                if (isNoti) {
                    newlist.add(conv);
                }
            }
            NLog.i(TAG, "new list size " + newlist.size());
        }
        return newlist;
    }

    private void showDeleteConfirm() {
        // With nothing checked the method returns without showing a dialog. It also shows no
        // dialog once the fragment has no parent activity.
        int checkedCount = listView.getCheckedItemCount();
        if (checkedCount < 1) {
            return;
        }

        final Context context = getParentActivity();
        if (context != null) {
            ConfirmDialog dialog = new ConfirmDialog(context).create();
            dialog.setTitle(context.getString(R.string.rt_delete_confirm));
            dialog.setMessage(context.getString(R.string.rt_delete_selected_conversations_confirm));
            dialog.setPositiveButton(context.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteConversations();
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

    private void deleteConversations() {
        NLog.i(TAG, "deleteConversations");
        Context context = getParentActivity();
        if (context != null) {
            // The scan stops as soon as it has collected as many conversations as are checked.
            // With 3 of 10 rows checked, it stops at the third checked row. Each row it collects
            // is unchecked.
            final int checkedCount = listView.getCheckedItemCount();
            List<MergeConversation> checkedsList = new ArrayList<MergeConversation>();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedsList.size() >= checkedCount) {
                    break;
                }

                if (listView.isItemChecked(i)) {
                    MergeConversation conv = (MergeConversation) adapter.getItem(i);
                    if (conv != null) {
                        checkedsList.add(conv);
                        listView.setItemChecked(i, false);
                    }
                }
            }

            NLog.i(TAG, "delete checked conversations : " + checkedsList.size());

            if (checkedsList.size() >= 1) {
                // Deletion runs off the main thread because every branch uses blocking deletes or
                // provider calls.
                new AsyncTask<List<MergeConversation>, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(List<MergeConversation>... params) {
                        return deleteAll(params);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        handleResult(result);
                    }

                    protected Integer deleteAll(List<MergeConversation>... params) {
                        if (params == null || params.length < 1) {
                            return -1;
                        }

                        List<MergeConversation> list = params[0];
                        if (list == null) {
                            return -1;
                        }
                        int count = 0;
                        for (MergeConversation c : list) {
                            try {
                                // For the notification conversation, every merge conversation
                                // whose only recipient is not a normal number is deleted, not just
                                // `c`.
                                if (ConversationListActivity.isNotiConv(c)) {
                                    List<MergeConversation> items = MergeConversation.getAllMergeConversations();
                                    for (MergeConversation mc : items) {
                                        if (mc == null) {
                                            continue;
                                        }
                                        MmsConversation mmsConv = mc.getMmsConversation();
                                        if (mmsConv != null) {
                                            ContactList recipients = mmsConv.getRecipients();
                                            if (recipients.size() == 1
                                                    && !RongTalkUtils.isNormalNumber(recipients.get(0).getNumber())) {
                                                mc.blockingDelete(false);
                                            }
                                        }
                                    }
                                } else if (ConversationListActivity.isSystemNotiConv(c)) {
                                    // The system-notification conversation maps to all rows of the
                                    // notify-message table, and they are deleted with no
                                    // selection.
                                    getParentActivity().getContentResolver().delete(Urcs.NotifyMsg.CONTENT_URI,
                                            null, null);
                                } else {
                                    c.blockingDelete(false);
                                }
                            } catch (Exception e) {
                                // A failure is logged and the loop moves on. `count` still goes
                                // up, so it counts conversations attempted, not conversations
                                // deleted.
                                NLog.e(TAG, e);
                            }
                            count++;
                        }
                        return count;
                    }

                    protected void handleResult(Integer result) {
                        super.onPostExecute(result);
                    };

                }.execute(checkedsList);

                // Choices are cleared as soon as the task is started, without waiting for the
                // deletion to finish.
                listView.clearChoices();
            }
        }
    }

    private void setConversations(List<MergeConversation> list) {
        if (null != adapter) {
            // Checked states are tied to positions, so they are cleared before new data could move
            // rows under them.
            listView.clearChoices();
            adapter.setData(getRealList(list));
        }
    }

    @Override
    public void onBlackNumberChanged() {
        // Block-list membership decides what getRealList keeps, so the cached list is filtered
        // again instead of waiting for the controller.
        List<MergeConversation> list = controller.conversationCache();
        NLog.i(TAG, "onBlackNumberChanged changed");
        if (null != list) {
            setConversations(list);
        }
    }

    @Override
    public void onContactDataChange() {
        if (null != adapter) {
            // Only redraws rows; the list contents stay the same.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A single reusable runnable that holds the newest list from the subscription and applies it
     * on the main handler. It clears choices and filters the list the same way setConversations
     * does.
     */
    class ListRefresher implements Runnable {
        private List<MergeConversation> list;

        void setList(List<MergeConversation> list) {
            this.list = list;
        }

        public void run() {
            if (adapter != null) {
                listView.clearChoices();
                InterceptConversationsActivity.this.adapter.setData(getRealList(list));
            }
        }
    }

    private ListRefresher refreshTask = new ListRefresher();
}
