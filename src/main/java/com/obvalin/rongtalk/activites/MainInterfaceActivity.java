/*
 * Runs the conversation-list screen as a fragment, with a login and connection banner above the
 * list. onFragmentCreate must run before createView, because initView subscribes to the controller
 * that onFragmentCreate builds. Each list emitted by the controller is filtered through
 * getRealList and then bound to the adapter by bindData2. Content, contact, black-number,
 * preference, user-info and friend-photo listeners turn changes into messages on one handler. That
 * handler either asks the controller to update, reloads MergeConversation on a worker thread, or
 * only redraws the rows. A broadcast receiver for connectivity and login results sets
 * headerViewType, and updateHeaderView draws the banner from it; onFragmentDestroy undoes the
 * registrations.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.util.UserInfoHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.MultiRecipientsListActivity;
import com.obvalin.rongtalk.activity.NotificationListActivity;
import com.obvalin.rongtalk.activity.PermissionReminderActivity;
import com.obvalin.rongtalk.activity.SystemNotificationActivity;
import com.obvalin.rongtalk.adapter.ConversationAdapter;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.ProfileManager;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.PADetailContentProvider;
import com.quavora.ucp.PortraitContentProvider;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.MobileOperatorType;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Handles its own title-bar clicks and row clicks. As a black-number observer it rebinds the
 * cached list, and its contact-data callback does nothing.
 */
public class MainInterfaceActivity extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ContactsDataGlobal.ContactDataObserver, BlackNumberCache.BlackNumberObserver {

    /**
     * bindData2 swaps the visibility of emptyView and listView, so at any time at most one of them
     * is VISIBLE.
     */
    private View emptyView;
    private ListView listView;

    /**
     * Kept across createView calls: initView builds an adapter only when none exists yet, so rows
     * survive the view being rebuilt.
     */
    private ConversationAdapter adapter;

    /**
     * Created in onFragmentCreate and registered with MergeConversation there, so reloads of
     * merged conversations reach it.
     */
    private ConversationController conversationController;
    /**
     * Holds the stream subscription made in initView; onFragmentDestroy unsubscribes it so
     * bindData2 stops being called.
     */
    private Subscription subscription;

    private static final String TAG = "MainInterfaceActivity";

	/**
	 * 监听通知消息与头像数据变化，用来刷新列表
	 */
    private ContentObserver contentObserver;
    private Contact.UpdateListener contactUpdateListener;

    /**
     * Bundle key under which currentTab is read in onFragmentCreate and written back in
     * saveSelfArgs.
     */
    public static final String CURRENT_TAB = "CURRENT_TAB";

    /**
     * currentTab falls back to TAB_MESSAGE when no arguments carry a tab.
     */
    public static final int TAB_MESSAGE = 0;
    public static final int TAB_DIAL = 1;
    public static final int TAB_CONTACTS = 2;

    /**
     * Negative thread ids mark rows that are not real threads. onItemClick and onItemLongClick
     * send these rows to their own list screens, and getRealList keeps the system-notification row
     * among the RCS rows.
     */
    public static final long MESSAGE_NOTIFICATION_CONVERSATION_ID = -100;
    public static final long SYSTEM_NOTIFICATION_CONVERSATION_ID = -200;
    public static final long MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID = -300;

    private RelativeLayout loginStatusView;
    private ImageView loginStatusErrorImage;
    private ProgressBar loginProgressBar;
    private TextView loginStatusText;

    /**
     * Set from the arguments in onFragmentCreate, saved in saveSelfArgs and reloaded in
     * restoreSelfArgs.
     */
    private int currentTab;

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i(TAG, "createView");
        initView(context, inflater);
        return fragmentView;
    }

    /**
     * Arguments go to the base class and are read back through getArguments in onFragmentCreate.
     */
    public MainInterfaceActivity(Bundle args) {
        super(args);
    }

    /**
     * Without arguments, onFragmentCreate sets currentTab to TAB_MESSAGE.
     */
    public MainInterfaceActivity() {
    }

    /**
     * 刷新会话列表的最小间隔（毫秒）
     */
    private static final long MIN_REFRESH_CONVERSATION_TIME_INTERVAL = 50;
    /**
     * 记录刷新时间，目前用来取最小刷新间隔
     */
    private volatile long lastRefreshTime = 0;

    /**
     * The five message codes 1 to 5 are kept distinct because handleMessage picks its action by
     * comparing what against each of them.
     */
    private static final int RELOAD_CONVERSATION = 1;
    private static final int RELOAD_CONVERSATION_FROM_DB = 2;
    private static final int REFRESH_CONVERSATION = 5;
    private final int firstLoadMessageWhat = 3;
    /**
     * Fetched in onFragmentCreate; the first-load message removes friendPhotosListener from it.
     */
    private ProfileManager profileManager;

    /**
     * 断网一段时间后，切换为网络异常的状态view
     */
    private static final int RELOAD_CONVERSATION_V3_DATA_STATE = 4;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    /**
     * Runs on the looper of the thread that built the fragment. It is the point where observer
     * callbacks from other threads are serialized and debounced.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Only asks the controller for an update; the new list comes back through the
            // subscription in initView and reaches bindData2.
            if (what == RELOAD_CONVERSATION) {
                NLog.d(TAG, " RELOAD_CONVERSATION ");
                if (conversationController != null) {
                    conversationController.updateConversations();
                }
            } else if (what == REFRESH_CONVERSATION) {
                NLog.d(TAG, " REFRESH_CONVERSATION ");
                adapter.notifyDataSetChanged();
                lastRefreshTime = System.currentTimeMillis();
            } else if (what == RELOAD_CONVERSATION_FROM_DB) {
                NLog.d(TAG, " RELOAD_CONVERSATION_FROM_DB ");
                new Thread(reloadRunnable).start();
                lastRefreshTime = System.currentTimeMillis();
            } else if (what == firstLoadMessageWhat) {
                NLog.d(TAG, " RELOAD_CONVERSATION_FIRST_LOAD ");
                new Thread(reloadRunnable).start();
                profileManager.removeFriendPhotoListener(friendPhotosListener);
            } else if (what == RELOAD_CONVERSATION_V3_DATA_STATE) {
                headerViewType = CONVERSATION_V3_NETWORK_ERROR_TYPE;
                updateHeaderView(headerViewType);
            }

        }

    };
    /**
     * Shared by the DB reload and the first load. A new Thread is started each time the runnable
     * is posted.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            MergeConversation.reload();
        }
    };
    private ProfileManager.ProfileFriendPhotosListener friendPhotosListener;

    /**
     * Called from createView, so conversationController must already exist; it is created in
     * onFragmentCreate. The connection receiver is registered here as well.
     */
    private void initView(Context context, LayoutInflater inflater) {
        fragmentView = inflater.inflate(R.layout.interface_layout, null, false);
        loginStatusView = (RelativeLayout) fragmentView.findViewById(R.id.login_status_view);
        loginStatusErrorImage = (ImageView) fragmentView.findViewById(R.id.login_status_error_img);
        loginProgressBar = (ProgressBar) fragmentView.findViewById(R.id.login_progress_bar);
        loginStatusText = (TextView) fragmentView.findViewById(R.id.login_status_view_text);
        listView = (ListView) fragmentView.findViewById(R.id.news_list_view);
        fragmentView.findViewById(R.id.title_news).setOnClickListener(this);
        fragmentView.findViewById(R.id.title_setting).setOnClickListener(this);
        fragmentView.findViewById(R.id.title_slide_menu).setOnClickListener(this);

        emptyView = fragmentView.findViewById(R.id.empty_view);
        if (adapter != null) {
            NLog.i(TAG, "on fragment create, adapter is not null");
        } else {
            NLog.i(TAG, "on fragment create, adapter is null");
            adapter = new ConversationAdapter(getParentActivity(), null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Results are observed on App.mainHandler, so bindData2 touches the views on that
        // handler's thread. Errors are only logged, and the list keeps its last data.
        this.subscription = conversationController.getSubject()
                .observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
                .subscribe(new Action1<List<MergeConversation>>() {
                    @Override
                    public void call(List<MergeConversation> mergeConversations) {
                        NLog.i(TAG, "in sub data items size = " + ((mergeConversations != null) ? mergeConversations.size() : 0));
                        NLog.d(TAG, "  observable.subscribe  call  bindData( ");
                        bindData2(mergeConversations);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        NLog.e(TAG, throwable);
                    }
                });

        // adapter is never null at this point, since the branch above assigns one. Each call to
        // initView therefore requests a first update.
        if (adapter != null) {
            conversationController.updateConversations();
        }
        registerConnectionReceiver();
    }

    /**
     * Filters the raw list through getRealList before binding. With null or empty input only the
     * empty view is shown and the adapter keeps its old rows. Example: 3 rows, all
     * single-recipient black numbers, give newList size 0, so the empty view shows and the adapter
     * gets an empty list.
     */
    private void bindData2(List<MergeConversation> data) {
        NLog.d(TAG, " bindData( ");
        if (data != null && data.size() != 0) {
            if (adapter != null) {
                List<MergeConversation> newList = getRealList(data);
                if (newList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                adapter.setData(newList);
                pullBatchUserInfo(newList);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /***
     * 首次登陆后,批量拉取用户信息
     */
    private void pullBatchUserInfo(List<MergeConversation> data) {
        // 首次登陆,需拉取用户信息，用于绑定nickname photo
        if (data.size() > 0 && !SharedPreferencesUtil.getV3LoginFirst(App.getContext())) {
            // Runs only while the stored first-login flag is false. It collects the first
            // recipient number of each row in international form and asks UserInfoHelper for all
            // of them in one batch.
            ArrayList<String> numbers = new ArrayList<String>();
            for (MergeConversation item : data) {
                if (item.getRecipients() != null) {

                    String number = item.getRecipients().getNumbers()[0];
                    if (!TextUtils.isEmpty(number)) {

                        numbers.add(NgccTextUtils.getInternationalNumber(number));
                    }
                }
            }
            NLog.i(TAG, "need pull count is " + numbers.size());
            if (numbers.size() > 0) {

                UserInfoHelper.updateBatchUsers(App.getContext(), numbers);
            }
            // The flag is saved even when no numbers were collected, so later binds skip the batch
            // pull.
            SharedPreferencesUtil.saveV3LoginFirst(App.getAppContext(), true);
        }

    }

    /**
     * Starts as connected, so the banner is hidden until a broadcast or the delayed network
     * message changes it; onResume draws it again from this field.
     */
    private int headerViewType = CONVERSATION_V3_CONNECT_TYPE;

    /**
     * Returns -1 while no rows are laid out, rather than the ListView's own position.
     */
    public int getFirstVisiblePosition() {
        if (listView == null || listView.getChildCount() < 1) {
            return -1;
        } else {
            return listView.getFirstVisiblePosition();
        }
    }

    /**
     * Offset of the first row with its padding and one divider added. Example: top 10, paddingTop
     * 4 and divider 1 give 15. An empty or unlaid list gives 0.
     */
    public int getFirstVisibleItemTop() {
        if (listView == null || listView.getCount() < 1 || listView.getChildCount() < 1) {
            return 0;
        } else {
            View firstChild = listView.getChildAt(0);
            return firstChild.getTop() + firstChild.getPaddingTop()
                    + listView.getDividerHeight();
        }
    }

    /**
     * Header rows are ignored, and adapter indexes are shifted by the header count. Example: with
     * 1 header, position 3 opens adapter item 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemClick");
        if (position < listView.getHeaderViewsCount()) {
            return;
        }

        MergeConversation data = (MergeConversation) adapter
                .getItem(position - listView.getHeaderViewsCount());
        if (data != null) {
            // The synthetic thread ids are checked only when the row has an RConversation; any
            // other row goes to the controller's normal open path.
            if (data.getRConversation() != null) {
                if (data.getRThreadId() == MESSAGE_NOTIFICATION_CONVERSATION_ID) {
                    openNotificationList();
                    return;
                } else if (data.getRThreadId() == SYSTEM_NOTIFICATION_CONVERSATION_ID) {
                    openSystemNotifications();
                    return;
                } else if (data.getRThreadId() == MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID) {
                    openMultiRecipients();
                    return;
                }
            }

            ConversationController.onItemClick(getParentActivity(), data);
        }
    }

    /**
     * Always returns true, so the long press is consumed and no click follows. Synthetic rows open
     * the same screens as a plain click instead of a menu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemLongClick");

        if (position < listView.getHeaderViewsCount()) {
            return true;
        }

        MergeConversation data = (MergeConversation) adapter
                .getItem(position - listView.getHeaderViewsCount());

        if (data.getRConversation() != null) {
            if (data.getRThreadId() == MESSAGE_NOTIFICATION_CONVERSATION_ID) {
                openNotificationList();
                return true;
            } else if (data.getRThreadId() == SYSTEM_NOTIFICATION_CONVERSATION_ID) {
                openSystemNotifications();
                return true;
            } else if (data.getRThreadId() == MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID) {
                openMultiRecipients();
                return true;
            }
        }

        ConversationController.onItemLongClick(getParentActivity(), data, adapter);

        return true;
    }

    /**
     * The screen opens only when the parent is a LaunchActivity; under any other activity the tap
     * has no effect.
     */
    private void openNotificationList() {
        NotificationListActivity notificationListActivity = new NotificationListActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            LaunchActivity ac = (LaunchActivity) activity;
            ac.presentFragment(notificationListActivity);
        }
    }

    /**
     * Presents the system-notification list, following the same LaunchActivity rule as
     * openNotificationList.
     */
    private void openSystemNotifications() {
        SystemNotificationActivity notificationListActivity = new SystemNotificationActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            LaunchActivity ac = (LaunchActivity) activity;
            ac.presentFragment(notificationListActivity);
        }

    }

    /**
     * Presents the multi-recipient list, following the same LaunchActivity rule.
     */
    private void openMultiRecipients() {
        MultiRecipientsListActivity multiRecipientsListActivity = new MultiRecipientsListActivity();
        Activity activity = getParentActivity();
        if (activity instanceof LaunchActivity) {
            LaunchActivity ac = (LaunchActivity) activity;
            ac.presentFragment(multiRecipientsListActivity);
        }
    }

    /**
     * 返回真实的会话列表。过滤掉黑名单、无运营商的号码、群发及无消息的mms会话
     */
    public static List<MergeConversation> getRealList(
            List<MergeConversation> sourceData) {
        // Never returns null: a null source yields an empty list.
        if (sourceData != null) {
            NLog.i(TAG, "getRealList, data size = " + sourceData.size());
        }

        List<MergeConversation> realList = new ArrayList<MergeConversation>();
        if (sourceData != null) {
            App.getContext();
            for (MergeConversation data : sourceData) {
                ContactList contacts = data.getRecipients();
                // Only single-recipient rows are checked against the black-number cache; rows with
                // several recipients pass this step.
                if ((contacts != null
                        && contacts.size() == 1
                        && BlackNumberCache.isBlackNumber(contacts.get(0).getNumber()))) {
                    continue;
                }

                // RCS takes precedence: a conversation with both RCS and MMS is judged only by the
                // RCS rule. The group invitation row has no number and stays.
                if (data.hasRcs()) {
                    // A number counts when MessageUtil maps it to an operator other than NONE. The
                    // system-notification row is kept without that check.
                    if (isSystemNotiConv(data) || MessageUtil
                            .getMobileOpreator(ConversationController.getNumber(data)) != MobileOperatorType.NONE)
                        realList.add(data);
                } else if (data.hasMms() && contacts != null) {
                    MmsConversation conversation = data
                            .getMmsConversation();

                    // Group MMS and empty threads are dropped. Example: 2 recipients, or 1
                    // recipient with 0 messages, is skipped.
                    if (data.getRecipients().size() > 1
                            || conversation.getMessageCount() < 1) {
                        continue;
                    }

                    // An MMS row with no number is kept. One with a number is kept only when that
                    // number maps to an operator.
                    String number = ConversationController.getNumber(data);
                    if (TextUtils.isEmpty(number)) {
                        realList.add(data);
                    } else if (MessageUtil.getMobileOpreator(number) != MobileOperatorType.NONE) {
                        realList.add(data);
                    }
                }
            }
            NLog.i(TAG, "new list size " + realList.size());
        }
        return realList;
    }

    /**
     * Each of these three checks is false for null and compares the row's thread id with one
     * synthetic id.
     */
    public static boolean isNotiConv(MergeConversation data) {
        return (data != null && data.getRThreadId() == MESSAGE_NOTIFICATION_CONVERSATION_ID);
    }

    public static boolean isSystemNotiConv(MergeConversation data) {
        return (data != null && data.getRThreadId() == SYSTEM_NOTIFICATION_CONVERSATION_ID);
    }

    public static boolean isMultiConv(MergeConversation data) {
        return (data != null && data.getRThreadId() == MESSAGE_MULTI_RECIPIENTS_CONVERSATION_ID);
    }

    @Override
    public void onContactDataChange() {
    }

    /**
     * Rebinds from the controller's cache, without a reload, so that getRealList applies the new
     * black list. A null cache is ignored.
     */
    @Override
    public void onBlackNumberChanged() {
        List<MergeConversation> data = conversationController
                .conversationCache();
        if (data != null) {
            NLog.d(TAG, "  onBlackNumberChanged  bindData( ");
            bindData2(data);
        }

    }

    /**
     * True for a null list, for 2 items or fewer, or when no more than 2 items lie off screen.
     * Example: count 10 with first 0 and last 6 leaves 3 hidden, so false; last 7 leaves 2 hidden,
     * so true.
     */
    public static boolean isPovertyListView(ListView listView) {
        if (listView == null) {
            return true;
        }
        int count = listView.getCount();
        if (count <= 2) {
            return true;
        }

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // Negative first or last positions, as when nothing is laid out, fall through to true.
        if (last >= 0 && first >= 0 && count - (last - first + 1) > 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws the banner again from headerViewType and redraws the rows, since broadcasts may have
     * changed the state while paused.
     */
    @Override
    public void onResume() {
        NLog.i(TAG, "onResume" + this);
        super.onResume();
        updateHeaderView(headerViewType);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        NLog.i(TAG, "onPause" + this);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registered in onFragmentCreate and removed in onFragmentDestroy.
     */
    private UserInfoCache.UserInfoObserver userInfoObserver = new UserInfoCache.UserInfoObserver() {

        @Override
        public void onUserInfoChanged(String userId) {
            NLog.i(TAG, "userId is " + userId);
            // The "all_user_id" notification is ignored. Rows are redrawn only when the cache
            // holds the changed user and the list has been built.
            if (!"all_user_id".equals(userId)) {
                if (UserInfoCache.getUserInfo(userId) != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Unsubscribes the stream and removes the observers, listeners and receiver added in
     * onFragmentCreate and initView, and needs the parent activity to still be set. The
     * group-member preference listener is removed only when it was created.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i(TAG, "onFragmentDestroy()");
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        ContactsDataGlobal.instance().unRegisterObserver(TAG);
        UserInfoCache.unregisterObserver(userInfoObserver);
        MergeConversation.unregisterObserver(conversationController);
        getParentActivity().getContentResolver().unregisterContentObserver(contentObserver);
        Contact.removeListener(contactUpdateListener);
        BlackNumberCache.unregisterObserver(this);
        if (preferenceChangeListener != null) {
            getParentActivity().getSharedPreferences("group_member_name_cache", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(
                    preferenceChangeListener);
        }
        unregisterConnectionReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Must run before createView, because initView reads conversationController. Listeners are
     * built before they are registered at the end, and the method returns true.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        Bundle args = getArguments();
        if (args != null) {
            currentTab = args.getInt(CURRENT_TAB, TAB_MESSAGE);
        } else {
            currentTab = TAB_MESSAGE;
        }
        conversationController = new ConversationController(App
                .getContext(), true);
        // Built with a null handler, so onChange arrives off the UI thread; its work is only
        // posted to the handler.
        contentObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                NLog.i(TAG, "onChange, uri = " + uri.toString());
                // Reloads for this URI are throttled to one every 50 ms. Example: a last refresh
                // 20 ms ago gives a delay of 30 ms, and 80 ms ago sends at once. A zero or
                // negative gap waits the full 50 ms.
                if (uri.toString().startsWith(PADetailContentProvider.CONTENT_URI.toString())) {
                    handler.removeMessages(RELOAD_CONVERSATION_FROM_DB);
                    long l = System.currentTimeMillis() - lastRefreshTime;
                    if (l > MIN_REFRESH_CONVERSATION_TIME_INTERVAL) {
                        handler.sendEmptyMessage(RELOAD_CONVERSATION_FROM_DB);
                    } else {
                        long delay = MIN_REFRESH_CONVERSATION_TIME_INTERVAL;
                        if (l > 0) {
                            delay = MIN_REFRESH_CONVERSATION_TIME_INTERVAL - l;
                        }
                        handler.sendEmptyMessageDelayed(RELOAD_CONVERSATION_FROM_DB, delay);
                    }
                } else if (PortraitContentProvider.AUTHORITY.equals(uri.getAuthority())) {
                    handler.removeMessages(REFRESH_CONVERSATION);
                    handler.sendEmptyMessageDelayed(REFRESH_CONVERSATION, 50);
                } else {
                    // Any other URI requests a controller update at once, without debouncing.
                    handler.sendEmptyMessage(RELOAD_CONVERSATION);
                }
            }
        };

        // Passes each changed contact to the adapter, so rows update without a reload; nothing
        // happens before an adapter exists.
        contactUpdateListener = new Contact.UpdateListener() {

            @Override
            public void onUpdate(Contact updated) {
                if (adapter != null) {
                    adapter.updateContact(updated);
                }
            }
        };

        // Any key change in the group-member name cache restarts a 100 ms timer, so a burst of
        // writes gives one update.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                NLog.i(TAG, "onSharedPreferenceChanged, key = " + key);
                handler.removeMessages(RELOAD_CONVERSATION);
                handler.sendEmptyMessageDelayed(RELOAD_CONVERSATION, 100);
            }
        };

        // Each finished photo batch restarts a 1 s timer. Only the last one in a burst triggers
        // the first load, which then removes this listener.
        friendPhotosListener = new ProfileManager.ProfileFriendPhotosListener() {

            @Override
            public void onGetFriendPhoto(String number, Photo photo) {

            }

            @Override
            public void onGetFriendPhotosFinished(int count) {
                NLog.d(TAG, " onGetFriendPhotosFinished ");
                handler.removeMessages(firstLoadMessageWhat);
                handler.sendEmptyMessageDelayed(firstLoadMessageWhat, 1000);
            }
        };

        // Observers use the application context, so they do not hold the activity.
        Context context = App.getContext();
        MergeConversation.registerObserver(conversationController);
        // The notify and portrait URIs are watched with descendants included.
        context.getContentResolver().registerContentObserver(NotifyMsgContentProvider.CONTENT_URI, true, contentObserver);
        context.getContentResolver().registerContentObserver(PortraitContentProvider.CONTENT_URI, true, contentObserver);
        Contact.addListener(contactUpdateListener);
        BlackNumberCache.registerObserver(this);
        context.getSharedPreferences("group_member_name_cache", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(
                preferenceChangeListener);
        ContactsDataGlobal.instance().registerObserver(TAG, this);
        UserInfoCache.registerObserver(userInfoObserver);
        profileManager = ProfileManager.getInstance(context);
        profileManager.addFriendPhotoListener(friendPhotosListener);
        return true;
    }

    /**
     * Persists the tab under the same key that onFragmentCreate reads.
     */
    @Override
    public void saveSelfArgs(Bundle args) {
        args.putInt(CURRENT_TAB, currentTab);
    }

    /**
     * A bundle without the key yields 0, which equals TAB_MESSAGE.
     */
    @Override
    public void restoreSelfArgs(Bundle args) {
        currentTab = args.getInt(CURRENT_TAB);
        NLog.i(TAG, "restoreSelfArgs CURRENT_TAB=" + currentTab);
    }

    @Override
    public boolean onBackPressed() {
        NLog.i(TAG, "onBackPressed");
        // Returns true after the base handling, so the back press is always reported as handled.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
    }

    /**
     * The layout carries its own title views, wired in initView, so no action bar is added.
     */
    @Override
    public boolean needAddActionBar() {
        return false;
    }

    /**
     * The slide-menu title has no action. The permission button builds the reminder's view before
     * presenting it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_slide_menu) {
        } else if (view.getId() == R.id.title_setting) {
            this.presentFragment(new SettingActivity());
        } else if (view.getId() == R.id.title_news) {
            showPhoneChooser();
        } else if (view.getId() == R.id.open_permission_btn) {
            PermissionReminderActivity permissionReminderActivity = new PermissionReminderActivity();
            permissionReminderActivity.createView(getParentActivity(), LayoutInflater.from(getParentActivity()));
            this.presentFragment(permissionReminderActivity);
        }
    }

    /**
     * Opens the phone chooser with mode 1 and a minimum count of 0; both are passed through the
     * bundle keys.
     */
    private void showPhoneChooser() {
        Bundle bundle = new Bundle();
        bundle.putInt("PhoneChooserActivity.extra_key_choose_mode", 1);
        bundle.putInt("PhoneChooserActivity.extra_key_mini_count", 0);
        PhoneChooserBaseFragment phoneChooserBaseFragment = new PhoneChooserBaseFragment(bundle);
        phoneChooserBaseFragment.setChooserListener(new PhoneChooserBaseFragment.ChooserListener() {
            @Override
            public void onCanceled() {

            }

            @Override
            public void onCompleted(ChooseResult result) {
                if (result != null && result.getNumbers() != null) {

                }
            }
        });

        this.presentFragment(phoneChooserBaseFragment);

    }

    /**
     * From Android 13 a context-registered receiver must state whether it is exported.
     * NOT_EXPORTED still receives system broadcasts such as connectivity changes.
     */
    private void registerConnectionReceiver() {
        if (connectionReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
            intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_state_session");
            NLog.i(TAG, " getParentActivity() == " + getParentActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParentActivity().registerReceiver(connectionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getParentActivity().registerReceiver(connectionReceiver, intentFilter);
            }
        }
    }

    /**
     * Assigned when the fragment is constructed, before initView runs, so the null checks around
     * registration pass once the fragment exists.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();
            NLog.d(TAG, "action = " + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                // Type 0 is treated as no network. The banner switches to the network error only
                // if no network has returned 2 s later. Any other type cancels that timer and asks
                // for the owner's user states; failures are only logged.
                int type = LoginUtil.getNetWorkType(context);
                if (type == 0) {
                    handler.removeMessages(RELOAD_CONVERSATION_V3_DATA_STATE);
                    handler.sendEmptyMessageDelayed(RELOAD_CONVERSATION_V3_DATA_STATE, 2000);
                } else {
                    handler.removeMessages(RELOAD_CONVERSATION_V3_DATA_STATE);
                    LogUtil.i(TAG, " LoginManager.getUserStates ");
                    try {
                        LoginManager.getUserStates(LoginState.getOwnerV3(), null);
                    } catch (Exception e) {
                        NLog.e(TAG, "getUserStates exception:" + e.toString());
                    }
                }
            } else if ("com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(action)) {
                String owner = BroadcastActions.getOwner(intent);
                if (LoginState.isV3Number(owner)) {
                    LoginStateSession session = (LoginStateSession) BroadcastActions.getSession(intent);
                    NLog.i(TAG, "session.type == " + session.type);
                    if (session.type == LoginStates.CONNECTED.value()) {
                        handler.removeMessages(RELOAD_CONVERSATION_V3_DATA_STATE);
                        headerViewType = CONVERSATION_V3_CONNECT_TYPE;
                        updateHeaderView(headerViewType);
                    }
                }
            } else if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)) { // 登录结果回调
                String owner = BroadcastActions.getOwner(intent);
                // Broadcasts for other owners are ignored. Any error code other than the two
                // accepted ones shows the server-connection failure.
                if (LoginState.isV3Number(owner)) {
                    LoginResult loginResult = (LoginResult) BroadcastActions.getResult(intent);
                    int errorCode = loginResult.errorCode;
                    LogUtil.i(TAG, "loginResult.errorCode == " + errorCode);
                    // 200 与 400 均视为已连接
                    if (errorCode == 200 || errorCode == 400) {
                        headerViewType = CONVERSATION_V3_CONNECT_TYPE;
                        updateHeaderView(headerViewType);
                    } else {
                        headerViewType = CONVERSATION_V3_ERROR_TYPE;
                        updateHeaderView(headerViewType);
                    }
                }
            }
        }
    };

    /**
     * Unregisters through the parent activity, the same context used for registration.
     */
    private void unregisterConnectionReceiver() {
        if (connectionReceiver != null) {
            getParentActivity().unregisterReceiver(connectionReceiver);
        }
    }

    /**
     * Banner states held in headerViewType. Any other value makes updateHeaderView show the
     * connecting spinner.
     */
    private static final int CONVERSATION_V3_ERROR_TYPE = 0;
    private static final int CONVERSATION_V3_NETWORK_ERROR_TYPE = 1;
    private static final int CONVERSATION_V3_CONNECT_TYPE = 2;

    /**
     * Needs the views from createView. The log prints the field headerViewType, while the drawing
     * follows the argument, which callers pass from that field.
     */
    private void updateHeaderView(int type) {
        NLog.i(TAG, " headerViewType == " + headerViewType);
        NLog.i(TAG, " LoginState.getV3LoginState() == " + LoginState.getV3LoginState());
        if (type == CONVERSATION_V3_CONNECT_TYPE) {
            loginStatusView.setVisibility(View.GONE);
        } else {
            loginStatusView.setVisibility(View.VISIBLE);
            if (type == CONVERSATION_V3_ERROR_TYPE) {
                loginStatusErrorImage.setVisibility(View.VISIBLE);
                loginProgressBar.setVisibility(View.GONE);
                loginStatusText.setText(R.string.rt_login_connection_server_failed);
            } else if (type == CONVERSATION_V3_NETWORK_ERROR_TYPE){
                loginStatusErrorImage.setVisibility(View.VISIBLE);
                loginProgressBar.setVisibility(View.GONE);
                loginStatusText.setText(R.string.rt_login_network_exception);
            } else {
                loginStatusErrorImage.setVisibility(View.GONE);
                loginProgressBar.setVisibility(View.VISIBLE);
                loginStatusText.setText(R.string.rt_login_connecting);
            }
        }
    }


}
