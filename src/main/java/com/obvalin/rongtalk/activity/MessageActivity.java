/*
 * Runs one chat screen as a fragment, building its views in code: an action bar, a recipient panel
 * that exists only while a new conversation is being created, a paged message list, an edit panel
 * and a forward/collect/delete bar. It binds them to a WorkingConversation, whose status listener
 * pushes mode, contact and cursor changes back into the views. Message lists from the edit panel
 * arrive through an Rx subject, are checked in canSendMessages and passed to the conversation to
 * send. Lifecycle callbacks register and unregister conversation listeners, save and restore
 * drafts, mark the conversation read and keep static foreground state that other code can query.
 * Scrolling up to the top loads older messages 20 at a time on a background thread.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.widget.ActivityPopUpMenu;
import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.PagedMergeCursor;
import com.android.mms.transaction.DoubleSimHelper;
import com.android.mms.ui.AsyncDialog;
import com.android.mms.util.UserInfoHelper;
import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.ForwardFragment;
import com.obvalin.rongtalk.activites.LaunchActivity;
import com.obvalin.rongtalk.activites.UserInfoActivity;
import com.obvalin.rongtalk.adapter.MessageAdapter;
import com.obvalin.rongtalk.message.ChatInfoWrapper;
import com.obvalin.rongtalk.message.ContactsNameCache;
import com.obvalin.rongtalk.message.MessageForwarder;
import com.obvalin.rongtalk.message.MessageItem;
import com.obvalin.rongtalk.message.MessageNotification;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.message.RcsMessageListItem;
import com.obvalin.rongtalk.message.WorkingConversation;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.rongtalk.ui.component.RecipientPanel;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.ui.widget.Recipient;
import com.obvalin.rongtalk.ui.widget.RecipientsListDialog;
import com.obvalin.rongtalk.utils.ContactOperationUtil;
import com.obvalin.rongtalk.utils.ContactUtils;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.Closeables;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.obvalin.ucommon.AnimHandler;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.DraftInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.Components.LayoutHelper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MessageActivity extends BaseFragmentForResult implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "MessageActivity";

    /**
     * Compared with friendContactState in showContactOptions to choose which popup items appear;
     * the state itself is computed by MessageUtil.isFriendContact inside updateTitle.
     */
    public static final int CONTACT_FRIEND = 0;
    public static final int CONTACT_STRANGER = 1;

    private ActionBar actionBar;

    /**
     * Added to the list as a header view, so every adapter position read from the list is offset
     * by getHeaderViewsCount; it holds loadingProgress at the top of the list.
     */
    private LinearLayout progressHeader;
    /**
     * Hidden when onMessageLoaded delivers a cursor, and shown or hidden after each loadNextPage
     * depending on whether the cursor reports more pages.
     */
    ProgressBar loadingProgress;
    /**
     * Shown in place of the edit panel whenever the list has at least one checked item;
     * updateBottomBar switches the two.
     */
    private LinearLayout bottomBar;

    /**
     * Created only in createView's creation branch, so it stays null for existing conversations
     * and every use is null-checked.
     */
    private RecipientPanel recipientPanel;
    private RecipientPanel.OnRecipientChangeListener recipientChangeListener;
    ListView messageList;
    EditPanel editPanel;

    /**
     * The three subscriptions are made at the end of createView and cancelled in
     * onFragmentDestroy, so subject events stop reaching views that are being torn down.
     */
    private Subscription sendSubscription;
    private Subscription adapterSubscription;
    private Subscription readySubscription;
    MessageAdapter messageAdapter;
    private AsyncDialog asyncDialog;
    /**
     * Created lazily by adapter event 2 or by prepareForwardMessages and then reused; its pending
     * list is cleared before each new batch so earlier selections do not leak into a new forward.
     */
    private MessageForwarder messageForwarder;
    private ActionBarMenuItem contactMenuItem;
    /**
     * Written only by updateTitle and read when menu item 1 opens the contact options, so it
     * reflects the recipients as of the last title refresh.
     */
    private int friendContactState;
    /**
     * Shared by the contact-options and recipients popups; each setItems call replaces the items
     * the previous popup left, and onBackPressed dismisses it before the fragment may close.
     */
    private ActivityPopUpMenu popUpMenu;

    /**
     * Set on a background thread in loadNextPage and cleared on the UI thread once the page is
     * shown, while both threads read it, so volatile keeps each thread seeing the latest value.
     */
    volatile boolean loadingNextPage;
    /**
     * Set when the edit panel reports it is ready to send, and consumed by scrollToLastIfNeeded,
     * which runs from a delayed post and from list size changes; the first of those to run does
     * the scroll.
     */
    private boolean pendingMoveToLast;
    /**
     * Thin line under the action bar; onScroll shows or hides it. createView also declares a local
     * variable named divider for the bottom bar, which hides this field in that part of the
     * method.
     */
    View divider;

    /**
     * 用于更新UI的handler
     */
    AnimHandler uiHandler = App.mainHandler();

    /**
     * Updated by the layout resize listener from the measured keyboard height; the list's touch
     * listener only clears focus and hides the keyboard while it is true.
     */
    private boolean keyboardShown = false;
    /**
     * Given to the adapter through setMsgListItemHandler. msg.obj is cast to MessageItem and
     * messages without one are dropped; what 2 opens an attachment, what 1 is accepted and
     * ignored, and any other value is only logged.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            MessageItem item = (MessageItem) msg.obj;
            if (item == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    break;

                case 2:
                    displayMessageItem(item);
                    break;

                default:
                    NLog.w(TAG, "Unknown message: " + msg.what);
                    break;
            }
        }

        // Attachment types 1 to 4 open through MessageUtil.viewMmsMessageAttachment with the
        // lazily built AsyncDialog; every other type does nothing.
        private void displayMessageItem(MessageItem item) {
            NLog.i(TAG, "display message item");
            switch (item.mAttachmentType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    MessageUtil.viewMmsMessageAttachment(getParentActivity(), item.mMessageUri, item.mSlideshow,
                            getAsyncDialog());
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Every callback first returns if the fragment is finishing, so conversation events that
     * arrive after the screen starts closing do not touch views or the adapter.
     */
    WorkingConversation.ConversationStatusListener conversationStatusListener = new WorkingConversation.ConversationStatusListener() {
        @Override
        public void onChatModeChange(int chatMode) {
            NLog.i(TAG, "on chat mode change : " + chatMode);
            if (isFinishing()) {
                return;
            }
            updateTitle();
            // In group mode the group URI is handed to the edit panel before setChatMode runs
            // below.
            if (workingConversation.getChatMode() == WorkingConversation.CHAT_MODE_RCS_GROUP) {
                editPanel.setGroupUri(workingConversation.getChatUri());
            }
            if (editPanel != null) {
                editPanel.setChatMode(chatMode);
            }
            if (recipientPanel != null) {
                recipientPanel.setChatMode(chatMode);
            }
        }

        @Override
        public void onSimModeChange(DoubleSimHelper simMode) {
            if (isFinishing()) {
                return;
            }
            updateTitle();
            if (editPanel != null) {
                editPanel.setSimMode(simMode);
            }
        }

        @Override
        public void onRegisterChangedChange(boolean register) {
            if (isFinishing()) {
                return;
            }
            updateTitle();
            if (editPanel != null) {
                editPanel.setRegister(register);
            }
        }

        @Override
        public void onOnlineStateChange(boolean isOnline) {
            NLog.i(TAG, "is online : " + isOnline);
            if (isFinishing()) {
                return;
            }
        }

        @Override
        public void onCanBurnStateChange(boolean canBurn) {
            NLog.i(TAG, "can burn : " + canBurn);
            if (isFinishing()) {
                return;
            }
            if (editPanel != null) {
                editPanel.setCanBurn(canBurn);
            }
        }

        @Override
        public void onMessageLoaded(PagedMergeCursor cursor, PagedMergeCursor lastCursor) {
            NLog.i(TAG, "on message loaded");
            if (isFinishing()) {
                return;
            }
            if (messageAdapter != null) {
                messageAdapter.changeCursor(cursor);
            }
            // The report needs a last cursor, an online V3 login and no earlier report. The flag
            // is set even when moveToLast fails, the user lookup returns null or the call throws,
            // so each screen makes at most one attempt until createView resets it.
            if (lastCursor != null && LoginState.getV3LoginState() == LoginState.ON_LINE && !haveSendReport) {
                if (lastCursor.moveToLast()) {
                    ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(lastCursor);
                    NLog.i(TAG, "wrapper is " + wrapper);
                    // The user is looked up by the international form of the conversation number;
                    // with no cached user no report is sent.
                    UserInfo u = UserInfoCache.getUserInfoByNumber(NgccTextUtils.getInternationalNumber(workingConversation.getNumber()));
                    if (u != null) {
                        try {
                            // Sends the owner, the peer's user id and the imdn id of the newest
                            // row, using status 2 and a single-chat type.
                            RCSMessageManager.msgSetConvStatus(LoginState.getOwnerV3(), String.valueOf(u.getUserId()), wrapper.getChatInfo().getImdnId(),
                                    2, ChatType.SINGLE, null);
                        } catch (Exception e) {
                            NLog.e(TAG, "msgSetConvStatus error is " + e.toString());
                        }
                    }
                }
                haveSendReport = true;
            }

            // The first page to arrive hides any spinner left visible by a page load.
            if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }

        }

        @Override
        public void onContactUpdate(Contact contact) {
            if (isFinishing()) {
                return;
            }
            if (messageAdapter != null) {
                messageAdapter.updateContact(contact);
            }
        }

        @Override
        public void onMessageChange() {
            if (isFinishing()) {
                return;
            }

            // Requeries with the adapter's current cursor, or null when no adapter exists yet.
            workingConversation.queryMessage(messageAdapter == null ? null : messageAdapter.getCursor());
        }

        @Override
        public void onGroupMemberCacheChange() {
            if (isFinishing()) {
                return;
            }
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onConversationStateChange(boolean open) {
            NLog.d(TAG, "onConversationStateChange:" + open);
            if (isFinishing()) {
                return;
            }

            // When the conversation opens, the menu, title, messages and foreground conversation
            // are refreshed. When it closes, the fragment finishes unless the conversation is
            // still being created, so the recipient-picking screen stays open.
            if (open) {
                updateContactMenu();
                updateTitle();
                workingConversation.queryMessage(messageAdapter == null ? null : messageAdapter.getCursor());
                setForegroundConversation(workingConversation.getConversation());
            } else if (!workingConversation.isCreatingConversation()) {
                finishFragment();
            }
        }

        @Override
        public void onFileTransferStateChange() {
            if (isFinishing()) {
                return;
            }
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onContactNameCacheChange() {
            if (isFinishing()) {
                return;
            }
            updateTitle();
        }

        @Override
        public void onGroupStateChange(boolean open) {
            if (isFinishing()) {
                return;
            }
        }
    };
    /**
     * When true, onFragmentCreate skips onConversationShown and listener registration, and
     * onTransitionAnimationEnd runs them once the opening animation completes.
     */
    private boolean animationFlag = false;
    /**
     * Put into the message editor once in createView, only if the editor is empty, and then
     * cleared so later view rebuilds do not reinsert it.
     */
    private String pendingMessageContent = null;
    /**
     * When true the constructor starts an empty conversation even if a number is given, and
     * createView turns that number into recipients in the recipient panel.
     */
    private boolean createFromExistConversation = false;
    /**
     * Raw number argument; it may hold several numbers separated by ";", which both the chat-type
     * choice and createView's recipient split rely on.
     */
    private String number;
    private WorkingConversation workingConversation;

    /**
     * Static, so it is shared by every instance; createView resets it, which gives each newly
     * built screen one report attempt in onMessageLoaded.
     */
    private static boolean haveSendReport = false;


    /**
     * Static accessors for the shared report flag.
     */
    public static boolean isHaveSendReport() {
        return haveSendReport;
    }

    public static void setHaveSendReport(boolean haveSendReport) {
        MessageActivity.haveSendReport = haveSendReport;
    }


    /**
     * Static and read through getForegroundConversation; it is stored only while
     * messageActivityState is true, so the state must be set before the conversation, as onResume
     * does.
     */
    private static MergeConversation foregroundConversation;

    public static void setForegroundConversation(MergeConversation conversation){
        // Example: onPause sets the state to false and then passes null, so null is stored; a call
        // made while the state is false stores null whatever conversation is passed.
        foregroundConversation = messageActivityState ? conversation : null;
    }
    public static MergeConversation getForegroundConversation(){
        // Returns null whenever the screen is not marked active, even if an older conversation is
        // still stored.
        return messageActivityState ? foregroundConversation : null;
    }

    public static final String ARG_IS_ANIMATION = "arg_is_animation";
    public static final String ARG_MESSAGE_CONTENT = "arg_message_content";
    /**
     * 是否是从已有的会话发起新会话
     */
    public static final String ARG_CREATE_FROM_EXIST_CONVERSATION = "arg_create_from_exist_conversation";

    // parameters if arg contain
    public static final String ARG_NUMBER = "number";
    public static final String ARG_CHAT_TYPE = "chat_type";
    /**
     * Static flag set true in onResume and false in onPause; it gates both the setter and the
     * getter of the foreground conversation.
     */
    private static boolean messageActivityState = false;

    public static void setMessageActivityState(boolean messageActivityState) {
        MessageActivity.messageActivityState = messageActivityState;
    }

    /**
     * Null arguments, a missing number or a create-from-existing request all give an empty
     * conversation in creation mode; otherwise the conversation is loaded by number and resolved
     * chat type. The status listener is attached on every path.
     */
    public MessageActivity(Bundle args) {
        super(args);

        if (args != null) {
            // parse chatType and number
            createFromExistConversation = args.getBoolean(ARG_CREATE_FROM_EXIST_CONVERSATION, false);
            // Read before the type is resolved, because the choice below depends on whether it is
            // empty and whether it contains ";".
            number = args.getString(ARG_NUMBER);
            // When a number is given with no chat type or a single one, the type follows the
            // number: one containing ";" is a broadcast and any other is a single chat. A group
            // or other chat type given in the arguments is kept; it defaults to 0 when absent.
            int typeValue = args.getInt(ARG_CHAT_TYPE);
            // Example: number "11;22" with type 0 becomes a broadcast, and "11" with the single
            // type stays single, while a group type value passes through unchanged.
            if (!TextUtils.isEmpty(number) && (typeValue == 0 || typeValue == ChatType.SINGLE.value())) {
                if (number.contains(";")) {
                    typeValue = ChatType.BROADCAST.value();
                } else {
                    typeValue = ChatType.SINGLE.value();
                }
            }

            // get animation flag
            animationFlag = args.getBoolean(ARG_IS_ANIMATION);

            // set initial pending messages
            pendingMessageContent = args.getString(ARG_MESSAGE_CONTENT);

            // init conversation
            if (!TextUtils.isEmpty(number) && !createFromExistConversation) {
                // ChatType.fromInt turns the resolved value into the enum given to
                // WorkingConversation.load.
                ChatType type1 = ChatType.fromInt(typeValue);
                NLog.i(TAG,"type is" + type1.value());
                workingConversation = WorkingConversation.load(number, type1);
            } else {
                // 从头创建
                workingConversation = WorkingConversation.createEmpty();
            }
            NLog.d(TAG, "presentMessageActivity number: " + number + ", type:" + typeValue);
        } else {
            workingConversation = WorkingConversation.createEmpty();
        }
        workingConversation.setConversationStatusListener(conversationStatusListener);
    }

    // create by mergeConversation
    public MessageActivity(Bundle arg, MergeConversation conversation) {
        super(arg);
        // The number and chat-type arguments are not read here, so createFromExistConversation
        // stays false and no recipients are added in createView.
        workingConversation = WorkingConversation.create(conversation);
        workingConversation.setConversationStatusListener(conversationStatusListener);

        if (arg != null) {
            // get animation flag
            animationFlag = arg.getBoolean(ARG_IS_ANIMATION);

            // set initial pending messages
            pendingMessageContent = arg.getString(ARG_MESSAGE_CONTENT);
        }
    }

    /**
     * Built on first use by displayMessageItem and bound to the parent activity current at that
     * moment; later calls return the same dialog.
     */
    AsyncDialog getAsyncDialog() {
        if (asyncDialog == null) {
            asyncDialog = new AsyncDialog(getParentActivity());
        }
        return asyncDialog;
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();

        NLog.i(TAG, "onFragmentCreate, online ? " + LoginState.getOnlineState());
        NLog.i(TAG, "fragment create at " + System.currentTimeMillis());
        NLog.i(TAG, "animation : " + animationFlag);
        if (!animationFlag) {
            onConversationShown();
            workingConversation.registerAllListeners();
        }
        workingConversation.queryMessage(null);

        return true;
    }

    /**
     * Teardown order: audio stops, conversation listeners are removed before marking read so no
     * further callbacks arrive, Rx subscriptions are cancelled, the adapter's cursor is closed and
     * the adapter is detached from the list.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i(TAG, "onFragmentDestroy");
        long current = System.currentTimeMillis();

        // 停止播放声音
        MessageUtil.stopAudio();
        AndroidUtilities.disableAdjustResize(getParentActivity());
        workingConversation.unregisterAllListeners();
        Context context = App.getContext();
        // Marking read again here covers messages that arrived while the screen was open.
        workingConversation.markConversationRead(context);
        MessageUtil.deleteOpenedBurnMessage(context);

        if (recipientPanel != null) {
            recipientPanel.destroy();
        }
        if (sendSubscription != null) {
            sendSubscription.unsubscribe();
        }
        if (readySubscription != null) {
            readySubscription.unsubscribe();
        }
        if (adapterSubscription != null) {
            adapterSubscription.unsubscribe();
        }
        // 关闭游标
        if (messageAdapter != null && messageAdapter.getCursor() != null) {
            // The adapter is detached from the list a few steps later; between these steps it
            // still refers to the now closed cursor.
            Closeables.closeCursor(messageAdapter.getCursor());
        }
        if (editPanel != null) {
            AndroidUtilities.hideKeyboard(editPanel.getMessageEdit());
        }

        // Assumes createView has run, since messageList is only assigned there.
        messageList.setAdapter(null);

        if (!workingConversation.isCreatingConversation()) {
            NLog.i(TAG, "adapter reclaim all items");
        }

        NLog.i(TAG, "fragment destroy = " + (System.currentTimeMillis() - current));
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i(TAG, "createView");
        long current = System.currentTimeMillis();
        Resources res = context.getResources();
        // main layout
        ResizeLayout mainLayout = new ResizeLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(res.getColor(R.color.activity_background));
        NLog.i(TAG, "create step 1 = " + (System.currentTimeMillis() - current));
        // title
        actionBar = new ActionBar(context);
        actionBar.setBackgroundColor(res.getColor(R.color.message_activity_title_background));
        actionBar.setBackButtonImage(R.drawable.btn_back_selector_blue);
        actionBar.setTitleTextColor(context.getResources().getColor(R.color.message_title));
        actionBar.setTitleTextSize(18);
        popUpMenu = new ActivityPopUpMenu(getParentActivity());

        ActionBarMenu menu = actionBar.createMenu();
        // Item id 6 comes back through onMenuItemSelected, where case 6 opens UserInfoActivity for
        // the conversation number.
        contactMenuItem = menu.addItem(6, R.drawable.personal_selector);
        // Does nothing while a conversation is being created, so the item keeps its default
        // visibility until onConversationStateChange calls it again.
        updateContactMenu();
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                MessageActivity.this.onMenuItemSelected(id);
            }
        });
        mainLayout.addView(actionBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        NLog.i(TAG, "create step 2 = " + (System.currentTimeMillis() - current));

        // Resets the shared report flag so this newly built screen may send its one status report.
        setHaveSendReport(false);

        divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.chat_divider_color));
        // One dp high and invisible at first; onScroll shows it when the list is scrolled away
        // from the top.
        mainLayout.addView(divider, LayoutParams.MATCH_PARENT, AndroidUtilities.dp(1));
        divider.setVisibility(View.INVISIBLE);


        // init recipient panel
        if (workingConversation.isCreatingConversation()) {
            NLog.i(TAG, "conversation id null, create a new conversation");
            actionBar.setVisibility(View.GONE);
            recipientPanel = new RecipientPanel(context);
            LinearLayout.LayoutParams recipientParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 56);
            recipientParams.weight = 1;
            mainLayout.addView(recipientPanel, recipientParams);
            recipientPanel.setChatMode(workingConversation.getChatMode());
            recipientPanel.setFragment(this);
            // Passes each recipient change to the conversation, then refreshes the edit panel's
            // readiness; only chat mode 3 gets the conversation number, and other modes clear it.
            // Returning false is what the panel receives back.
            recipientChangeListener = new RecipientPanel.OnRecipientChangeListener() {
                @Override
                public boolean onRecipientChange(Recipient[] recipients) {
                    MessageActivity.this.workingConversation.onRecipientChange(recipients);
                    if (editPanel != null) {
                        editPanel.setRecipientReady(workingConversation.isRecipientReady());
                        if (3 == workingConversation.getChatMode()) {
                            editPanel.setNumber(workingConversation.getNumber());
                        } else {
                            editPanel.setNumber(null);
                        }
                    }
                    return false;
                }
            };
            recipientPanel.setOnRecipientChangeListener(recipientChangeListener);
        }

        // create message list
        messageList = new ListView(context) {

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }

            // 高度恰好缩小1时不滚动到底部
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                NLog.d(TAG, String.format("listView onSizeChanged: %d %d %d %d", w, h, oldw, oldh));
                super.onSizeChanged(w, h, oldw, oldh);
                // Example: the keyboard opens and the height drops from 1500 to 900, so the
                // pending scroll runs; a drop from 1000 to 999 skips it. Growth gives a negative
                // difference and also runs it.
                if (oldh - h != 1) {
                    scrollToLastIfNeeded();
                }
            }
        };
        messageList.setHorizontalScrollBarEnabled(false);
        messageList.setVerticalScrollBarEnabled(false);
        messageList.setDividerHeight(0);
        messageList.setDivider(null);
        messageList.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
        messageList.setBackgroundColor(res.getColor(android.R.color.white));

        // The adapter is built only once per instance, so rebuilding the view reuses it together
        // with its handler and activity links.
        if(messageAdapter == null){
            messageAdapter = new MessageAdapter(context, messageList, null);
            messageAdapter.setMessageActivity(this);
            messageAdapter.setMsgListItemHandler(messageHandler);
        }

        progressHeader = new LinearLayout(context);
        progressHeader.setOrientation(LinearLayout.VERTICAL);
        progressHeader.setGravity(Gravity.CENTER);
        progressHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        loadingProgress = new ProgressBar(context);
        progressHeader.addView(loadingProgress, LayoutHelper.createLinear(28, 28));
        // Header and footer are added before setAdapter, which ListView requires on platform
        // versions before API 19.
        messageList.addHeaderView(progressHeader);
        loadingProgress.setVisibility(View.GONE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        MessageActivity fragment = this;
        layout.setBackgroundColor(fragment.getParentActivity().getResources().getColor(android.R.color.white));
        // A footer at least 10dp high leaves a gap below the last message.
        layout.setMinimumHeight(AndroidUtilities.dp(10));
        messageList.addFooterView(layout);

        messageList.setAdapter(messageAdapter);

        // Returning false lets the list keep scrolling and receiving clicks after the keyboard and
        // panels are dismissed.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editPanel != null && keyboardShown) {
                    NLog.i("MessageActivity", "hideKeyboard");
                    EditText messageEdit = editPanel.getMessageEdit();
                    messageEdit.clearFocus();
                    AndroidUtilities.hideKeyboard(messageEdit);
                }
                if (editPanel != null && editPanel.isAnyPanelOpen()) {
                    editPanel.hideAllPanel(true);
                }
                return false;
            }
        });

        // Rows moved to the scrap heap are told so, giving RcsMessageListItem a hook when its view
        // leaves the screen.
        messageList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof RcsMessageListItem) {
                    ((RcsMessageListItem) view).onMovedToScrapHeap();
                }
            }
        });

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0);
        // Both pause flags are false, so image loading continues during scrolls and flings; the
        // parent's callbacks are still invoked before the list's own handling.
        messageList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false) {

            // Starts at -1, so the first scroll event only records the position:
            // loadPreviousPageIfNeeded returns because -1 is not greater than any position.
            private int lastFirstVisiblePosition = -1;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
                int firstVisiblePosition = messageList.getFirstVisiblePosition();
                if (lastFirstVisiblePosition != firstVisiblePosition) {
                    loadPreviousPageIfNeeded(lastFirstVisiblePosition, firstVisiblePosition);
                    lastFirstVisiblePosition = firstVisiblePosition;
                }
                // Divider rules: bottom reached but not top hides the panel line and shows the
                // divider; top but not bottom shows the line and hides the divider; both, meaning
                // everything fits, hides both; any other position shows both. Example: count 30,
                // first 0 and last 29 hide both.
                if (editPanel != null) {
                    editPanel.showDivideLine(true);
                    divider.setVisibility(View.VISIBLE);
                    //最后一行
                    if (messageList.getLastVisiblePosition() == messageList.getCount() - 1 && messageList.getFirstVisiblePosition() !=  0) {
                        editPanel.showDivideLine(false);
                        divider.setVisibility(View.VISIBLE);
                    }
                    //第一行
                    if (messageList.getFirstVisiblePosition() == 0 && messageList.getLastVisiblePosition() != messageList.getCount() - 1) {
                        editPanel.showDivideLine(true);
                        divider.setVisibility(View.INVISIBLE);
                    }
                    if (messageList.getFirstVisiblePosition() == 0 && messageList.getLastVisiblePosition() == messageList.getCount() - 1) {
                        editPanel.showDivideLine(false);
                        divider.setVisibility(View.INVISIBLE);

                    }
                }
                // The adapter gets the same scroll callbacks for its own use; it is created in
                // this method before the listener is set.
                messageAdapter.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                messageAdapter.onScrollStateChanged(view, scrollState);
            }

            // Loads older messages only on an upward move that lands on position 0, the header.
            // Example: going from 3 to 0 triggers a load; going from 0 to 2 or staying at 0 does
            // not.
            private void loadPreviousPageIfNeeded(int lastVisible, int firstVisibleItem) {
                if (lastVisible <= firstVisibleItem) {
                    return;
                }
                if (firstVisibleItem != 0) {
                    return;
                }
                // Needs visible children and a paged cursor; any other cursor type cannot be
                // extended.
                if (messageList.getChildCount() == 0 || messageAdapter == null || messageAdapter.getCursor() == null
                        || !(messageAdapter.getCursor() instanceof PagedMergeCursor)) {
                    return;
                }
                final PagedMergeCursor cursor = (PagedMergeCursor) messageAdapter.getCursor();
                // The flag is checked here on the UI thread and again on the worker thread just
                // before loading.
                if (loadingNextPage || !cursor.hasMore()) {
                    return;
                }

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!loadingNextPage) {
                            loadNextPage(cursor);
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Runs on the worker thread: it records the row count, grows the cursor by up to 20
            // rows, then posts UI work that keeps the message the user was looking at in place.
            private void loadNextPage(final PagedMergeCursor cursor) {
                loadingNextPage = true;
                final int cursorCount = cursor.getCount();
                cursor.nextPage(20);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 40 rows grow to 60, so the increment is 20. A first visible
                        // position of 0 is raised to the header count of 1, the view at index 1
                        // has top 12, and setSelectionFromTop(21, 12) puts that same message back
                        // at 12 pixels.
                        int incrementCount = cursor.getCount() - cursorCount;
                        int last = messageList.getFirstVisiblePosition();
                        if (last < messageList.getHeaderViewsCount()) {
                            last = messageList.getHeaderViewsCount();
                        }
                        View view = messageList.getChildAt(last);
                        int index = view != null ? view.getTop() : 0;
                        NLog.d(TAG, "loadNextPage:" + incrementCount + "last:" + messageList.getFirstVisiblePosition() + " setSelection:" + last);
                        messageAdapter.notifyDataSetChanged();
                        messageList.setSelectionFromTop(last + incrementCount, index);
                        //判断是否显示加载进度
                        if (cursor.hasMore()) {
                            loadingProgress.setVisibility(View.VISIBLE);
                        } else {
                            loadingProgress.setVisibility(View.GONE);
                        }
                        // Cleared only after the list has been repositioned on the UI thread, so a
                        // new page can be requested only once the previous one is shown.
                        loadingNextPage = false;
                    }
                });
            }
        });

        // Height 0 with weight 1 makes the list fill the space left by the action bar, recipient
        // panel, edit panel and bottom bar.
        listParams.weight = 1;
        mainLayout.addView(messageList, listParams);
        // hide the messageList before creation is complete
        if (workingConversation.isCreatingConversation()) {
            messageList.setVisibility(View.GONE);
        }
        NLog.i(TAG, "create step 3 = " + (System.currentTimeMillis() - current));
        // edit panel
        editPanel = new EditPanel(context);
        mainLayout.addView(editPanel, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The prefilled content only goes into an empty editor and is cleared afterwards.
        if (!TextUtils.isEmpty(pendingMessageContent) && TextUtils.isEmpty(editPanel.getMessageEdit().getText().toString())) {
            editPanel.getMessageEdit().setText(pendingMessageContent);
            pendingMessageContent = null;
        }
        editPanel.setActivity(getParentActivity());
        editPanel.setBaseFragment(this);
        // Initial panel state comes from the current SIM mode, the login state, the conversation's
        // recipient readiness and its burn ability; later changes arrive through the status
        // listener.
        editPanel.setSimMode(DoubleSimHelper.current());
        editPanel.setRegister(LoginState.getOnlineState() == LoginState.ON_LINE);
        editPanel.setRecipientReady(workingConversation.isRecipientReady());
        editPanel.setCanBurn(workingConversation.getCanBurn());
        // Mode 4 gets the group URI and a CC watcher on the editor; mode 3 gets the conversation
        // number.
        if (4 == workingConversation.getChatMode()) {
            editPanel.setGroupUri(workingConversation.getChatUri());
            editPanel.addGroupCCWatcher();
        } else if (3 == workingConversation.getChatMode()) {
            editPanel.setNumber(workingConversation.getNumber());
        }
        editPanel.setChatMode(workingConversation.getChatMode());
        // The starting line and divider state match what onScroll sets when the whole list fits on
        // screen.
        editPanel.showDivideLine(false);
        divider.setVisibility(View.INVISIBLE);

        // bottom bar
        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(res.getColor(R.color.activity_background));
        // This local variable hides the divider field for the rest of the method; it only draws
        // the line at the top of the bottom bar.
        View divider = new View(context);
        divider.setBackgroundColor(res.getColor(R.color.activity_divider_color));
        bottomBar.addView(divider, LayoutParams.MATCH_PARENT, AndroidUtilities.dp(1));

        LinearLayout buttonView = new LinearLayout(context);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setWeightSum(3);
        // forward
        LinearLayout.LayoutParams buttonViewParam = LayoutHelper
                .createLinear(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        buttonViewParam.weight = 1;
        LinearLayout forwardView = new LinearLayout(context);
        forwardView.setOrientation(LinearLayout.HORIZONTAL);
        forwardView.setGravity(Gravity.CENTER);
        forwardView.setId(R.id.message_button_forward);
        forwardView.setOnClickListener(this);
        TextView forwardText = new TextView(context);
        forwardText.setText(R.string.rt_forward);
        forwardView.addView(forwardText, LayoutHelper.createLinear(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonView.addView(forwardView, buttonViewParam);

        // collect
        LinearLayout collectView = new LinearLayout(context);
        collectView.setOrientation(LinearLayout.HORIZONTAL);
        collectView.setGravity(Gravity.CENTER);
        collectView.setId(R.id.message_button_collect);
        collectView.setOnClickListener(this);
        TextView collectText = new TextView(context);
        collectText.setText(R.string.rt_message_collect);
        collectView.addView(collectText, LayoutHelper.createLinear(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonView.addView(collectView, buttonViewParam);

        // delete
        LinearLayout deleteView = new LinearLayout(context);
        deleteView.setOrientation(LinearLayout.HORIZONTAL);
        deleteView.setGravity(Gravity.CENTER);
        deleteView.setId(R.id.message_button_delete);
        deleteView.setOnClickListener(this);
        TextView deleteText = new TextView(context);
        deleteText.setText(R.string.rt_delete);
        deleteView.addView(deleteText, LayoutHelper.createLinear(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonView.addView(deleteView, buttonViewParam);

        bottomBar.addView(buttonView, LayoutParams.MATCH_PARENT, AndroidUtilities.dp(56));
        // Hidden until updateBottomBar sees checked rows.
        bottomBar.setVisibility(View.GONE);
        mainLayout.addView(bottomBar, LayoutHelper.createLinear(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        NLog.i(TAG, "create step 4 = " + (System.currentTimeMillis() - current));
        //完成创建
        fragmentView = mainLayout;

        // Adapter events are delivered on the thread behind uiHandler, so handleAdapterEvent may
        // touch views.
        Observable<MessageAdapter.AdapterEvent> msgOb = messageAdapter.getSubject().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.handlerThread(uiHandler));
        NLog.i(TAG, "adapter subscribe got observable = " + (System.currentTimeMillis() - current));
        adapterSubscription = msgOb.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                MessageAdapter.AdapterEvent e = (MessageAdapter.AdapterEvent) o;
                handleAdapterEvent(e);
            }

            public void handleAdapterEvent(MessageAdapter.AdapterEvent e) {
                if (e != null) {
                    int event = e.event;                 // 事件int值
                    NLog.i(TAG, "event is " + event);
                    // Event 2 forwards exactly one message: the pending list is cleared, that
                    // message is queued and the forward chooser opens. Any other event only
                    // refreshes the bottom bar from the current selection.
                    if (event == 2) {
                        if (messageForwarder == null) {
                            messageForwarder = new MessageForwarder();
                        }
                        messageForwarder.clearPendingForwardMessage();
                        messageForwarder.pendingForwardMessage((ChatInfoWrapper) e.msg);
                        showForwardChooser();
                    } else {
                        updateBottomBar();
                    }
                }
            }
        });
        NLog.i(TAG, "adapter subscribe = " + (System.currentTimeMillis() - current));
        Observable<List<ChatInfo>> pubSubject = editPanel.getSubject().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.handlerThread(uiHandler));
        NLog.i(TAG, "panel subscribe got observable = " + (System.currentTimeMillis() - current));
        // No observeOn here, so the handler posts to uiHandler; every ready event, whatever its
        // value, marks a pending scroll and retries it 300 ms later, after layout has settled.
        readySubscription = editPanel.getReadySendSubject().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                Boolean b = (Boolean) o;
                handleReadyState(b);
            }

            public void handleReadyState(Boolean b) {
                NLog.d(TAG, "ready:" + b + "adapter:" + String.valueOf(messageAdapter));
                pendingMoveToLast = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToLastIfNeeded();
                    }
                }, 300);
            }
        });
        // Lists of messages to send are delivered on uiHandler's thread and passed straight to
        // sendMessages.
        sendSubscription = pubSubject.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                List<ChatInfo> chatInfos = (List<ChatInfo>) o;
                handleChatInfoList(chatInfos);
            }

            public void handleChatInfoList(List<ChatInfo> list) {
                sendMessages(list);
            }

        });
        NLog.i(TAG, "panel subscribe = " + (System.currentTimeMillis() - current));
        // Burn-mode toggles in the panel are stored on the conversation through setBurnMode.
        editPanel.setOnBurnModeChangeListener(new EditPanel.OnBurnModeChangeListener() {
            @Override
            public void onBurnModeChange(boolean burnMode) {
                setBurnMode(burnMode);
            }
        });
        // After a resize, a measured keyboard taller than 50dp counts as shown and its height is
        // saved. Otherwise the last saved height is passed with the shown flag false.
        mainLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int old_w, int old_h) {
                NLog.i(TAG, "layout on resize, w = " + w + ", h = " + h + ", old w = " + old_w + ", old h = " + old_h);
                if(fragmentView == null){
                    NLog.i(TAG, "root view is null");
                    return;
                }
                int keyboardHeight = getKeyboardHeight();
                NLog.i(TAG, "keyboard height : " + keyboardHeight);
                if (keyboardHeight > AndroidUtilities.dp(50)) {
                    keyboardShown = true;
                    SharedPreferencesUtil.saveKeyboardHeight(keyboardHeight);
                    editPanel.onSizeChange(keyboardHeight, keyboardShown);
                } else {
                    keyboardShown = false;
                    editPanel.onSizeChange(SharedPreferencesUtil.getKeyboardHeight(), keyboardShown);
                }
            }
        });
        // Creating from an existing conversation turns each ";"-separated number into a recipient
        // named from ContactsNameCache; the panel exists because such a conversation starts in
        // creation mode.
        if (createFromExistConversation && !TextUtils.isEmpty(number) && recipientPanel != null) {
            // 从已有联系人创建会话
            String rawNumbers[] = number.split(";");
            for (String rawNumber : rawNumbers) {
                recipientPanel.addRecipient(new Recipient().setNumber(rawNumber).setName(ContactsNameCache.get(rawNumber)));
            }
        }
        NLog.i(TAG, "workingConversation.getNumber() is " + workingConversation.getNumber());
        // When no user info is cached for the conversation's international number, UserInfoHelper
        // is asked to update it, and the title can then pick it up.
        if (UserInfoCache.getUserInfoByNumber(NgccTextUtils.getInternationalNumber(workingConversation.getNumber())) == null) {
            UserInfoHelper.updateUser(context, NgccTextUtils.getInternationalNumber(workingConversation.getNumber()));
        }
        NLog.i(TAG, "fragment create view = " + (System.currentTimeMillis() - current));
        return fragmentView;
    }

    /**
     * One-shot: the flag is cleared whether or not a scroll happened. Example: a ready event sets
     * it, a list resize scrolls and clears it, and the delayed retry 300 ms later does nothing.
     */
    private void scrollToLastIfNeeded() {
        NLog.d(TAG, "moveToLastIfNeeded:" + pendingMoveToLast);
        if (pendingMoveToLast && messageAdapter != null) {
            messageAdapter.setSelectionToLast();
        }
        pendingMoveToLast = false;
    }

    /**
     * Reports size changes from onMeasure to a single listener; the activity uses it to detect the
     * soft keyboard.
     */
    public static class ResizeLayout extends LinearLayout {

        private OnResizeListener resizeListener;

        public void setOnResizeListener(OnResizeListener l) {
            resizeListener = l;
        }

        public ResizeLayout(Context context) {
            super(context);
        }

        public ResizeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public interface OnResizeListener {
            void onResize(int w, int h, int oldw, int oldh);
        }

        int lastWidth = -1;
        int lastHeight = -1;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            NLog.d(TAG, "onMeasure: w:" + MeasureSpec.getSize(widthMeasureSpec) + ", h:" + MeasureSpec.getSize(heightMeasureSpec));
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            // Measurement always records the size, but the listener fires only after a positive
            // width has been recorded and the size then changes. Example: 1080x1920 followed by
            // 1080x1200 fires once with the old values as the last two arguments, before the
            // layout is measured.
            if (lastWidth > 0 && (lastWidth != w || lastHeight != h) && resizeListener != null) {
                resizeListener.onResize(w, h, lastWidth, lastHeight);
            }
            lastWidth = w;
            lastHeight = h;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Start and stop are forwarded to the edit panel only; the conversation listeners follow
     * fragment creation and destruction instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        NLog.d(TAG, "on start");
        if (editPanel != null) {
            editPanel.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NLog.d(TAG, "on stop");
        if (editPanel != null) {
            editPanel.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.i(TAG, "onResume");
        long current = System.currentTimeMillis();

        AndroidUtilities.enableAdjustResize(getParentActivity());
        updateTitle();
        if (editPanel != null) {
            editPanel.onResume();
            
            if (TextUtils.isEmpty(editPanel.getMessageEdit().getText())) {
                DraftInfo draft;
                // Existing conversations keep their own draft; a conversation still being created
                // uses the shared draft slot 0, which sendMessages clears once creation completes.
                if (!workingConversation.isCreatingConversation()) {
                    draft = workingConversation.getConversation().loadDraft();
                } else {
                    draft = MessageHelper.loadDraft(getParentActivity(), 0);
                }
                if (draft != null && !TextUtils.isEmpty(draft.getDraft())) {
                    // The CC watcher is removed while the draft text is set, so restoring text
                    // does not pass through it, and is added back afterwards.
                    editPanel.removeGroupCCWatcher();
                    EditText edit = editPanel.getMessageEdit();
                    edit.setText(draft.getDraft());
                    editPanel.addGroupCCWatcher();
                    // Moves the cursor to the end of the restored draft.
                    if (edit.length() > 0) {
                        edit.setSelection(edit.length());
                    }
                }
            }
        }
        if(getParentActivity() != null){
            // The state must be true before setForegroundConversation, or the setter would store
            // null.
            setMessageActivityState(true);
            setForegroundConversation(workingConversation.getConversation());
            notifyItemsVisible(true);
            messageAdapter.notifyDataSetChanged();
            NLog.i(TAG, "fragment on resume = " + (System.currentTimeMillis() - current));
            messageAdapter.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NLog.i(TAG, "onPause");
        if (editPanel != null) {
            if (!workingConversation.isCreatingConversation()) {
                workingConversation.getConversation().saveDraft(editPanel.getMessageEdit().getText().toString());
            } else {
                MessageHelper.saveDraft(getParentActivity(), 0, editPanel.getMessageEdit().getText().toString());
            }
            EditText edit = editPanel.getMessageEdit();
            edit.clearFocus();
            AndroidUtilities.hideKeyboard(edit);
            editPanel.onPause();
        }


        if(!MessageUtil.isPlayingAudioByEarpiece()){
            MessageUtil.stopAudio();
        }

        // The state goes false first, so the next call stores null.
        setMessageActivityState(false);
        setForegroundConversation(null);

        workingConversation.markConversationRead(App.getContext());

        notifyItemsVisible(false);
    }


    /**
     * Rows hear they are hidden as soon as a closing transition starts, before onPause.
     */
    @Override
    protected void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        NLog.i(TAG, "onTransitionAnimationStart isOpen " + isOpen + ", backward " + backward);
        if (!isOpen) {
            notifyItemsVisible(false);
        }
    }

    @Override
    protected void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        NLog.i(TAG, "onTransitionAnimationEnd isOpen " + isOpen + ", backward " + backward);
        if (isOpen && !backward) {
            onConversationShown();
            workingConversation.registerAllListeners();
            workingConversation.queryMessage(messageAdapter == null ? null : messageAdapter.getCursor());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (editPanel != null && editPanel.isAnyPanelOpen()) {
            editPanel.hideAllPanel(true);
            return false;
        }
        if (popUpMenu != null && popUpMenu.isShowing()) {
            popUpMenu.dismiss();
            return false;
        }
        return super.onBackPressed();
    }

    /**
     * Walks the list's child views and forwards visibility to each RcsMessageListItem; null
     * children and views of other types are skipped.
     */
    private void notifyItemsVisible(boolean visible) {
        if (messageList == null) {
            return;
        }
        for (int i = 0; i <= messageList.getChildCount(); i++) {
            View child = messageList.getChildAt(i);
            if (child != null && child instanceof RcsMessageListItem) {
                ((RcsMessageListItem) child).onVisible(visible);
            }
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        NLog.i(TAG, "on activity result fragment, request code = " + requestCode + ", result code = " + resultCode);
        editPanel.onActivityResultFragment(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentResult(int req, int result, Bundle data) {
        super.onFragmentResult(req, result, data);
        switch (req) {
            case 65515:
                if (result == 65535) {
                    // Captured before posting, so the background delete works on the conversation
                    // as it was at this moment, even though the fragment is removed right after.
                    final MergeConversation conversation = workingConversation.getConversation();
                    App.asyncHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (conversation != null) {
                                conversation.blockingDelete(false);
                            }
                        }
                    });
                    removeSelfFromStack();
                } else if (result == 65534) {
                    removeSelfFromStack();
                }
                break;

            case 65518:
                if(result == 65519){
                    removeSelfFromStack();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NLog.i(TAG, "onConfigurationChanged");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_button_forward:
                // forward
                forwardCheckedMessages();
                updateBottomBar();
                messageAdapter.notifyDataSetChanged();
                break;
            case R.id.message_button_collect:
                // collect
                collectCheckedMessages();
                updateBottomBar();
                messageAdapter.notifyDataSetChanged();
                break;
            case R.id.message_button_delete:
                // delete
                deleteCheckedMessages();
                updateBottomBar();
                messageAdapter.notifyDataSetChanged();
                break;
            // This id has no view created in this class; the case only shows a toast.
            case R.id.message_activity_choose_contact_button:
                showToast("CHOOSE CONTACT");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemClick");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    private void onMenuItemSelected(int id) {
        // Reads the number fresh from the conversation. -1 finishes, 6 opens user info, 1 opens
        // contact options with a leading "+86" removed, 0 places a call or shows a toast when the
        // number is empty, and 3 and 5 both show the recipients popup.
        App.getContext();
        String number = workingConversation.getNumber();
        switch (id) {
            case -1:
                finishFragment();
                break;
            case 6:
                presentFragment(new UserInfoActivity(number));
                break;
            case 1:
                if (!TextUtils.isEmpty(number)) {
                    // Example: "+86123" becomes "123"; numbers without that prefix pass unchanged.
                    if (number.startsWith("+86")) {
                        number = number.substring(3, number.length());
                    }
                    showContactOptions(friendContactState, number);
                } else {
                    NLog.i(TAG, "number is null when contact menu item is clicked");
                }
                break;
            case 0:
                if (TextUtils.isEmpty(number)) {
                    showToast("号码为空");
                } else {
                    ContactOperationUtil.singleCall(getParentActivity(), number);
                }
                break;

            case 3:
                showRecipientsPopup(MessageUtil.getRecips(workingConversation.getConversation().getRecipients()));
                break;
            case 5:
                showRecipientsPopup(MessageUtil.getRecips(workingConversation.getConversation().getRecipients()));
                break;
        }
    }

    /**
     * Runs after creation or after the opening transition. In creation mode it focuses the
     * recipients editor and opens the keyboard. It then marks the conversation read, deletes
     * opened burn messages and cancels two notifications by id.
     */
    private void onConversationShown() {
        NLog.i(TAG, "onTransitionEndOrAfterCreate");
        if (workingConversation.isCreatingConversation()) {
            // focus on editor text
            if (recipientPanel == null || recipientPanel.getRecipientsEditor() == null) {
                // Without a recipients editor the method returns here, skipping the read marking
                // and notification cancelling below.
                return;
            }
            recipientPanel.getRecipientsEditor().requestFocus();
            AndroidUtilities.showKeyboard(recipientPanel.getRecipientsEditor());
        }

        Context context = App.getContext();
        workingConversation.markConversationRead(context);
        MessageUtil.deleteOpenedBurnMessage(context);

        MessageNotification.cancelNotification(context, -1);
        MessageNotification.cancelNotification(context, 98572349);
    }

    private boolean canSendMessages(List<ChatInfo> chatInfos) {
        // Checks in order: non-empty list, one content type per batch, ready recipients, then
        // default SMS app outside RCS mode; the first failing check stops sending, with a toast in
        // each case except unready recipients.
        if (chatInfos == null || chatInfos.size() < 1) {
            // 没有chatInfo不可发送
            showToast(R.string.rt_chat_please_input_content);
            return false;
        }

        // 批量发送类型检查
        if (chatInfos.size() > 1) {
            // Messages with a null content type are left out of the set. Example: TEXT and TEXT
            // pass, TEXT and PICTURE are rejected, and TEXT with a null type passes.
            HashSet<Integer> types = new HashSet<>(1);
            for (ChatInfo info : chatInfos) {
                if(info.getContentType() != null){
                    types.add(info.getContentType().value());
                }
            }
            if (types.size() > 1) {
                // 仅支持同一类型消息发送
                showToast(R.string.rt_chat_batch_send_need_same_type);
                return false;
            }
        }

        // 接收人是否就绪
        if (!workingConversation.isRecipientReady()) {
            return false;
        }

        // 非RCS模式检查默认短信
        if (!workingConversation.isChatModeRCS() && !MessageUtil.promptToBeDefaultSmsApp(getParentActivity())) {
            showToast(R.string.rt_set_me_as_default);
            return false;
        }

        return true;
    }

    private void sendMessages(List<ChatInfo> chatInfos) {
        // Sends when canSendMessages agrees; a batch of more than one shows a progress dialog for
        // the duration of the send.
        if (canSendMessages(chatInfos)) {
            if(chatInfos.size() > 1){
                NLog.d(TAG,"show Processing");
                LaunchActivity.showProgressDialog(getParentActivity(), R.string.rt_processing_with_dot, false);
            }

            // Read before sending, because the send ends creation mode and the UI switch below
            // depends on the earlier state.
            boolean wasCreating = workingConversation.isCreatingConversation();
            Context context = App.getContext();
            workingConversation.sendMessage(context, chatInfos, App.asyncHandler());

            if (wasCreating) {
                // 会话创建完成
                MessageHelper.saveDraft(getParentActivity(), 0, "");
                // After the first send the recipient panel stops listening and hides, the shared
                // slot-0 draft is cleared, and the list and action bar appear.
                if (recipientPanel != null) {
                    NLog.i(TAG, "recipientPanel is visible");
                    recipientPanel.setOnRecipientChangeListener(null);
                    recipientPanel.setVisibility(View.GONE);
                } else {
                    NLog.i(TAG, "conversation is null, recipient panel is null");
                }

                messageList.setVisibility(View.VISIBLE);
                if (actionBar != null) {
                    actionBar.setVisibility(View.VISIBLE);
                }

            }

            // The dismiss is queued on the async handler and then posted to the main handler, so
            // the dialog closes only after work queued on the async handler ahead of it has run.
            if(chatInfos.size() > 1){
                //等待发送消息
                App.asyncHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        App.mainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                LaunchActivity.hideProgressDialog();
                            }
                        });
                    }
                });
            }

            // Scrolls to the newest message right after sending.
            if(messageAdapter != null){
                messageAdapter.setSelectionToLast();
            }
        }
    }

    private void updateTitle() {
        // Does nothing without an action bar or while creating. It also refreshes
        // friendContactState. Modes 1 and 3 show emojified names or the default chat title, 4, 6
        // and 8 leave the title untouched, 5 falls back to the conversation title and then the
        // broadcast label, 9 works like 1, and any other mode uses the default title.
        NLog.i(TAG, "setTitle, chat mode = " + workingConversation.getChatMode());
        if (actionBar == null || workingConversation.isCreatingConversation() ) {
            // conversation is newly create, do nothing
            return;
        }

        int chatMode = workingConversation.getChatMode();
        MergeConversation conversation = workingConversation.getConversation();
        ContactList recipients = conversation.getRecipients();
        String recipientStr = MessageUtil.formatNames(recipients);
        friendContactState = MessageUtil.isFriendContact(recipients);

        switch (chatMode) {
            case 1:
            case 3:
                SpannableString title = TextUtils.isEmpty(recipientStr) ? new SpannableString(getResString(R.string.rt_chat_title))
                        : EmojiconUtils.emojify(getParentActivity(), recipientStr);
                actionBar.setTitle(title);
                break;

            case 4:
            case 6:
            case 8:
                break;

            case 5:

                if (TextUtils.isEmpty(recipientStr)) {
                    recipientStr = conversation.getTitle();
                }
                String broadcastTitle = TextUtils.isEmpty(recipientStr) ? getResString(R.string.rt_chat_broadcast) : recipientStr;
                actionBar.setTitle(broadcastTitle);
                // Broadcast and mode-9 chats with more than one recipient show a count subtitle;
                // for 3 recipients the format gets "3".
                if (recipients.size() > 1) {
                    actionBar.setSubtitle(getFormattedString(R.string.rt_contact_count,
                            new String[]{String.valueOf(recipients.size())}));
                }
                break;

            case 9:

                title = TextUtils.isEmpty(recipientStr) ? new SpannableString(getResString(R.string.rt_chat_title))
                        : EmojiconUtils.emojify(getParentActivity(), recipientStr);
                actionBar.setTitle(title);
                if (recipients.size() > 1) {
                    actionBar.setSubtitle(getFormattedString(R.string.rt_contact_count,
                            new String[]{String.valueOf(recipients.size())}));
                }
                break;

            default:
                actionBar.setTitle(getResString(R.string.rt_chat_title));
                break;
        }
        //添加免打扰提示
        if (MessageUtil.needMute(conversation)) {
            // Muted conversations get a title icon on the right; otherwise setTitleIcon(0, 0)
            // removes it.
            actionBar.setTitleIcon(R.drawable.no_disturbing_icon_pre, Gravity.RIGHT);
        } else {
            actionBar.setTitleIcon(0, 0);
        }
    }

    /**
     * Both string helpers read from the application context, so they work whatever the parent
     * activity's state.
     */
    private String getResString(int id) {
        return App.getContext().getString(id);
    }

    private String getFormattedString(int resId, String... formatArgs) {
        return App.getContext().getString(resId, formatArgs);
    }

    /**
     * Only records burn mode on the conversation; the panel already shows the change.
     */
    private void setBurnMode(boolean enable) {
        NLog.i(TAG, "changeBurnMode, burn = " + enable);
        workingConversation.setInBurnMode(enable);
    }


    /**
     * Exactly one of the bottom bar and the edit panel is visible: a checked count above 0 shows
     * the bar, and 0 restores the panel.
     */
    private void updateBottomBar() {
        NLog.i(TAG, "updateButton");
        int count = messageList.getCheckedItemCount();
        NLog.i(TAG, "count = " + count);
        if (count > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            editPanel.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.GONE);
            editPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only modes 1 and 3 show the contact item; every other mode hides it, and during creation its
     * visibility is left alone.
     */
    private void updateContactMenu() {
        if (!workingConversation.isCreatingConversation()) {
            switch (workingConversation.getChatMode()) {
                case 1:
                case 3:
                    contactMenuItem.setVisibility(View.VISIBLE);
                    break;

                case 4:
                case 5:
                case 9:
                default:
                    contactMenuItem.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Checked rows are read before clearChoices, since clearing first would leave nothing to
     * collect; each message is then removed one at a time through MessageUtil.
     */
    private void deleteCheckedMessages() {
        NLog.i(TAG, "deleteCheckedMessage");
        if (messageList == null || workingConversation == null) {
            return;
        }

        // 获取选中消息
        List<ChatInfoWrapper> deleteWrapperList = getCheckedMessages();
        // 消除所有checked
        messageList.clearChoices();
        messageList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // 删除
        NLog.i(TAG, "ready to delete " + deleteWrapperList.size() + " messages");
        for (ChatInfoWrapper wrapper : deleteWrapperList) {
            MessageUtil.removeMessage(getParentActivity(),wrapper);
        }
    }

    /**
     * Same flow as deleting: capture the checked rows, clear the selection, then collect each
     * message through MessageUtil.
     */
    private void collectCheckedMessages() {
        NLog.i(TAG, "collectCheckedMessage");
        if (messageList == null || workingConversation == null) {
            return;
        }

        // 获取选中消息
        List<ChatInfoWrapper> collectWrapperList = getCheckedMessages();
        // 消除所有checked
        messageList.clearChoices();
        messageList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // 收藏
        NLog.i(TAG, "ready to collect " + collectWrapperList.size() + " messages");
        for (ChatInfoWrapper wrapper : collectWrapperList) {
            MessageUtil.collectMessage(getParentActivity(),wrapper);
        }

    }

    /**
     * Scans the selection for any message that cannot be forwarded. If one is found, a dialog asks
     * to forward the rest: confirming queues the allowed ones or shows a toast when none remain,
     * and cancelling leaves the selection as it was. Otherwise the selection is cleared and
     * forwarded at once.
     */
    private void forwardCheckedMessages() {
        NLog.i(TAG, "forwardCheckedMessage");
        if (messageList == null) {
            return;
        }

        // 获取选中消息
        final List<ChatInfoWrapper> forwardWrapperList = getCheckedMessages();
        // 判断是否可以转发
        // 显示提示
        boolean isContainForwardSpecialMsg = false;
        boolean isOnline = LoginState.getOnlineState() == LoginState.ON_LINE;
        for (ChatInfoWrapper wrapper : forwardWrapperList) {
            ChatInfo chatInfo = wrapper.getChatInfo();
            if (chatInfo == null) {
                continue;
            }
            ContentType type = chatInfo.getContentType();
            // Online, audio, red-packet and public messages never forward, and picture, video and
            // other messages need to be finished. Offline, only text and finished pictures
            // forward. Example: online with TEXT and an unfinished PICTURE opens the dialog, and
            // confirming forwards only the TEXT.
            if (isOnline ? (type == ContentType.AUDIO || type == ContentType.REDBAG || type == ContentType.PUBLICMSG || (type == ContentType.PICTURE && !chatInfo.getIsfinish())
                    || (type == ContentType.VIDEO && !chatInfo.getIsfinish()) || (type == ContentType.OTHER && !chatInfo.getIsfinish()))
                    : (type != ContentType.TEXT && (type != ContentType.PICTURE || !chatInfo.getIsfinish()))) {
                isContainForwardSpecialMsg = true;
                break;
            }
        }
        if (isContainForwardSpecialMsg){
            Context context = getParentActivity();
            ConfirmDialog dialog = new ConfirmDialog(context).create();
            dialog.setTitle(null);
            dialog.setMessage(context.getString(R.string.cannot_forward_special_msg));
            dialog.setPositiveButton(context.getString(R.string.rt_forward), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    messageList.clearChoices();
                    messageList.setChoiceMode(ListView.CHOICE_MODE_NONE);

                    updateBottomBar();

                    prepareForwardMessages(forwardWrapperList);

                    // prepareForwardMessages has just created the forwarder if needed, so it is
                    // non-null here.
                    if (messageForwarder.pendingSize() > 0) {
                        showForwardChooser();
                    } else {
                        Toast.makeText(getParentActivity(),getParentActivity().getString(R.string.rt_no_msg_to_forward), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.setNegativeButton(context.getString(R.string.rt_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.show();
        } else {
            // 消除所有checked
            messageList.clearChoices();
            messageList.setChoiceMode(ListView.CHOICE_MODE_NONE);

            updateBottomBar();
            // 转发
            prepareForwardMessages(forwardWrapperList);
            // On this path every message passed the scan, so the chooser opens unless every
            // checked row had no ChatInfo.
            if (messageForwarder.pendingSize() > 0) {
                showForwardChooser();
            }
        }
    }

    /**
     * The queue condition is the exact negation of the scan in forwardCheckedMessages, so
     * precisely the messages not flagged there are queued; null ChatInfo entries are skipped in
     * both.
     */
    private void prepareForwardMessages(List<ChatInfoWrapper> forwardWrapperList) {
        NLog.i(TAG, "ready to forward " + forwardWrapperList.size() + " messages");
        // 构造转发器
        if (messageForwarder == null) {
            messageForwarder = new MessageForwarder();
        }
        messageForwarder.clearPendingForwardMessage();

        boolean isOnline = LoginState.getOnlineState() == LoginState.ON_LINE;
        for (ChatInfoWrapper wrapper : forwardWrapperList) {
            ChatInfo chatInfo = wrapper.getChatInfo();
            if (chatInfo == null) {
                continue;
            }
            ContentType type = chatInfo.getContentType();
            if (isOnline ? (type != ContentType.AUDIO && type != ContentType.REDBAG && type != ContentType.PUBLICMSG && (type != ContentType.PICTURE || chatInfo.getIsfinish())
                        && (type != ContentType.VIDEO || chatInfo.getIsfinish()) && (type != ContentType.OTHER || chatInfo.getIsfinish()))
                    : (type == ContentType.TEXT
                    || (type == ContentType.PICTURE && chatInfo.getIsfinish()))){
                messageForwarder.pendingForwardMessage(wrapper);
            }
        }

    }

    /**
     * Returns a new list, empty when there is no list view. Checked keys are shifted by the header
     * count before reading the row's cursor. Example: header count 1 and checked key 5 read the
     * item at 6. Closed cursors and rows without ChatInfo are skipped.
     */
    private List<ChatInfoWrapper> getCheckedMessages() {
        List<ChatInfoWrapper> checkedList = new ArrayList<ChatInfoWrapper>();
        if (messageList == null) {
            return checkedList;
        }

        SparseBooleanArray checkedArray = messageList.getCheckedItemPositions();

        if (checkedArray != null) {
            int headerViewCount = messageList.getHeaderViewsCount();
            NLog.i(TAG, "check message size " + checkedArray.size() + ", headerViewCount : " + headerViewCount);
            for (int i = 0; i < checkedArray.size(); i++) {
                if (checkedArray.valueAt(i)) {
                    int position = checkedArray.keyAt(i) + headerViewCount;
                    Cursor cursor = (Cursor) messageList.getItemAtPosition(position);
                    if (cursor != null && !cursor.isClosed()) {
                        ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(cursor);
                        if (wrapper != null && wrapper.getChatInfo() != null) {
                            checkedList.add(wrapper);
                            NLog.i(TAG, "position = " + position + ", content = " + wrapper.getChatInfo().getContent());
                        }
                    }
                }
            }
        }

        return checkedList;
    }

    /**
     * The chooser fragment receives the forwarder together with its pending messages.
     */
    private void showForwardChooser() {
        NLog.i(TAG, "chooseForwardNumber");
        presentFragment(new ForwardFragment(messageForwarder));
    }

    private void showContactOptions(int state, final String number) {
        // Friends get one item that opens the system contact for the number. Strangers get two
        // items: insert a new contact or add the number to an existing one as a mobile phone. Any
        // other state leaves the previous items, and the popup opens at the top right of the
        // action bar either way.
        final Context context = getParentActivity();
        if (state == CONTACT_FRIEND) {
            workingConversation.getConversation().getRecipients();
            List<ActivityPopUpMenu.Item> list = new ArrayList<>(1);
            list.add(new ActivityPopUpMenu.Item(0, context.getResources().getString(R.string.rt_personal_profile)));
            popUpMenu.setItems(list, new ActivityPopUpMenu.OnMenuItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            ContactUtils.showSystemContact(context, number);
                            break;
                    }
                }
            });
        } else if (state == CONTACT_STRANGER) {
            List<ActivityPopUpMenu.Item> list = new ArrayList<>(2);
            list.add(new ActivityPopUpMenu.Item(0, context.getResources().getString(R.string.rt_new_contacts)));
            list.add(new ActivityPopUpMenu.Item(1, context.getResources().getString(R.string.rt_add_to_exist_contact)));
            popUpMenu.setItems(list, new ActivityPopUpMenu.OnMenuItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            Uri uri0 = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts");
                            Intent intent_add = new Intent(Intent.ACTION_INSERT, uri0);
                            intent_add.setType("vnd.android.cursor.dir/person");
                            intent_add.setType("vnd.android.cursor.dir/contact");
                            intent_add.setType("vnd.android.cursor.dir/raw_contact");
                            // The number arrives with "+86" already stripped by onMenuItemSelected
                            // and prefills the phone field.
                            intent_add.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                            startActivity(intent_add);
                            break;
                        case 1:
                            Intent intent_exist = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent_exist.setType("vnd.android.cursor.item/person");
                            intent_exist.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                            intent_exist.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                            startActivity(intent_exist);
                            break;
                    }
                }
            });
        }
        popUpMenu.showAtLocation(actionBar, Gravity.TOP | Gravity.RIGHT, 20, 100);
    }

    /**
     * A single-item popup whose only entry opens the dialog listing every recipient passed in.
     */
    private void showRecipientsPopup(final List<Recip> recips) {
        final Context context = getParentActivity();
        List<ActivityPopUpMenu.Item> list = new ArrayList<>(1);
        list.add(new ActivityPopUpMenu.Item(0, context.getResources().getString(R.string.recipient_editor_tips)));
        popUpMenu.setItems(list, new ActivityPopUpMenu.OnMenuItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        showRecipientsDialog(recips);
                        break;
                }
            }
        });
        popUpMenu.showAtLocation(actionBar, Gravity.TOP | Gravity.RIGHT, 20, 100);
    }

    /**
     * Shows the recipients with a single close button and no positive action.
     */
    private void showRecipientsDialog(List<Recip> recipients){
        Activity context = getParentActivity();
        RecipientsListDialog recipientsDialog = new RecipientsListDialog(context);
        recipientsDialog.setTitle(getResString(R.string.rt_all_recipients));
        recipientsDialog.setItems(recipients);
        recipientsDialog.setOnlyNegativeButton();
        recipientsDialog.setNegativeButton(R.string.rt_message_burn_close, null);
        recipientsDialog.show();
    }

    public static void showMessageActivity(Context context, MergeConversation conversation) {
        // Only a LaunchActivity can host the fragment; any other context is logged and ignored.
        // The animation flag defers setup until the opening transition ends.
        NLog.i(TAG, "showMessageActivity ");
        if (context == null) {
            NLog.e(TAG, "showMessageActivity context is null");
            return;
        }
        if (context instanceof LaunchActivity) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_IS_ANIMATION, true);
            MessageActivity activity = new MessageActivity(bundle, conversation);
            ((LaunchActivity) context).presentFragment(activity);
        } else {
            NLog.d(TAG, "showMessageActivity context is not LaunchActivity");
        }
    }

    public static void showMessageActivity(Context context, String number, ChatType chatType) {
        // A LaunchActivity presents the fragment directly with the animation flag. Any other
        // context starts ComposeMessageActivity with the same number and type extras and no
        // animation flag. A null chatType leaves the type unset, so the constructor reads 0 and
        // infers the type from the number.
        NLog.i(TAG, "showMessageActivity ");
        NLog.i(TAG, "context is  " + context);
        if (context == null) {
            NLog.e(TAG, "showMessageActivity context is null");
            return;
        }
        if (context instanceof LaunchActivity) {
            Bundle bundle = new Bundle();
            bundle.putString(ARG_NUMBER, number);
            if (chatType != null) {
                bundle.putInt(ARG_CHAT_TYPE, chatType.value());
            }
            bundle.putBoolean(ARG_IS_ANIMATION, true);
            MessageActivity activity = new MessageActivity(bundle);
            ((LaunchActivity) context).presentFragment(activity);
        } else {
            Intent intent = new Intent(context, ComposeMessageActivity.class);
            intent.setAction("com.obvalin.rongtalk.OPENCHAT");
            Bundle bundle = new Bundle();
            bundle.putString(ARG_NUMBER, number);
            if (chatType != null) {
                bundle.putInt(ARG_CHAT_TYPE, chatType.value());
            }
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    private int getKeyboardHeight() {
        Rect r = new Rect();
        // 计算该软件内容实际可见部分
        getParentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // 获取屏幕的高度
        int screenHeight = getParentActivity().getWindow().getDecorView().getRootView().getHeight();
        // 可见部分 和 屏幕的高度 相减 计算出 入侵屏幕的部分
        int heightDifference = screenHeight - r.bottom;
        // Example: root height 1920 and visible bottom 1200 give 720, above the 50dp threshold
        // used by the resize listener, so the keyboard counts as shown.
        return heightDifference;
    }

}
