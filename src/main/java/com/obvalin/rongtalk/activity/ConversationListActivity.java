/*
 * Shows a list of merged conversations (RCS and MMS parts) as a paged fragment, with a header
 * banner that either asks to become the default SMS app or reports login state. A
 * ConversationController publishes conversation lists through an Rx subject. The subscription
 * delivers them on the main handler to showConversations, which folds and filters them with
 * getRealList before handing them to the adapter. Content observers, a shared-preferences
 * listener, and contact and blacklist observers feed changes back, mostly through messageHandler,
 * which either asks the controller to update or reloads MergeConversation with throttling.
 * Listeners are registered in onFragmentCreate and released in onFragmentDestroy, and createView
 * needs the controller created in onFragmentCreate.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.LaunchActivity;
import com.obvalin.rongtalk.adapter.ConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.fragments.PageFragment;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.PADetailContentProvider;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.RcsConversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The fragment is its own click, long-click, contact-data and blacklist listener, so the instance
 * itself is what gets registered with and removed from those observers.
 */
public class ConversationListActivity extends PageFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ContactsDataGlobal.ContactDataObserver,
        BlackNumberCache.BlackNumberObserver {

    /**
     * These negative ids mark synthetic rows: getRealList builds rows with the first and third,
     * and the click handlers and isXxxConv helpers compare getRThreadId against all three to route
     * such rows to their own sub-lists.
     */
    public static final long MESSAGE_NOTIFICATION_CONVERSATION_ID = -100;  // 运营商短信
    public static final long SYSTEM_NOTIFICATION_CONVERSATION_ID = -200;  // 系统通知
    public static final long MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID = -300;  // 多收件人的短信

    /**
     * what codes for messageHandler: 1 asks the controller to update conversations; 2 reloads
     * MergeConversation and stamps lastReloadTime.
     */
    private static final int MESSAGE_UPDATE_CONVERSATION_DELAY = 1;
    private static final int MESSAGE_RELOAD_MULTI_RECIPIENTS_CONVERSATION = 2;
    /**
     * Minimum gap in milliseconds between two MergeConversation reloads triggered by provider
     * changes.
     */
    private static final long MESSAGE_RELOAD_DELAY = 50;
    /**
     * Debounce in milliseconds after a group-member-name preference change before an update is
     * requested.
     */
    private static final long UPDATE_DELAY = 100;

    private ConversationController conversationController;

    private RelativeLayout defaultSmsView; // 默认短信应用的View
    private RelativeLayout noLoginView; //未登录的View
    private TextView noLoginText; //未登录的Text
    private RelativeLayout beingLoginView; //正在登录的View
    private FrameLayout headerView;
    private TextView emptyView;

    private ConversationAdapter adapter;
    private Subscription subscription;
    private ContentObserver contentObserver;
    private Contact.UpdateListener contactListener;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Time of the last reload in ms. It is written on messageHandler's thread and read in the
     * content observer, which is built with a null Handler and so may be called on another thread;
     * hence volatile.
     */
    private volatile long lastReloadTime = 0;

    private boolean beingLogin = false; // 是否正在登录
    /**
     * Passed with beingLogin to updateViewState in onResume; it also picks the not-logged-in
     * banner text and is handed to LoginFailedActivity on click.
     */
    private boolean networkException = false;
    public ConversationListActivity(int headerHeight) {
        super(headerHeight);
        NLog.i("ConversationListActivity", "ConversationListActivity() headerHeight:" + headerHeight);
    }


    /**
     * Creates the controller and connects every change source to the list. Each registration here
     * has a matching release in onFragmentDestroy.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        NLog.i("ConversationListActivity", "onFragmentCreate");

        //注册数据变化观察者
        conversationController = new ConversationController(App.getContext(), true);

        // A change under the PA detail URI schedules a throttled MergeConversation reload. Any
        // other URI (the notify-message provider) asks at once for a controller update.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                NLog.i("ConversationListActivity", "onChange, uri = " + uri.toString());
                if (uri.toString().startsWith(PADetailContentProvider.CONTENT_URI.toString())){
                    // Dropping the pending reload first means a burst of changes leaves at most
                    // one reload queued.
                    messageHandler.removeMessages(MESSAGE_RELOAD_MULTI_RECIPIENTS_CONVERSATION);
                    // Example: the last reload ended at t=1000 and a change comes at t=1030. lost
                    // is 30, which is not above 50, so the reload is posted 20 ms later, at
                    // t=1050. A change at t=1080 reloads at once.
                    long lost = System.currentTimeMillis() - lastReloadTime;
                    if (lost > MESSAGE_RELOAD_DELAY) {
                        messageHandler.sendEmptyMessage(MESSAGE_RELOAD_MULTI_RECIPIENTS_CONVERSATION);
                    } else {
                        long after = MESSAGE_RELOAD_DELAY;
                        // If lost is zero or negative (same millisecond, or the clock moved back),
                        // the full 50 ms wait is used.
                        if (lost > 0) {
                            after = MESSAGE_RELOAD_DELAY - lost;
                        }
                        messageHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_MULTI_RECIPIENTS_CONVERSATION, after);
                    }
                } else {
                    messageHandler.sendEmptyMessage(MESSAGE_UPDATE_CONVERSATION_DELAY);
                }
            }
        };
        // Pushes a single updated contact into the adapter so its row can refresh without
        // reloading conversations.
        contactListener = new Contact.UpdateListener() {
            @Override
            public void onUpdate(Contact updated) {
                if (adapter != null) {
                    adapter.updateContact(updated);
                }
            }
        };

        // Each change cancels the pending update and re-posts it 100 ms later. A burst of key
        // writes therefore yields one updateConversations call, 100 ms after the last write.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                NLog.i("ConversationListActivity", "onSharedPreferenceChanged, key = " + key);
                messageHandler.removeMessages(MESSAGE_UPDATE_CONVERSATION_DELAY);
                messageHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_CONVERSATION_DELAY, UPDATE_DELAY);
            }
        };

        Context context = App.getContext();
        // Both provider URIs share one content observer. It is registered with descendants
        // enabled, so changes to row-level URIs under them also notify.
        MergeConversation.registerObserver(conversationController);
        context.getContentResolver().registerContentObserver(NotifyMsgContentProvider.CONTENT_URI, true, contentObserver);
        context.getContentResolver().registerContentObserver(PADetailContentProvider.CONTENT_URI, true, contentObserver);
        Contact.addListener(contactListener);

        //对于黑名单数据发送变化，直接刷新UI
        BlackNumberCache.registerObserver(this);

        // The listener is kept in a field because SharedPreferences holds change listeners only
        // weakly; otherwise the callback could be garbage-collected.
        App.getContext().getSharedPreferences("group_member_name_cache", 0)
                .registerOnSharedPreferenceChangeListener(prefsListener);

        // Registered under a string key, which onFragmentDestroy uses to unregister.
        ContactsDataGlobal.instance().registerObserver("ConversationListActivity", this);

        return true;
    }

    /**
     * Built with the no-arg constructor, so it runs on the looper of the thread that constructs
     * this fragment. The observers post to it so their work is serialised there.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_UPDATE_CONVERSATION_DELAY) {
                // The controller is null until onFragmentCreate has run.
                if (conversationController != null) {
                    conversationController.updateConversations();
                }
            } else if (msg.what == MESSAGE_RELOAD_MULTI_RECIPIENTS_CONVERSATION) {
                MergeConversation.reload();
                // Stamped after the reload, so the content observer measures its 50 ms gap from
                // the end of the last reload.
                lastReloadTime = System.currentTimeMillis();
            }
        }
    };

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i("ConversationListActivity", "createView");
        FrameLayout layout = (FrameLayout) super.createView(context, inflater);

        // The header holds three alternative banners (default SMS, not logged in, logging in);
        // updateViewState decides which one is visible.
        headerView = (FrameLayout) inflater.inflate(R.layout.conversation_list_header_layout, null);
        FrameLayout.LayoutParams layoutParams3 = LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                40);
        layout.addView(headerView, layoutParams3);
        defaultSmsView = (RelativeLayout) headerView.findViewById(R.id.default_sms_view);
        noLoginView = (RelativeLayout) headerView.findViewById(R.id.no_login_view);
        noLoginText = (TextView) headerView.findViewById(R.id.no_login_view_text);
        beingLoginView = (RelativeLayout) headerView.findViewById(R.id.being_login_view);

        defaultSmsView.setOnClickListener(this);
        noLoginView.setOnClickListener(this);

        // Starts with the loading text; showConversations switches it to the no-messages text on
        // the first delivered list.
        emptyView = new TextView(context);
        emptyView.setText(R.string.rt_loading_message);
        emptyView.setTextColor(context.getResources().getColor(R.color.message_list_empty_text_color));
        emptyView.setTextSize(17);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        emptyView.setGravity(Gravity.CENTER);
        ((FrameLayout) this.fragmentView).addView(emptyView, layoutParams2);

        // The adapter outlives view re-creation, so an existing one keeps its data across
        // createView calls.
        if (adapter != null) {
            NLog.i("ConversationListActivity", "on fragment create, adapter is not null");
        } else {
            NLog.i("ConversationListActivity", "on fragment create, adapter is null");
            adapter = new ConversationAdapter(getParentActivity(), null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // With zero divider height, getFirstVisibleItemTop adds nothing for the divider.
        listView.setDividerHeight(0);

        // Results are observed on the main handler's thread, so view updates happen there. Errors
        // are only logged, and they end the Rx subscription. The Subscription is kept so
        // onFragmentDestroy can unsubscribe.
        subscription = conversationController.getSubject()
                .observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
                .subscribe(new Action1() {

                    @Override
                    public void call(Object o) {
                        showConversations((List<MergeConversation>) o);
                    }

                    void showConversations(final List<MergeConversation> data) {
                        NLog.i("ConversationListActivity", "in sub data items size = " + (data != null ? data.size() : 0));
                        ConversationListActivity.this.showConversations(data);
                    }

                }, new Action1() {

                    @Override
                    public void call(Object o) {
                        logError((Throwable) o);
                    }

                    void logError(Throwable t) {
                        NLog.e("ConversationListActivity", t);
                    }
                });

        // Requests fresh data. If the adapter has never received any, the controller's cached list
        // is shown right away so the screen is not blank while loading.
        if (adapter != null) {
            conversationController.updateConversations();
            if (adapter.getData() == null) {
                final List<MergeConversation> conversations = conversationController.conversationCache();
                if (conversations != null) {
                    showConversations(conversations);
                }
            }
        }
        return layout;
    }

    /**
     * Empty-view visibility is decided from the unfiltered list, while the adapter gets the
     * getRealList result. A null list and an empty list both show the no-messages text.
     */
    private void showConversations(final List<MergeConversation> data) {
        int visibility = View.VISIBLE;
        if (data != null && data.size() != 0) {
            visibility = View.GONE;
        }

        this.emptyView.setVisibility(visibility);
        this.emptyView.setText(R.string.rt_there_is_no_message);

        if (this.adapter != null) {
            this.adapter.setData(getRealList(data));
        }
    }

    /**
     * Returns -1 when the list is missing or has no laid-out children. Otherwise it returns the
     * adapter position of the first visible row, with header views counted.
     */
    public int getFirstVisiblePosition() {
        if (this.listView == null || this.listView.getChildCount() < 1) {
            return -1;
        }
        return this.listView.getFirstVisiblePosition();
    }

    /**
     * Offset of the first visible child: its top, plus its top padding, plus the divider height.
     * The result is 0 when the list is missing, empty or not yet laid out.
     */
    public int getFirstVisibleItemTop() {
        int top = 0;
        if (this.listView != null && this.listView.getCount() >= 1 && this.listView.getChildCount() >= 1) {
            View view = this.listView.getChildAt(0);
            top = view.getTop() + view.getPaddingTop() + this.listView.getDividerHeight();
        }

        return top;
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.i("ConversationListActivity", "onResume");
        if (LoginState.getOnlineState() == LoginState.OFF_LINE && !LoginUtil.isSimChange(getParentActivity())) {
            updateViewState(true, true, false, true);
        } else {
            updateViewState(true, LoginState.getOnlineState() != LoginState.ON_LINE, beingLogin, networkException);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerActionReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterActionReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        NLog.i("ConversationListActivity", "onPause");
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i("ConversationListActivity", "onFragmentDestroy");
        if (subscription != null) {
            subscription.unsubscribe();
        }
        ContactsDataGlobal.instance().unRegisterObserver("ConversationListActivity");
        MergeConversation.unregisterObserver(conversationController);
        getParentActivity().getContentResolver().unregisterContentObserver(contentObserver);

        Contact.removeListener(contactListener);
        BlackNumberCache.unregisterObserver(this);
        if (prefsListener != null) {
            getParentActivity().getSharedPreferences("group_member_name_cache", 0).unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i("ConversationListActivity", "onConfigurationChanged");
    }

    //具体的参看PageFragment
    @Override
    public void setDesireHeaderHeight(int desireHeaderHeight) {
        super.setDesireHeaderHeight(desireHeaderHeight);
        // Passing false only re-applies the header translation and leaves its visibility as it
        // was.
        updateHeaderVisibility(false);
    }

    /**
     * Returns early before createView has built the header and list. With updateLayout, the header
     * shows only on API 19+ when this app is not the default SMS app. A visible header is then
     * moved down by the desired header height.
     */
    private void updateHeaderVisibility(boolean updateLayout) {
        if (this.headerView == null || this.listView == null) {
            return;
        }

        if (updateLayout) {
            if (Build.VERSION.SDK_INT >= 19 && !MessageUtil.isDefaultSmsApp(getParentActivity())) {
                this.headerView.setVisibility(View.VISIBLE);
            } else {
                this.headerView.setVisibility(View.GONE);
            }
        }

        if (this.headerView.getVisibility() == View.VISIBLE) {
            this.headerView.setTranslationY(getDesireHeaderHeight());
        }
    }

    /**
     * Precedence: on API 19+ when not the default SMS app, the header shows only the default-SMS
     * view. Otherwise no-login wins over being-login, and with neither the header hides.
     */
    private void updateViewState(boolean updateLayout, boolean isNoLogin, boolean isBeingLogin, boolean isNetworkException) {
        // Nothing to update until createView has built the header and the list.
        if (this.headerView == null || this.listView == null) {
            return;
        }

        if (updateLayout) {
            // The list's top margin becomes 40 dp whenever a banner is visible and 0 when the
            // header hides, so rows are not covered by the banner.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();

            if (Build.VERSION.SDK_INT >= 19 && !MessageUtil.isDefaultSmsApp(getParentActivity())) {
                headerView.setVisibility(View.VISIBLE);
                defaultSmsView.setVisibility(View.VISIBLE);
                noLoginView.setVisibility(View.GONE);
                beingLoginView.setVisibility(View.GONE);
                layoutParams.topMargin = AndroidUtilities.dp(40.0f);
            } else {
                defaultSmsView.setVisibility(View.GONE);
                if (isNoLogin) { //未登录
                    headerView.setVisibility(View.VISIBLE);
                    beingLoginView.setVisibility(View.GONE);
                    noLoginView.setVisibility(View.VISIBLE);
                    // A network exception only changes the banner text; the same view stays, and
                    // its click passes the flag to LoginFailedActivity.
                    if (isNetworkException) {
                        noLoginText.setText(getParentActivity().getString(R.string.rt_login_network_exception));
                    } else {
                        noLoginText.setText(getParentActivity().getString(R.string.rt_conversation_no_login));
                    }
                    layoutParams.topMargin = AndroidUtilities.dp(40.0f);
                } else if (isBeingLogin) { //正在登录
                    headerView.setVisibility(View.VISIBLE);
                    noLoginView.setVisibility(View.GONE);
                    beingLoginView.setVisibility(View.VISIBLE);
                    layoutParams.topMargin = AndroidUtilities.dp(40.0f);
                } else {
                    headerView.setVisibility(View.GONE);
                    layoutParams.topMargin = 0;
                }
            }
        }

        // The translation follows PageFragment's desired header height; a hidden header keeps its
        // previous translation.
        if (this.headerView.getVisibility() == View.VISIBLE) {
            this.headerView.setTranslationY(getDesireHeaderHeight());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.default_sms_view) {
            MessageUtil.promptToBeDefaultSmsApp(getParentActivity());
        } else if (viewId == R.id.no_login_view) {
            ((LaunchActivity) getParentActivity()).presentFragment(new LoginFailedActivity(networkException));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i("ConversationListActivity", "onItemClick");
        if (position < this.listView.getHeaderViewsCount()) {
            return;
        }

        MergeConversation conversation = (MergeConversation) this.adapter.getItem(position - this.listView.getHeaderViewsCount());
        if (conversation == null) {
            return;
        }

        if (conversation.getRConversation() != null) {
            if (conversation.getRThreadId()== MESSAGE_NOTIFICATION_CONVERSATION_ID) {
                openNotificationList();
                return;
            } else if (conversation.getRThreadId()== SYSTEM_NOTIFICATION_CONVERSATION_ID) {
                openSystemNotificationList();
                return;
            } else if (conversation.getRThreadId()== MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID) {
                openMultiRecipientsList();
                return;
            }
        }
        ConversationController.onItemClick(getParentActivity(), conversation);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i("ConversationListActivity", "onItemLongClick");
        if (position < listView.getHeaderViewsCount()) {
            return true;
        }

        MergeConversation conversation = (MergeConversation) adapter.getItem(position - listView.getHeaderViewsCount());
        if (conversation.getRConversation() != null) {
            if (conversation.getRThreadId()== MESSAGE_NOTIFICATION_CONVERSATION_ID) {
                openNotificationList();
                return true;
            } else if (conversation.getRThreadId()== SYSTEM_NOTIFICATION_CONVERSATION_ID) {
                openSystemNotificationList();
                return true;
            } else if (conversation.getRThreadId()== MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID) {
                openMultiRecipientsList();
                return true;
            }
        }
        ConversationController.onItemLongClick(getParentActivity(), conversation, adapter);
        return true;
    }

    /**
     * Presents the notification list only when the parent is a LaunchActivity; otherwise nothing
     * happens.
     */
    private void openNotificationList() {
        NotificationListActivity conversationListActivity = new NotificationListActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            ((LaunchActivity) activity).presentFragment(conversationListActivity);
        }
    }

    /**
     * Same pattern as openNotificationList, for the system notification list.
     */
    private void openSystemNotificationList() {
        SystemNotificationActivity conversationListActivity = new SystemNotificationActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            ((LaunchActivity) activity).presentFragment(conversationListActivity);
        }
    }

    /**
     * Same pattern, for the list behind the multi-recipients row.
     */
    private void openMultiRecipientsList() {
        MultiRecipientsListActivity conversationListActivity = new MultiRecipientsListActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            ((LaunchActivity) activity).presentFragment(conversationListActivity);
        }
    }

    /**
     * Null input gives an empty list. Single-recipient conversations with a blacklisted number are
     * dropped. RCS broadcast chats and multi-recipient MMS threads fold into one shared
     * multi-recipients row. Single-number MMS threads whose number RongTalkUtils does not treat as
     * normal fold into one notification row. Each folded row takes the place of its first member.
     */
    public static List<MergeConversation> getRealList(List<MergeConversation> data) {
        if (data != null) {
            NLog.i("ConversationListActivity", "getRealList, data size = " + data.size());
        }
        List<MergeConversation> newData = new ArrayList<MergeConversation>();
        if (data != null) {
            Context context = App.getContext();
            MergeConversation notificationConversation = null;
            MergeConversation multiRecipientsConversation = null;
            int size = data.size();
            for (int i = 0; i < size; ++i) {
                MergeConversation mergeConversation = data.get(i);
                final ContactList list = mergeConversation.getRecipients();
                // The blacklist applies only when there is exactly one recipient; threads with
                // several recipients are not hidden here.
                boolean isBlack = list != null && list.size() == 1 && BlackNumberCache.isBlackNumber(list.get(0).getNumber());
                if (!isBlack) {
                    if (mergeConversation.hasRcs()) { //如果是融合消息
                        // The first broadcast chat builds the multi-recipients row from its own
                        // time, number, description and status. Later broadcast chats are skipped
                        // without touching that row's unread flag.
                        if (mergeConversation.getRConversation().getChatType().value() == ChatType.BROADCAST.value()) { //群发助手
                            if (multiRecipientsConversation == null) {
                                RcsConversation conversation = mergeConversation.getRConversation();
                                RcsConversation rcsConversation = new RcsConversation();
                                rcsConversation.setSubject(context.getString(R.string.rt_multi_recipients_conversation));
                                rcsConversation.setChatType(ChatType.SINGLE);
                                rcsConversation.setTime(conversation.getTime());
                                rcsConversation.setNumber(conversation.getNumber());
                                rcsConversation.setDescription(conversation.getDescription());
                                rcsConversation.setStatus(conversation.getStatus());
                                rcsConversation.setId(MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID);
                                // The unread count is a 0/1 flag, not a sum over the folded
                                // conversations.
                                rcsConversation.setUnReadCount(mergeConversation.hasUnread() ? 1 : 0);
                                multiRecipientsConversation = new MergeConversation(rcsConversation, null);
                                newData.add(multiRecipientsConversation);
                            }
                        } else { //普通融合消息
                            newData.add(mergeConversation);
                        }
                    } else { //非富媒体消息
                        // Conversations without an RCS part are added only when they have an MMS
                        // part and a recipient list; others are not shown.
                        if (mergeConversation.hasMms() && list != null) {
                            MmsConversation mmsConversation = mergeConversation.getMmsConversation();
                                // If an RCS broadcast already created the multi-recipients row,
                                // multi-recipient MMS threads only raise its unread flag to 1.
                                if (mergeConversation.getRecipients().size() > 1) {
                                  if (multiRecipientsConversation == null) {  //多号码
                                      NLog.i("ConversationListActivity", "add multi recipients conversation");
                                      RcsConversation rcsConversation = new RcsConversation();
                                      rcsConversation.setSubject(context.getString(R.string.rt_multi_recipients_conversation));
                                      rcsConversation.setChatType(ChatType.SINGLE);
                                      // Synthetic rows built here get the epoch as their time and
                                      // carry the MMS conversation of their first member.
                                      rcsConversation.setTime(new Date(0));
                                      rcsConversation.setNumber(mergeConversation.getRecipients().get(0).getNumber());
                                      rcsConversation.setId(MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID);
                                      rcsConversation.setUnReadCount(mergeConversation.hasUnread() ? 1 : 0);
                                      multiRecipientsConversation = new MergeConversation(rcsConversation, mmsConversation);
                                      newData.add(multiRecipientsConversation);
                                  } else {
                                      if (mergeConversation.hasUnread()) {
                                          multiRecipientsConversation.getRConversation().setUnReadCount(1);
                                      }
                                  }
                                } else { //单号码
                                    String number = ConversationController.getNumber(mergeConversation);
                                    // A thread with an empty number stays as a normal row.
                                    if (!TextUtils.isEmpty(number)) {
                                        // Example: input [A normal number, B special number and
                                        // unread, C special number and read, D two recipients]
                                        // gives three rows: A, then a notification row with unread
                                        // 1 at B's place, then the multi-recipients row.
                                        if (!RongTalkUtils.isNormalNumber(number)) { //特殊号码
                                            if (notificationConversation == null) {
                                                NLog.i("ConversationListActivity", "add notification");
                                                RcsConversation rcsConversation = new RcsConversation();
                                                rcsConversation.setSubject(context.getString(R.string.rt_notification_message));
                                                rcsConversation.setChatType(ChatType.SINGLE);
                                                rcsConversation.setTime(new Date(0));
                                                rcsConversation.setNumber(number);
                                                rcsConversation.setId(MESSAGE_NOTIFICATION_CONVERSATION_ID);
                                                rcsConversation.setUnReadCount(mergeConversation.hasUnread() ? 1 : 0);
                                                notificationConversation = new MergeConversation(rcsConversation, mmsConversation);
                                                newData.add(notificationConversation);
                                            } else {
                                                if (mergeConversation.hasUnread()) {
                                                    notificationConversation.getRConversation().setUnReadCount(1);
                                                }
                                            }
                                        } else { //普通号码
                                            newData.add(mergeConversation);
                                        }
                                    } else {
                                        newData.add(mergeConversation);
                                    }
                                }
                            }
                        }
                    }
                }
            NLog.i("ConversationListActivity", "new list size " + newData.size());
        }
        return newData;
    }

    /**
     * Null-safe checks that recognise synthetic rows by thread id; any other conversation gives
     * false.
     */
    public static boolean isNotiConv(MergeConversation conversation) {
        return conversation != null && conversation.getRThreadId() == ConversationListActivity.MESSAGE_NOTIFICATION_CONVERSATION_ID;
    }

    public static boolean isSystemNotiConv(MergeConversation conversation) {
        return conversation != null && conversation.getRThreadId() == ConversationListActivity.SYSTEM_NOTIFICATION_CONVERSATION_ID;
    }

    public static boolean isMultiConv(MergeConversation conversation) {
        return conversation != null && conversation.getRThreadId() == ConversationListActivity.MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID;
    }

    /**
     * Re-filters the controller's cached list so blacklist changes show without a reload;
     * getRealList reads BlackNumberCache on every call.
     */
    @Override
    public void onBlackNumberChanged() {
        final List<MergeConversation> conversations = conversationController.conversationCache();
        if (conversations != null) {
            showConversations(conversations);
        }
    }

    @Override
    public void onContactDataChange() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Only logs the action of each broadcast it receives.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NLog.d("ConversationListActivity", "action = " + intent.getAction());
        }
    };

    /**
     * Registered on the parent activity with an empty IntentFilter; onStop unregisters it.
     */
    private void registerActionReceiver() {
        if (actionReceiver != null) {
            IntentFilter filter = new IntentFilter();

            getParentActivity().registerReceiver(actionReceiver, filter);
        }
    }

    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            getParentActivity().unregisterReceiver(actionReceiver);
        }
    }

}
