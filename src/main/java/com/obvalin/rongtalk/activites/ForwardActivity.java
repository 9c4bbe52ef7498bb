/*
 * Lets the user pick one recipient for a forward, from a list of recent conversations or from a
 * contact chooser opened by the list's header row. Tapping a conversation resolves its phone
 * number and registers a receiver. It then blocks the screen with a spinner and starts a
 * capability query. The receiver stores presence and capability replies in shared fields on the
 * activity until enough has arrived. It then puts them into chooseResult, returns that with
 * RESULT_OK and finishes; timeout-like error codes instead show a toast, unregister and reset. A
 * chooser result is passed straight through as this activity's result.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.PhoneChooserActivity;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.OppsiteStatus;
import com.quavora.ucp.data.RcsConversation;

import java.util.List;

public class ForwardActivity extends Activity
{
    protected static final String TAG = ForwardActivity.class.getSimpleName();
    private ListView listView;
    private ConversationAdapter2 conversationAdapter;
    private LinearLayout progressLayout;
    private RotateView progressView;
    /**
     * Number of the conversation currently being queried; the receiver uses it to ignore
     * capability replies for other numbers, and it is cleared by resetStatus.
     */
    private String targetNumber = null;
    public boolean isV3User = false;
    /**
     * Set from the capability reply and left null until one for targetNumber arrives, so null
     * means "not answered yet" in the completion check.
     */
    public OppsiteStatus oppositeStatus = null;
    /**
     * Set from the presence reply; while null the activity never completes with RESULT_OK.
     */
    public PresenceEnum oppositeStatusV3 = null;
    /**
     * Built fresh on each conversation tap, filled in by the receiver and returned as a Parcelable
     * by finishWithResult.
     */
    public ChooseResult chooseResult;
    /**
     * Non-null only while registered, which lets unregisterReceiver be called more than once
     * without error.
     */
    private PresenceCapsReceiver presenceCapsReceiver;
    private Context context;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept in a field because the receiver is registered on this context and showToast falls
        // back to the application context when it is null.
        context = getBaseContext();
        FrameLayout view = (FrameLayout) LayoutInflater.from(ForwardActivity.this).inflate(R.layout.activity_forward, null);
        setContentView(view);
        headerView = LayoutInflater.from(this).inflate(R.layout.forward_fragment_header, null);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);
        progressView = (RotateView) view.findViewById(R.id.progress_view);
        listView = (ListView) view.findViewById(R.id.recent_chat_list);
        view.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ForwardActivity.this.finish();
            }
        });
        // The header takes list position 0, so every adapter index is the click position minus
        // one.
        listView.addHeaderView(headerView);
        conversationAdapter = new ConversationAdapter2(ForwardActivity.this);
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NLog.d(TAG, " position == " + position);
                // Position 0 is the header row, which opens the contact chooser instead of using a
                // conversation.
                if (position == 0)
                {
                    Intent intent = new Intent(ForwardActivity.this, PhoneChooserActivity.class);
                    intent.putExtra("PhoneChooserActivity.extra_key_choose_mode", 1);
                    intent.putExtra("PhoneChooserActivity.extra_key_only_rcs", false);
                    intent.putExtra("PhoneChooserActivity.extra_key_show_group", false);
                    intent.putExtra("PhoneChooserActivity.extra_key_cancel", getResources().getString(android.R.string.cancel));
                    intent.putExtra("PhoneChooserActivity.extra_key_editor", getString(R.string.recipient_editor_tips));
                    intent.putExtra("PhoneChooserActivity.extra_key_button_one", getString(R.string.rt_send));
                    // Request code 99 is matched in onActivityResult to relay the chooser's
                    // selection.
                    startActivityForResult(intent, 99);
                }
                else
                {
                    chooseResult = new ChooseResult();
                    // Shifts for the header, e.g. a tap on position 3 reads conversations.get(2).
                    MergeConversation m = conversationAdapter.getConversation(position - 1);
                    RcsConversation conversation = m.getRConversation();
                    String recipientNumber = null;
                    // Falls back to the MMS side of the merged conversation when it has no RCS
                    // part, and stops silently if neither part exists or there are no recipients.
                    if (conversation == null)
                    {
                        MmsConversation mmsConversation = m.getMmsConversation();
                        if (mmsConversation == null)
                        {
                            NLog.i(TAG, " RcsConversation and MmsConversation is null,position = " + position);
                            return;
                        }
                        String[] numbers = mmsConversation.getRecipients().getNumbers();
                        for (String number : numbers)
                        {
                            NLog.d(TAG, " m.getRecipients().getNumbers() ==  " + number);
                        }
                        if (numbers.length > 0)
                        {
                            // Only the first recipient is used, so a multi-recipient MMS thread
                            // forwards to one number.
                            recipientNumber = numbers[0];
                        }
                        else
                        {
                            NLog.d(TAG, " MmsConversation is null,position = " + position);
                            return;
                        }
                    }
                    else
                    {
                        recipientNumber = conversation.getNumber();
                    }
                    // The normalized number is what is queried, stored as targetNumber and
                    // compared against capability replies.
                    String number = NgccTextUtils.getInternationalNumber(recipientNumber);
                    NLog.d(TAG, " number == " + number);
                    // The query only starts when the V3 login is online; otherwise nothing is
                    // registered and only a toast is shown.
                    if (LoginState.getV3LoginState() == LoginState.ON_LINE)
                    {
                        try
                        {
                            // The receiver must be registered before getCapability is called so no
                            // reply is missed; a registration failure is only logged and the query
                            // still proceeds.
                            registerBroadcast(context);
                        }
                        catch (Exception e)
                        {
                            NLog.e(TAG, e);
                        }
                        targetNumber = number;
                        chooseResult.addNumber(targetNumber);
                        // Marks the single added number, index 0, as the selected one.
                        chooseResult.setSelectNum(0);
                        progressLayout.setVisibility(View.VISIBLE);
                        // Swallow touches while the capability query is running
                        progressLayout.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                return true;
                            }
                        });
                        progressView.startAnimation();
                        // Replies come back asynchronously as broadcasts handled by
                        // PresenceCapsReceiver, not as a return value.
                        MessageUtil.getCapability(number);
                    }
                    else
                    {
                        showToast("发送失败");
                    }

                }
            }
        });
    }
    /**
     * Only sets the result; callers still call finish themselves.
     */
    private void finishWithResult(int resultValue)
    {
        setResult(
                resultValue,
                new Intent().putExtra("PhoneChooserActivity.result_key_result_set",
                        (Parcelable) chooseResult));
    }

    /**
     * Adapter over the merged recent conversations, read once in the constructor and not refreshed
     * while the activity is open.
     */
    class ConversationAdapter2 extends BaseAdapter
    {
        class ViewHolder
        {
            PhotoView avatar;
            TextView name;
        }

        private Context context;
        private LayoutInflater inflater;
        private List<MergeConversation> conversations;

        public ConversationAdapter2(Context context)
        {
            this.context = context;
            // The list is loaded synchronously here, so the activity's onCreate waits for it.
            conversations = MainInterfaceActivity.getRealList(MergeConversation.getAllMergeConversations());
            NLog.d(TAG, " recentChatConversations.size() ==  " + conversations.size());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return conversations.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getConversation(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position is used as the id, so ids are only stable while the list is unchanged.
            return position;
        }

        public MergeConversation getConversation(int pos)
        {
            return conversations.get(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;

            // Rows are recycled: a new row gets its view lookups cached in a ViewHolder tag, and a
            // reused row reads them back.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.forward_list_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.recent_chat_name);
                holder.avatar = (PhotoView) convertView.findViewById(R.id.phone_chooser_item_photo);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            NLog.d(TAG, " position == " + position);
            MergeConversation recentChatConversation = conversations.get(position);
            String title = MessageUtil.getTitleByConversation(context, recentChatConversation);
            holder.name.setText(EmojiconUtils.emojify(context, title));
            // Loads the avatar asynchronously into the recycled view with a placeholder for
            // loading and failure, RGB_565 bitmaps and memory caching, dispatched on the app's
            // low-priority handler.
            ImageLoader.getInstance().displayImage(
                    MessageUtil.getAvatarUriByConversation(recentChatConversation),
                    holder.avatar,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.portrait_large_l)
                            .showImageOnFail(R.drawable.portrait_large_l)
                            .cacheInMemory(true)
                            .handler(App.mainHandler().getLowPriorityHandler())
                            .bitmapConfig(Bitmap.Config.RGB_565).build());
            return convertView;
        }

    }

    /**
     * Listens for both reply actions on one receiver; each call replaces the field, so only the
     * newest receiver can later be unregistered through it.
     */
    private void registerBroadcast(Context context)
    {
        NLog.i(TAG, "registerBroadcast");
        presenceCapsReceiver = new PresenceCapsReceiver();
        IntentFilter presenceFilter = new IntentFilter();
        presenceFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.get_presence_result");
        presenceFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.caps_result");
        context.registerReceiver(presenceCapsReceiver, presenceFilter);
    }

    /**
     * Safe to call when nothing is registered, because the field is checked and then cleared.
     */
    public void unregisterReceiver(Context context)
    {
        NLog.i(TAG, "unregisterReceiver");
        if (presenceCapsReceiver != null)
        {
            context.unregisterReceiver(presenceCapsReceiver);
            presenceCapsReceiver = null;
        }
    }

    /**
     * Clears all per-query state so a later tap starts from nothing, including setting
     * chooseResult to null.
     */
    public void resetStatus()
    {
        NLog.i(TAG, "resetStatus");
        chooseResult = null;
        oppositeStatusV3 = null;
        oppositeStatus = null;
        targetNumber = null;
        isV3User = false;
    }

    /**
     * Collects two independent replies, presence and RCS capabilities, in either order, and
     * completes only when the check at the end of onReceive passes.
     */
    class PresenceCapsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NLog.i(TAG, "option receiver : on receive");

            if ("com.jalvezo.sdk.rongxin.broadcast.get_presence_result".equals(intent.getAction()))
            {
                GetPresenceResult result = (GetPresenceResult) BroadcastActions
                        .getResult(intent);
                // Accepts the presence reply when the target has no cached user info or the cached
                // user id matches the reply's user id.
                if (UserInfoCache.getUserInfoByNumber(targetNumber) == null
                        || UserInfoCache.getUserInfoByNumber(targetNumber)
                                .getUserId() == result.userId)
                {
                    NLog.i(TAG, "V3 result.errorCode is " + result.errorCode);
                    NLog.i(TAG, "V3 result.presence is " + result.presence);

                    // 404 marks the target as not a V3 user but still records the presence below,
                    // so processing continues.
                    if (result.errorCode == 404)
                    {
                        isV3User = false;
                    }
                    else if (result.errorCode == 408 || result.errorCode == -2)
                    {
                        // 408 and -2 abort the whole query: spinner hidden, receiver removed and
                        // state reset, so the user can tap again.
                        showToast("发送失败");
                        progressView.stopAnimation();
                        progressLayout.setVisibility(View.GONE);
                        unregisterReceiver(context);
                        resetStatus();
                        return;
                    }

                    // Setting oppositeStatusV3 is what allows completion in the check at the end of
                    // onReceive.
                    isV3User = result.errorCode != 404;
                    // For example, errorCode 200 gives isV3User true and a non-null presence,
                    // which lets the completion check run.
                    oppositeStatusV3 = PresenceEnum.fromInt(result.presence);
                }
            }
            else
            {
                // Any action other than the presence one is treated as a capability reply.
                CapsResult result1 = (CapsResult) BroadcastActions.getResult(intent);
                if (result1 == null)
                {
                    NLog.w(TAG, "receive broadcast with session is null");
                    return;
                }
                NLog.i(TAG, "RCS result.number is " + result1.number);

                // Replies for other numbers leave oppositeStatus untouched, so an unrelated
                // broadcast cannot complete the query.
                if (result1.number.equals(targetNumber))
                {

                    NLog.i(TAG, "RCS result.errorCode is " + result1.errorCode);

                    // 200 maps to ONLINE, 480 to OFFLINE, 408 and -2 abort like the presence path,
                    // and any other code maps to NONE.
                    if (result1.errorCode == 200)
                    {
                        oppositeStatus = OppsiteStatus.ONLINE;
                    }
                    else if (result1.errorCode == 480)
                    {
                        oppositeStatus = OppsiteStatus.OFFLINE;
                    }
                    else if (result1.errorCode == 408 || result1.errorCode == -2)
                    {
                        showToast("发送失败");
                        progressView.stopAnimation();
                        progressLayout.setVisibility(View.GONE);
                        unregisterReceiver(context);
                        resetStatus();
                        return;
                    }
                    else
                    {
                        oppositeStatus = OppsiteStatus.NONE;
                    }
                }
            }

            // Completion needs the presence reply first; a capability reply that arrives earlier
            // is only stored until presence arrives.
            if (oppositeStatusV3 != null)
            {
                // When the RCS login is online, the capability reply is awaited too; when it is
                // not, the null oppositeStatus is returned as-is.
                if (LoginState.getOnlineState() == LoginState.ON_LINE
                        && oppositeStatus == null)
                {
                    NLog.i(TAG, "waiting rcs status");
                }
                else
                {
                    // Both replies are in (or RCS is not needed), so the collected status is
                    // copied into chooseResult before it is returned.
                    NLog.i(TAG, "receive oppsiteStatusV3");

                    progressView.stopAnimation();
                    progressLayout.setVisibility(View.GONE);
                    chooseResult.setIsV3User(isV3User);
                    chooseResult.setOppositeStatusV3(oppositeStatusV3);
                    chooseResult.setOppositeStatus(oppositeStatus);
                    unregisterReceiver(context);
                    // The result must be set before finish so the caller receives it.
                    finishWithResult(RESULT_OK);
                    ForwardActivity.this.finish();
                }
            }

        }

    }

    /**
     * Leaving by back removes the receiver and clears state, so a reply arriving later cannot
     * finish this activity or set a result.
     */
    @Override
    public void onBackPressed()
    {
        unregisterReceiver(context);
        resetStatus();
        super.onBackPressed();
    }
    /**
     * Uses the stored base context, or the application context if it has not been set yet.
     */
    public void showToast(String text)
    {
        Context ctx = context;
        if (ctx == null)
        {
            ctx = App.getContext();
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
    /**
     * Relays the chooser's selection under the same extra key that finishWithResult uses, so
     * callers read both paths the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancel or missing data leaves this activity open with its
        // current result unchanged.
        if (requestCode == 99 && resultCode == RESULT_OK && data != null) {
            ChooseResult result = data.getParcelableExtra("PhoneChooserActivity.result_key_result_set");
            NLog.i(TAG,"result is "+result);
            if (result!= null) {
                // -1 is the value of RESULT_OK.
                setResult(
                        -1,
                        new Intent().putExtra("PhoneChooserActivity.result_key_result_set",
                                (Parcelable) result));
            } else {
                // An OK result that lacks the ChooseResult extra is reported to the caller as a
                // cancel, and this activity still finishes.
                this.setResult(RESULT_CANCELED);
            }
            ForwardActivity.this.finish();
        }
    }
}
