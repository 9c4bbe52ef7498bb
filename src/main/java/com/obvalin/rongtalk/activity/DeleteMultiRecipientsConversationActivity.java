/*
 * Shows a multi-select list of the conversations that have more than one recipient or are RCS
 * broadcast chats, and deletes the checked ones after a confirmation dialog. A
 * ConversationController subject delivers conversation lists, which are observed on the main
 * handler thread. Once the adapter exists, each list is filtered, replaces the adapter data and
 * clears the checked positions. An empty result finishes the fragment with result -2. The
 * ListView, in multiple-choice mode, is the only store of the selection: getView reads it to tick
 * each row, and updateButtonState derives the title, delete-button and select-all labels from the
 * checked count. Deletion copies the checked conversations by position into a list and deletes
 * them on a separate thread.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.data.MergeConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.utils.DateUtil;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fragment-style screen: onFragmentCreate subscribes to updates, createView builds the UI, and the
 * resume/pause pair controls when the controller observes conversation changes.
 */
public class DeleteMultiRecipientsConversationActivity extends BaseFragmentForResult
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "DeleteConversation";
    private ListView conversationList;
    private DeleteConversationAdapter2 adapter;
    private View emptyView;

    /**
     * Filtered list currently shown. Checked positions in conversationList index into this list.
     * It stays null until the first list arrives after the adapter has been created.
     */
    private List<MergeConversation> conversations;

    private ConversationController conversationController;
    /**
     * Kept so onFragmentDestroy can unsubscribe, stopping callbacks that would otherwise keep
     * touching the views.
     */
    private Subscription subscription;
    private TextView titleText;
    private TextView selectAllButton;
    private View deleteButton;

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        NLog.i(TAG, "onFragmentCreate");

        // The same controller is the source of the subject below and the observer registered in
        // onResume.
        conversationController = new ConversationController(App.getContext());

        // Work is subscribed on the io scheduler, but results are observed on the main handler
        // thread because the callback updates the ListView and the title views.
        subscription = conversationController.getSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
                .subscribe(new Action1<List<MergeConversation>>() {
                               @Override
                               public void call(List<MergeConversation> mergeConversations) {
                                   onConversationsLoaded(mergeConversations);
                               }

                               public void onConversationsLoaded(List<MergeConversation> data) {
                                   NLog.i(TAG, "in sub data items size = " + (data != null ? data.size() : 0));
                                   if (adapter != null) {
                                       // The list is filtered before the adapter sees it, so
                                       // adapter positions and this field always refer to the same
                                       // filtered list.
                                       conversations = filterConversations(data);
                                       // Checked positions refer to the previous list, so they are
                                       // cleared when the list is replaced.
                                       conversationList.clearChoices();
                                       adapter.setConversations(conversations);
                                       updateButtonState();
                                   }

                                   // The emptiness check runs even when adapter is null, using
                                   // whatever conversations last held. Example: five conversations
                                   // that all have one recipient and are not broadcasts filter to
                                   // an empty list, so the screen sets -2 and closes.
                                   if (conversations == null || conversations.size() == 0) {
                                       setResult(-2);
                                       finishFragment();
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onLoadError(throwable);
                            }

                            public void onLoadError(Throwable t) {
                                NLog.e(TAG, t);
                            }
                        });
        return true;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i(TAG, "createView");
        // Vertical stack: title bar at a fixed height, the list filling the remaining space, and
        // the delete button bar at the bottom.
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        View title = inflater.inflate(R.layout.simple_title, null);
        title.findViewById(R.id.simple_title_home).setOnClickListener(this);
        titleText = (TextView)title.findViewById(R.id.simple_title_title_text);
        titleText.setText(context.getString(R.string.rt_please_select_multi_recipients_conversation));
        selectAllButton = (TextView)title.findViewById(R.id.simple_title_right_button);
        selectAllButton.setText(R.string.rt_select_all);
        selectAllButton.setOnClickListener(this);

        mainLayout.addView(title, LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.activity_title_height));

        View conversationLayout = inflater.inflate(R.layout.fragment_conversation, null, false);
        conversationList = (ListView)conversationLayout.findViewById(android.R.id.list);

        emptyView = conversationLayout.findViewById(android.R.id.empty);

        conversationList.setEmptyView(emptyView);

        // Starts with a null list, so getCount is 0 until data arrives. Because adapter is now
        // non-null, onConversationsLoaded begins applying delivered lists.
        adapter = new DeleteConversationAdapter2(getParentActivity(), null);
        conversationList.setAdapter(adapter);
        conversationList.setOnItemClickListener(this);
        conversationList.setOnItemLongClickListener(this);
        conversationList.setDivider(context.getResources().getDrawable(R.drawable.delete_conversation_listview_divider));
        conversationList.setDividerHeight(1);
        // In multiple mode the ListView toggles a position's checked state on each click before
        // onItemClick runs, so no separate selection set is kept.
        conversationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A height of 0 with weight 1 lets the list take whatever height the title and button bar
        // leave.
        LayoutParams listViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        listViewParam.weight = 1;
        mainLayout.addView(conversationLayout, listViewParam);

        View buttonLayout = inflater.inflate(R.layout.delete_conversation_button, null);

        deleteButton = buttonLayout.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        // Stays disabled until updateButtonState sees at least one checked item.
        deleteButton.setEnabled(false);

        mainLayout.addView(buttonLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        fragmentView = mainLayout;
        LayoutParams mainLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fragmentView.setLayoutParams(mainLayoutParam);
        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs; the view is not rebuilt on a configuration change.
        NLog.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.i(TAG, "onResume");
        // The observer is registered while the screen is visible and removed in onPause. A reload
        // is requested only once the adapter exists, because lists that arrive earlier are not
        // shown.
        MergeConversation.registerObserver(conversationController);
        if (adapter != null) {
            conversationController.updateConversations();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NLog.i(TAG, "onResume");
        MergeConversation.unregisterObserver(conversationController);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NLog.i(TAG, "onFragmentDestroy");
        // Null when onFragmentCreate has not run.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Keeps its own reference to the list, which setConversations replaces. Per-row check state is
     * taken from conversationList, not stored here.
     */
    class DeleteConversationAdapter2 extends BaseAdapter {
        private List<MergeConversation> conversations;
        private LayoutInflater inflater;
        private Context context;

        public DeleteConversationAdapter2(Context context, List<MergeConversation> conversations) {
            this.context = context;
            this.conversations = conversations;
            this.inflater = LayoutInflater.from(context);
            if (conversations != null) {
                NLog.i("DeleteConversationAdapter", "conversations size = " + conversations.size());
            }
        }

        public void setConversations(List<MergeConversation> conversations) {
            if (conversations != null) {
                NLog.i("DeleteConversationAdapter", "set data, data size = " + conversations.size());
            }
            this.conversations = conversations;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (conversations != null) {
                count = conversations.size();
            }
            else {
                NLog.i("DeleteConversationAdapter", "getCount, data size = 0, conversations is null");
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (conversations != null) {
                item = conversations.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position. The ListView tracks checks by position, so the checks
            // describe slots, not conversations, which is why they are cleared whenever the list
            // is replaced.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Assumes conversations is non-null; the ListView only asks for views when getCount is
            // above 0.
            MergeConversation conversation = conversations.get(position);

            // A null entry gets a placeholder row with no ViewHolder tag.
            if (conversation == null) {
                view = inflater.inflate(R.layout.null_item, null, false);
            }
            else {
                // Recipients are refreshed on every bind, before the title and avatar are derived
                // from them.
                conversation.updateRecipients();
                DeleteMultiRecipientsConversationActivity.ViewHolder holder;
                // The hidden unread, blocking and no-disturb icons are set only at inflation; bind
                // never changes them, so recycled rows keep that state.
                if (view == null) {
                    view = inflater.inflate(R.layout.delete_conversation_list_item, null, false);
                    holder = new DeleteMultiRecipientsConversationActivity.ViewHolder(context);

                    holder.title = (TextView)view.findViewById(R.id.conversation_item_name);
                    holder.unreadIcon = (ImageView)view.findViewById(R.id.conversation_item_unread_icon);
                    holder.unreadIcon.setVisibility(View.GONE);
                    holder.description = (TextView)view.findViewById(R.id.conversation_item_decs);
                    holder.time = (TextView)view.findViewById(R.id.conversation_item_times);
                    holder.avatar = (PhotoView)view.findViewById(R.id.conversation_item_photo);
                    holder.blockingIcon = (ImageView)view.findViewById(R.id.blocking_indicator);
                    holder.blockingIcon.setVisibility(View.GONE);
                    holder.noDisturbIcon = (ImageView)view.findViewById(R.id.no_disturbing_indicator);
                    holder.noDisturbIcon.setVisibility(View.INVISIBLE);
                    holder.checkBox = (CheckBox)view.findViewById(R.id.delete_conversation_check_box);

                    view.setTag(holder);
                } else {
                    holder = (DeleteMultiRecipientsConversationActivity.ViewHolder)view.getTag();
                }

                holder.bind(conversation);
                // The check box mirrors the ListView's state for this position. This is why every
                // selection change calls notifyDataSetChanged to redraw the rows.
                holder.setChecked(conversationList.isItemChecked(position));
            }
            return view;
        }
    }

    /**
     * Caches a row's child views. The context is needed to build the title and description text.
     */
    public static class ViewHolder {
        TextView title;
        TextView description;
        ImageView unreadIcon;
        TextView time;
        PhotoView avatar;
        ImageView blockingIcon;
        ImageView noDisturbIcon;
        CheckBox checkBox;

        private Context context;
        public ViewHolder(Context context) {
            this.context = context;
        }

        public void bind(MergeConversation conversation) {
            if (conversation != null) {
                String timeText = DateUtil.smartDuration(conversation.getTime());
                time.setText(timeText);

                String avatarUri = MessageUtil.getAvatarUriByConversation(conversation);
                int def = R.drawable.portrait_large_d;
                // Uses the default portrait while loading and on failure, caches in memory only,
                // and decodes as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888). The work
                // is posted through the app's low-priority handler.
                ImageLoader.getInstance().displayImage(avatarUri, avatar,
                        new DisplayImageOptions.Builder()
                                .showImageOnLoading(def)
                                .showImageOnFail(def)
                                .cacheInMemory(true)
                                .cacheOnDisk(false)
                                .handler(App.mainHandler().getLowPriorityHandler())
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());

                //title
                String titleText = MessageUtil.getTitleByConversation(context, conversation);
                // Emoji codes in the title are converted to displayable text; the description
                // below is treated the same way.
                title.setText(EmojiconUtils.emojify(context, titleText));

                //description
                String decsText = ConversationController.getMergeConversationDescription(context, conversation);
                description.setText(EmojiconUtils.emojify(context, decsText));

            }
        }

        public void setChecked(boolean isChecked) {
            checkBox.setChecked(isChecked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemClick position " + position);
        // Positions below the header count belong to header views. None are added here, so every
        // click counts, and the toggle the ListView already made is redrawn and counted.
        if (position >= conversationList.getHeaderViewsCount()) {
            adapter.notifyDataSetChanged();
            updateButtonState();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "onItemLongClick position : " + position);
        // Both branches return true, which consumes the long press so it does nothing further.
        if (position < conversationList.getHeaderViewsCount()) {
            return true;
        }
        return true;
    }

    /**
     * Keeps the conversations with more than one recipient and the RCS broadcast conversations.
     * @param conversations : all conversations
     * @return the filtered list, empty if conversations is null
     */
    private List<MergeConversation> filterConversations(List<MergeConversation> conversations) {
        // Example: recipients [A, B] are kept; [A] on an RCS broadcast chat is kept; [A] on a
        // plain chat is dropped. A new list is always returned, so conversations is never null
        // after a delivery.
        List<MergeConversation> list = conversations;
        if (list != null) {
            NLog.i(TAG, "getRealList, data size = " + list.size());
        }
        List<MergeConversation> newList = new ArrayList<MergeConversation>();
        if (conversations != null) {
            for(MergeConversation conversation : conversations) {
                if (conversation.getRecipients().size() > 1) {
                    newList.add(conversation);
                }
                else if (conversation.hasRcs() &&
                        conversation.getRConversation().getChatType().value()
                                == ChatType.BROADCAST.value()) {
                    newList.add(conversation);
                }
            }
            NLog.i(TAG, "new list size " + newList.size());
        }
        return newList;
    }

    @Override
    public void onClick(View view) {
        // Routes the three click targets by view id: back, select-all toggle and delete.
        int id = view.getId();
        if (R.id.simple_title_home == id) {
            finishFragment();
        }
        else if (R.id.simple_title_right_button == id) {
            int numberOfCheckedItems = conversationList.getCheckedItemCount();
            // Acts as a toggle. Example: with 5 rows and 3 checked, 3 != 5, so all 5 are selected;
            // a second click finds 5 == 5 and clears them. An empty list gives 0 == 0 and clears.
            if (numberOfCheckedItems == adapter.getCount()) {
                clearSelection();
            }
            else {
                selectAll();
            }
        }
        else if (R.id.delete_button == id) {
            int numberOfCheckedItems = conversationList.getCheckedItemCount();
            // A guard in addition to the button's disabled state; the dialog opens only if
            // something is checked.
            if (numberOfCheckedItems > 0) {
                showDeleteConfirmDialog();
            }
            else {
                NLog.i(TAG, "no conversations selected");
            }
        }
    }

    private void selectAll() {
        // Checks every adapter position. Headers would shift these indices, but none are added.
        for(int i=0; i<adapter.getCount(); i++) {
            conversationList.setItemChecked(i, true);
        }
        adapter.notifyDataSetChanged();
        updateButtonState();
    }

    private void clearSelection() {
        conversationList.clearChoices();
        adapter.notifyDataSetChanged();
        updateButtonState();
    }

    /**
     * Derives all the header and footer state from the checked count alone, so it must run after
     * every change to the selection or the list.
     */
    private void updateButtonState() {
        Context context = getParentActivity();
        int numberOfCheckedItems = conversationList.getCheckedItemCount();
        if (numberOfCheckedItems == 0) {
            titleText.setText(R.string.rt_please_select_multi_recipients_conversation);
            deleteButton.setEnabled(false);
        }
        else {
            // Example: with 2 rows checked, the title becomes rt_conversation_selected formatted
            // with 2, and delete is enabled.
            titleText.setText(context.getString(R.string.rt_conversation_selected, numberOfCheckedItems));
            deleteButton.setEnabled(true);
        }

        // An empty list also matches here (0 == 0), so the label reads select-none even though
        // nothing is checked.
        if (numberOfCheckedItems == adapter.getCount()) {
            selectAllButton.setText(R.string.rt_select_none);
        }
        else {
            selectAllButton.setText(R.string.rt_select_all);
        }
    }

    private void showDeleteConfirmDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getParentActivity());
        dialog.setTitle(R.string.rt_confirm_deleting_multi_recipients_conversation_title);
        dialog.setMessage(R.string.rt_confirm_deleting_multi_recipients_conversation_message);
        // Deletion happens only from the positive button; the negative button has no listener.
        dialog.setPositiveButton(R.string.rt_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedConversations();
            }
        });
        dialog.setNegativeButton(R.string.rt_cancel, null);
        dialog.show();
    }

    private void deleteSelectedConversations() {
        // The array can hold false entries for positions that were checked and then unchecked,
        // which is why each value is tested below.
        SparseBooleanArray checkedPositions = conversationList.getCheckedItemPositions();
        NLog.i(TAG, checkedPositions.toString());
        int checkedPositionSize = checkedPositions.size();
        if (checkedPositionSize < 1) {
            NLog.i(TAG, "delete selected conversations : no conversations selected");
        }
        else {
            final List<MergeConversation> selected = new ArrayList<MergeConversation>();
            for(int i=0; i<checkedPositionSize; i++) {
                int position = checkedPositions.keyAt(i);
                // Example: rows 0 and 2 checked and row 1 toggled off gives keys {0, 1, 2} with
                // values {true, false, true}, so conversations 0 and 2 are collected.
                if (checkedPositions.valueAt(i) == true) {
                    // Positions index into the conversations field, which matches what the adapter
                    // shows because both are set together in onConversationsLoaded.
                    selected.add(conversations.get(position));
                }
            }
            // The selection is cleared on the main thread before the deletion starts, so rows
            // untick and the buttons reset at once.
            conversationList.clearChoices();
            adapter.notifyDataSetChanged();
            updateButtonState();
            if (selected.size() == 0) {
                NLog.i(TAG, "selected conversations size is 0");
            }
            else {
                // blockingDelete runs off the main thread. The selected list is final and is not
                // modified after the thread starts, so the loop reads a fixed set of
                // conversations.
                Thread thread = new Thread("DeleteSelectedConversations") {
                    @Override
                    public void run() {
                        super.run();
                        NLog.i(TAG, "start to delete conversation");
                        for(MergeConversation c : selected) {
                            // Each conversation is deleted in turn; a failure in one ends the
                            // thread without reaching the rest.
                            c.blockingDelete(false);
                        }
                    }
                };
                thread.start();
            }
        }
    }
}
