/*
 * Turns a cursor of chat rows into list item views for one conversation screen, handling both RCS
 * chat rows and SMS/MMS rows. getItemViewTypeFromCursor sorts each row into a view type; newView
 * inflates the matching layout; bindView fills the view and attaches click and long-click handlers
 * that drive the ListView's multiple-choice mode and a shared context dialog. Dialog choices are
 * carried out through MessageUtil, or published as AdapterEvent objects on a PublishSubject that
 * getSubject exposes. swapCursor keeps the list pinned to the bottom when the user was already
 * there, and vibrates when new unread incoming rows appear. Every view from newView is kept in
 * itemViews so contact updates and activity resume reach all of them. setMessageActivity and
 * setMsgListItemHandler only store values, and bindView hands on whatever is stored at that
 * moment, so set them before rows are bound.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.android.common.widget.dialog.ListDialog;
import com.android.common.widget.dialog.MessageDialog;
import com.android.mms.data.Contact;
import com.android.mms.data.PagedMergeCursor;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.cache.ItemViewCache;
import com.obvalin.rongtalk.message.CardMessageListItem;
import com.obvalin.rongtalk.message.ChatInfoWrapper;
import com.obvalin.rongtalk.message.ColumnsMap;
import com.obvalin.rongtalk.message.MessageItem;
import com.obvalin.rongtalk.message.MessageListItem;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.message.MmsMessageListItem;
import com.obvalin.rongtalk.message.RcsMessageListItem;
import com.obvalin.rongtalk.message.RcsMessageSender;
import com.obvalin.rongtalk.message.RcsNotificationMessageListItem;
import com.obvalin.rongtalk.message.ResumeListener;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.redenvelope.RedEnvelope;
import com.obvalin.sdk.utils.JsonUtils;
import com.google.android.interrcsmms.MmsException;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Implements OnScrollListener so gif playback in visible items can pause during touch scrolling;
 * it only takes effect if the caller registers this adapter as the ListView's scroll listener.
 */
public class MessageAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
    private LayoutInflater layoutInflater;
    private Context context;
    private ListView listView;

    private MessageActivity messageActivity;
    private PublishSubject<AdapterEvent> eventSubject;
    private boolean userInfoChanged;
    /**
     * Written by onScrollStateChanged and read by bindView, so a view that is rebound in the
     * middle of a touch scroll starts with its gif stopped.
     */
    private boolean scrolling = false;
    private boolean unusedFlag = false;
    /**
     * One dialog instance is shared by every item's context menu; each long-click handler checks
     * isShowing so a second press cannot open it again while it is up.
     */
    private ListDialog listDialog;

    /**
     * Supplies the column indices (message type, message id, SMS type, MMS box) used for SMS/MMS
     * rows; RCS rows are read by column name instead.
     */
    private final ColumnsMap columnsMap;
    private Handler msgListItemHandler;

    /**
     * Each view created by newView is appended once; recycled views are reused by the ListView and
     * are not added again.
     */
    private List<View> itemViews;
    /**
     * Handles only RCS and MMS items and leaves other view types untouched, yet returns true in
     * every case.
     */
    private ItemViewCache.Reclaimer reclaimer = new ItemViewCache.Reclaimer() {
        public boolean reclaim(View view) {
            if (view instanceof RcsMessageListItem) {
                ((RcsMessageListItem) view).reclaim();
            } else if (view instanceof MmsMessageListItem) {
                ((MmsMessageListItem) view).reclaim();
            }
            return true;
        }
    };

    /**
     * autoRequery is false, so the content is refreshed only when swapCursor is called; the cursor
     * passed in may be null.
     */
    public MessageAdapter(Context context, ListView listView, Cursor cursor) {
        super(context, cursor, false);
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        this.columnsMap = new ColumnsMap();
        this.eventSubject = PublishSubject.create();
        this.itemViews = new ArrayList<>();
        this.listDialog = new ListDialog(context);
    }


    /**
     * Idle restarts gifs in every visible RCS item and a touch scroll stops them. Fling falls into
     * default and changes nothing, so gifs stopped by the touch stay stopped through the fling
     * until the list goes idle.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != listView) {
            int childCount = listView.getChildCount();
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    scrolling = false;
                    for (int i = 0; i < childCount; i++) {
                        View child = listView.getChildAt(i);
                        if (child instanceof RcsMessageListItem) {
                            ((RcsMessageListItem) child).tryStartGif();
                        }
                    }
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    scrolling = true;
                    for (int i = 0; i < childCount; i++) {
                        View child = listView.getChildAt(i);
                        if (child instanceof RcsMessageListItem) {
                            ((RcsMessageListItem) child).tryStopGif();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void setMessageActivity(MessageActivity messageActivity) {
        this.messageActivity = messageActivity;
    }

    /**
     * Returns the previous cursor without closing it, because that is how CursorAdapter.swapCursor
     * behaves. A null cursor only clears the adapter, with no scrolling or vibration.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        NLog.i("MessageAdapter", "swap cursor");
        Cursor oldCursor = null;
        if (null == newCursor) {
            oldCursor = super.swapCursor(newCursor);
        } else {
            // A PagedMergeCursor is advanced one row before the superclass sees it; any other
            // cursor type is handed over as it is.
            if (newCursor instanceof PagedMergeCursor) {
                newCursor.moveToNext();
                NLog.i("MessageAdapter", "swap cursor, new cursor is not null");
            }
            // Read before the swap so that it reflects the old data. Header and footer counts are
            // subtracted to get a data index: last visible 12 with one header and no footer gives
            // 11.
            int isLastVisiblePosition = listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
            oldCursor = null;
            // If the swap throws, the failure is logged and oldCursor stays null, so control drops
            // to the first-load branch below and still scrolls to the end.
            try {
                oldCursor = super.swapCursor(newCursor);
            } catch (Exception e) {
                NLog.e("MessageAdapter", "swapCursor super.swapCursor(newCursor) exception : " + e.toString());
            }

            if (null != oldCursor && -1 != isLastVisiblePosition) {
                // Follows new content only when the user was already at the bottom: old count 20
                // with visible index 19 gives 19 <= 19, so it scrolls; visible index 15 leaves the
                // position alone.
                if (oldCursor.getCount() - 1 <= isLastVisiblePosition) {
                    this.listView.refreshDrawableState();
                    this.setSelectionToLast();
                    NLog.i("MessageAdapter", "setSelectionToLast last visible:" + isLastVisiblePosition + "/" + oldCursor.getCount());
                }
                // Vibration needs both settings enabled and at least one new unread incoming row.
                // A failure from the vibrator service is logged and does not break the swap.
                if (Settings.getNotificationEnabled() && Settings.getVibrateEnabled() && checkNewMessage(oldCursor, newCursor)) {
                    try {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Android reads the pattern as wait 100 ms, vibrate 200 ms, pause 150 ms,
                        // vibrate 200 ms, and the repeat index -1 plays it once.
                        long[] pattern = new long[]{100L, 200L, 150L, 200L};
                        vibrator.vibrate(pattern, -1);
                    } catch (Exception e) {
                        NLog.e("MessageAdapter", "vibrator", e);
                    }
                }
            } else {
                // Reached on first load, when the old cursor is null, or when the visible position
                // came back as -1; in each case the list jumps straight to the newest row.
                this.listView.refreshDrawableState();
                this.setSelectionToLast();
                NLog.i("MessageAdapter", "setSelectionToLast: (first load)");
            }

        }

        return oldCursor;
    }

    /**
     * Does nothing on an empty adapter. Header and footer counts are added to the last data index:
     * 10 rows with one header and one footer select position 11.
     */
    public void setSelectionToLast() {
        if (this.getCount() > 0) {
            listView.setSelection(getCount() - 1 + listView.getHeaderViewsCount() + listView.getFooterViewsCount());
        }
    }

    /**
     * Returns false when the conversation's own ChatInfo, read from newCursor's current row, is
     * missing or muted. Otherwise it looks only at the appended positions from the old count up to
     * the new count: old 20 and new 22 checks rows 20 and 21. getItem runs against the adapter's
     * current cursor, which is already the new one because swapCursor calls this after the swap.
     */
    private boolean checkNewMessage(Cursor oldCursor, Cursor newCursor) {
        boolean hasNewMessage = false;
        if (null != newCursor && null != oldCursor) {
            ChatInfoWrapper info = ChatInfoWrapper.readFromMergeCursor(newCursor);
            if (!(info == null) && !(MessageUtil.needMute(info.getChatInfo()))) {
                if (newCursor.getCount() > oldCursor.getCount()) {
                    NLog.d("MessageAdapter", "checkNewMessage new:" + (newCursor.getCount() - oldCursor.getCount()));
                    for (int i = oldCursor.getCount(); i < newCursor.getCount(); i++) {
                        int type = getItemViewType(i);
                        // Only incoming RCS (0), incoming SMS (3) and incoming MMS (5) rows count,
                        // so sent messages, notifications, cards and red envelopes never trigger
                        // vibration.
                        if (type == 5 || type == 3 || type == 0) {
                            Cursor cursor = (Cursor) getItem(i);
                            ChatInfoWrapper wrapper =  ChatInfoWrapper.readFromMergeCursor(cursor);
                            // A row counts only if it is both unseen and unread; the method
                            // returns on the first match and skips the remaining rows.
                            if (null != wrapper && null != wrapper.getChatInfo() && !wrapper.getChatInfo().getIsSeen()) {
                                if (!(wrapper.getChatInfo().getIsRead())) {
                                    hasNewMessage = true;
                                    return hasNewMessage;
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasNewMessage;
    }

    /**
     * getItem moves the adapter's cursor to the requested position, so any caller that relies on
     * the cursor's position must restore it afterwards.
     */
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewTypeFromCursor(cursor);
    }

    /**
     * Must match ChatViewType.ITEM_COUNT. getItemViewTypeFromCursor returns values from 0 to 12,
     * and Android requires every view type to be below this count.
     */
    public int getViewTypeCount() {
        int count = 13;
        NLog.i("MessageAdapter", "get item view type count, count = " + count);
        return count;
    }

    /**
     * Picks a layout by view type and inflates it without a parent, so no parent layout params are
     * applied. Incoming red envelopes share the incoming RCS layout, and outgoing red envelopes
     * and outgoing cards share the outgoing one.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        NLog.i("MessageAdapter", "new view");

        View view = null;
        int type = getItemViewTypeFromCursor(cursor);
        NLog.i("MessageAdapter", "view type = " + type);

        switch (type) {
            case 0:
            case 9:
                view = layoutInflater.inflate(R.layout.chat_item_left, null, false);
                NLog.i("MessageAdapter", "new in rcs view item = " + view);
                break;
            case 1:
            case 10:
            case 12:
                // Red envelopes and outgoing cards are RCS bubbles too.
                view = layoutInflater.inflate(R.layout.chat_item_right, null, false);
                NLog.i("MessageAdapter", "new out rcs view item = " + view);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.chat_item_notification, null, false);
                break;
            case 3:
            case 5:
                view = layoutInflater.inflate(R.layout.mms_message_list_item_recv, null, false);
                NLog.i("MessageAdapter", "new in mms view item = " + view);
                break;
            case 4:
            case 6:
                view = layoutInflater.inflate(R.layout.mms_message_list_item_send, null, false);
                NLog.i("MessageAdapter", "new out mms view item = " + view);
                break;
            case 8:
                break;
            case 11:
                view = layoutInflater.inflate(R.layout.chat_item_card_left, null, false);
                break;
        }
        // Recorded here so that updateContact and onActivityResume can reach every item view the
        // list has created.
        itemViews.add(view);
        return view;
    }

    /**
     * Iterates over a copy, so an item whose onUpdate leads to list changes cannot modify
     * itemViews during the loop. notifyDataSetChanged then rebinds the visible rows.
     */
    public void updateContact(Contact contact) {
        if (itemViews != null) {
            ArrayList<View> itemListener;
            itemListener = new ArrayList<View>(itemViews);
            for (View item : itemListener) {
                if (item instanceof Contact.UpdateListener) {
                    ((Contact.UpdateListener) item).onUpdate(contact);
                }
            }
            notifyDataSetChanged();
        }
    }

    //bind the data to local item
    public void bindView(View view, Context context, Cursor cursor) {
        // position and wrapper are captured when the row is bound. Recycled views get new
        // listeners on every bind, so the handlers always refer to the row currently shown.
        final int position = cursor.getPosition();
        final boolean isItemChecked = listView.isItemChecked(position);
        // When the row yields no wrapper, nothing is bound, and the view keeps any listeners from
        // its previous row.
        final ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(cursor);
        if (null != wrapper) {
            if (view instanceof MmsMessageListItem) {
                NLog.i("MessageAdapter", "view type is MmsMessageListItem");
                // getCachedMessageItem builds a new MessageItem on every bind. It returns null
                // when the cursor is not on a row or the MMS data fails to load, and in that case
                // bind and the handler assignment are skipped.
                String type = cursor.getString(columnsMap.mColumnMsgType);
                long msgId = cursor.getLong(columnsMap.mColumnMsgId);
                NLog.i("MessageAdapter", "type,msgId is " + type + "," + msgId);
                NLog.i("MessageAdapter", "cursor count is " + cursor.getCount());
                final MessageItem msgItem = getCachedMessageItem(type, msgId, cursor);
                if (msgItem != null) {
                    MmsMessageListItem item = (MmsMessageListItem) view;
                    item.bind(msgItem, false, position);
                    item.setMsgListItemHandler(this.msgListItemHandler);
                }
                final MmsMessageListItem mmsItem = (MmsMessageListItem) view;
                mmsItem.setMessageActivity(this.messageActivity);
                // The check mark is visible only while the list is in multiple-choice mode.
                mmsItem.checkItem(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE, isItemChecked);
                mmsItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        // Rows whose wrapper type is 3 ignore taps in choice mode, and their long
                        // press below does not leave choice mode either.
                        if (inChoiceMode && wrapper.getType() != 3) {
                            boolean isItemChecked = listView.isItemChecked(position);
                            listView.setItemChecked(position, !isItemChecked);
                            mmsItem.checkItem(true, !isItemChecked);
                            notifyListItemChecked(position, !isItemChecked);
                            // Unchecking the last selected row ends choice mode and rebinds the
                            // list so every check mark is hidden.
                            if (listView.getCheckedItemCount() == 0) {
                                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

                // Returns true to consume the press. In choice mode it clears every check, leaves
                // the mode and reports an unchecked event; otherwise it opens the context menu and
                // lets the item react to the long press.
                mmsItem.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        if (inChoiceMode) {
                            if (wrapper.getType() != 3) {
                                int count = getCount();
                                NLog.i("MessageAdapter", "count = " + count);
                                for (int i = 0; i < count; i++) {
                                    listView.setItemChecked(i, false);
                                }

                                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                notifyDataSetChanged();
                                notifyListItemChecked(position, false);
                            }
                        } else {
                            if (!listDialog.isShowing()) {
                                showContextDialog(context, wrapper, mmsItem, position);
                            }
                            mmsItem.onMmsItemLongClick();
                        }
                        return true;
                    }
                });
            } else if (view instanceof RcsNotificationMessageListItem) {
                NLog.i("MessageAdapter", "view is RcsNotificationMessageListItem");
                ((RcsNotificationMessageListItem) view).bind(wrapper);
            } else if (view instanceof RcsMessageListItem) {
                // The handlers below follow the same choice-mode rules as the MMS branch, except
                // that no wrapper type is excluded.
                NLog.i("MessageAdapter", "view is instanceof message item");
                final RcsMessageListItem mli = (RcsMessageListItem) view;
                mli.setMessageActivity(messageActivity);
                mli.bind(wrapper);
                NLog.i("MessageAdapter", "isItemChecked = " + isItemChecked);
                mli.checkItem(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE, isItemChecked);
                NLog.i("MessageAdapter", "isUserInfoChanged is " + userInfoChanged);
                mli.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        NLog.i("MessageAdapter", "RcsMessageListItem onclick isInChoiceMode is " + inChoiceMode);
                        if (inChoiceMode) {
                            boolean isItemChecked = listView.isItemChecked(position);
                            listView.setItemChecked(position, !isItemChecked);
                            mli.checkItem(true, !isItemChecked);
                            notifyListItemChecked(position, !isItemChecked);
                            if (listView.getCheckedItemCount() == 0) {
                                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

                mli.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        if (inChoiceMode) {
                            int count = getCount();
                            NLog.i("MessageAdapter", "count = " + count);
                            for (int i = 0; i < count; i++) {
                                listView.setItemChecked(i, false);
                            }
                            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                            notifyDataSetChanged();
                            notifyListItemChecked(position, false);
                        } else {
                            if (!listDialog.isShowing()) {
                                showContextDialog(context, wrapper, mli, position);
                            }
                            mli.onItemLongClick();
                        }
                        return true;
                    }
                });

                // Covers views bound during a touch scroll; the next idle state restarts their
                // gifs through onScrollStateChanged.
                if (scrolling) {
                    mli.tryStopGif();
                }
            } else if (view instanceof CardMessageListItem) {
                // Card items do not receive the activity, and their long press only opens the
                // context menu, with no item-level long-click callback.
                final CardMessageListItem cml = (CardMessageListItem) view;
                cml.bind(wrapper);
                NLog.i("MessageAdapter", "isItemChecked = " + isItemChecked);
                cml.checkItem(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE, isItemChecked);
                cml.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        if (inChoiceMode) {
                            boolean isItemChecked = listView.isItemChecked(position);
                            listView.setItemChecked(position, !isItemChecked);
                            cml.checkItem(true, !isItemChecked);
                            notifyListItemChecked(position, !isItemChecked);
                            if (listView.getCheckedItemCount() == 0) {
                                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
                cml.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        boolean inChoiceMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                        if (inChoiceMode) {
                            int count = getCount();
                            NLog.i("MessageAdapter", "count = " + count);
                            for (int i = 0; i < count; i++) {
                                listView.setItemChecked(i, false);
                            }
                            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                            notifyDataSetChanged();
                            notifyListItemChecked(position, false);
                        } else {
                            if (!listDialog.isShowing()) {
                                showContextDialog(context, wrapper, cml, position);
                            }
                        }
                        return true;
                    }
                });
            }

            // The time banner appears on the first row only once the paged cursor has no older
            // pages left. On later rows it appears when the gap to the previous row is at least 3
            // minutes (180000 ms): 10:00:00 followed by 10:02:59 shows none, and followed by
            // 10:03:00 shows it.
            if (view instanceof MessageListItem && cursor instanceof PagedMergeCursor) {
                MessageListItem item = (MessageListItem) view;
                PagedMergeCursor logdCursor = (PagedMergeCursor) cursor;
                long date = wrapper.getTimeInMillisecond();
                boolean showDateBanner;
                if (position == 0) {
                    showDateBanner = !logdCursor.hasMore();
                } else {
                    // The cursor is stepped back to read the previous row's time and then returned
                    // to this row, because the adapter expects the cursor to stay on the row being
                    // bound.
                    logdCursor.moveToPosition(position - 1);
                    long preDate = ChatInfoWrapper.readFromMergeCursor(logdCursor).getTimeInMillisecond();
                    showDateBanner = date - preDate >= 3 * 60 * 1000;
                    logdCursor.moveToPosition(position);
                }
                item.showMessageTime(showDateBanner, date);
            }
        }
    }


    /**
     * Iterates over a copy, for the same reason as updateContact, and notifies only the items that
     * implement ResumeListener.
     */
    public void onActivityResume() {
        ArrayList<View> itemListener;
        itemListener = new ArrayList<View>(itemViews);
        for (View item : itemListener) {
            if (item instanceof ResumeListener)
                ((ResumeListener) item).onActivityResume();
        }
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * These values are the adapter's view type ids and must stay from 0 to ITEM_COUNT - 1.
     * ITEM_COUNT and the literal in getViewTypeCount have to change together.
     */
    public static class ChatViewType {
        /**
         * RCS chat view type constants.
         */
        public static final int INCOMING_ITEM_TYPE_RCS = 0;
        public static final int OUTGOING_ITEM_TYPE_RCS = 1;
        public static final int NOTIFICATION = 2;
        public static final int INCOMING_ITEM_TYPE_SMS = 3;
        public static final int OUTGOING_ITEM_TYPE_SMS = 4;
        public static final int INCOMING_ITEM_TYPE_MMS = 5;
        public static final int OUTGOING_ITEM_TYPE_MMS = 6;
        public static final int INCOMING_ITEM_SINGLE_ARTICLE = 7;
        public static final int INCOMING_ITEM_MULTI_ARTICLE = 8;

        public static final int INCOMING_ITEM_TYPE_RED_ENVELOPE = 9;
        public static final int OUTGOING_ITEM_TYPE_RED_ENVELOPE = 10;

        public static final int INCOMING_ITEM_CARD = 11;
        public static final int OUTGOING_ITEM_CARD = 12;
        /**
         * RCS chat item count.
         */
        public static final int ITEM_COUNT = 13;
    }

    /**
     * Published on eventSubject. EVENT_LIST_ITEM_CHECKED is sent with no msg, and
     * EVENT_FORWARD_MESSAGE carries a copied ChatInfoWrapper.
     */
    public static class AdapterEvent {
        /**
         * RCS message list adapter event constants.
         */
        public static final int EVENT_LIST_ITEM_CHECKED = 1;
        public static final int EVENT_FORWARD_MESSAGE = 2;

        public int event;
        public Object msg;

        public AdapterEvent() {

        }

        public AdapterEvent(int event) {
            this.event = event;
        }

        public AdapterEvent(int event, Object msg) {
            this.event = event;
            this.msg = msg;
        }
    }

    /**
     * Maps a ChatInfo object straight to a view type, with no cursor. It has no red envelope
     * branch, so a REDBAG message maps to plain incoming or outgoing RCS by direction.
     */
    public static int getViewType(ChatInfo info) {
        ContentType type = info.getContentType();
        Direction direction = info.getDirection();
        if (type == ContentType.NOTIFICATION) {
            return ChatViewType.NOTIFICATION;
        } else if (type == ContentType.CARD) {
            return direction == Direction.In ? ChatViewType.INCOMING_ITEM_CARD : ChatViewType.OUTGOING_ITEM_CARD;
        } else if (direction == Direction.In) {
            return ChatViewType.INCOMING_ITEM_TYPE_RCS;
        } else {
            return ChatViewType.OUTGOING_ITEM_TYPE_RCS;
        }
    }

    public void setMsgListItemHandler(Handler handler) {
        this.msgListItemHandler = handler;
    }

    /**
     * Creates a new MessageItem from the cursor's current row each time it is called. It returns
     * null when the cursor is null, closed or off a row, or when the constructor throws
     * MmsException.
     */
    public MessageItem getCachedMessageItem(String type, long msgId, Cursor c) {
        MessageItem item = null;
        if (c != null && isCursorValid(c)) {
            try {
                item = new MessageItem(context, type, c, columnsMap, null);
                NLog.i("MessageAdapter", "item is " + item.toString());
            } catch (MmsException e) {
                NLog.e("MessageAdapter", "getCachedMessageItem: ", e);
            }
        }
        return item;
    }

    /**
     * True only when the cursor is open and sits on an actual row, not before the first or after
     * the last.
     */
    private boolean isCursorValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    /**
     * A row that has a thread_id column is treated as SMS/MMS; any other row is treated as RCS and
     * read through the chat DAO's column names.
     */
    private int getItemViewTypeFromCursor(Cursor cursor) {
        NLog.i("MessageAdapter", "getItemViewType");
        int ret = -1;
        int columnIndex = cursor.getColumnIndex("thread_id");
        if (columnIndex < 0) {
            NLog.i("MessageAdapter", "getItemViewType : RCS");
            int contentType = cursor.getColumnIndex(ChatInfoDao.Properties.ContentType.columnName);
            int contentTypeValue = cursor.getInt(contentType);
            int direction = cursor.getColumnIndex(ChatInfoDao.Properties.Direction.columnName);
            int directionValue = cursor.getInt(direction);

            if (contentTypeValue == ContentType.NOTIFICATION.value()) {
                ret = ChatViewType.NOTIFICATION;
                return ret;
            } else if (contentTypeValue == ContentType.REDBAG.value()) {
                // Red envelope rows are told apart by their JSON content: a serviceType of
                // "competeRedBag" is shown as a notification, and anything else becomes incoming
                // (9) or outgoing (10) by direction. If parsing yields null or throws, the row
                // falls through to plain RCS type 0 or 1.
                try {
                    int jsonVal = cursor.getColumnIndex(ChatInfoDao.Properties.Content.columnName);
                    String jsonValue = cursor.getString(jsonVal);
                    RedEnvelope red = JsonUtils.fromJson(jsonValue, RedEnvelope.class);
                    if (red != null) {
                        if ("competeRedBag".equals(red.serviceType)) {
                            ret = ChatViewType.NOTIFICATION;
                        } else {
                            ret = directionValue == Direction.In.getValue() ? ChatViewType.INCOMING_ITEM_TYPE_RED_ENVELOPE : ChatViewType.OUTGOING_ITEM_TYPE_RED_ENVELOPE;
                        }
                        return ret;
                    } else {
                        NLog.i("MessageAdapter", "redEnvelope content is null");
                    }
                } catch (Exception e) {
                    NLog.e("MessageAdapter", e);
                    NLog.i("MessageAdapter", "got exception");
                }
            } else if (contentTypeValue == ContentType.CARD.value()) { // card
                ret = directionValue == Direction.In.getValue() ? ChatViewType.INCOMING_ITEM_CARD : ChatViewType.OUTGOING_ITEM_CARD;
                return ret;
            } else {
                NLog.i("MessageAdapter", "contentType = " + contentTypeValue);
            }

            ret = (directionValue == Direction.In.getValue() ? ChatViewType.INCOMING_ITEM_TYPE_RCS : ChatViewType.OUTGOING_ITEM_TYPE_RCS);
        } else {
            NLog.i("MessageAdapter", "getItemViewType : mms or sms");
            String type = cursor.getString(columnsMap.mColumnMsgType);
            NLog.i("MessageAdapter", "getItemViewType : mms or sms type = " + type);
            // A message type of "1" marks an SMS row, where SMS type 0 or 1 is incoming and
            // anything else outgoing. Any other message type is read as MMS, where box 0 or 1 is
            // incoming and anything else outgoing.
            if ("1".equals(type)) {
                int smsType = cursor.getInt(columnsMap.mColumnSmsType);
                if (smsType == 1 || smsType == 0) {
                    ret = ChatViewType.INCOMING_ITEM_TYPE_SMS;
                } else {
                    ret = ChatViewType.OUTGOING_ITEM_TYPE_SMS;
                }
            } else {
                int mmsBox = cursor.getInt(columnsMap.mColumnMmsMessageBox);
                if (mmsBox == 1 || mmsBox == 0) {
                    ret = ChatViewType.INCOMING_ITEM_TYPE_MMS;
                } else {
                    ret = ChatViewType.OUTGOING_ITEM_TYPE_MMS;
                }
            }
        }
        return ret;
    }

    /**
     * Scans the adapter's own cursor from the first row by message id and returns that same cursor
     * positioned on the match. The cursor must already sit on a row to pass isCursorValid. With no
     * match it returns null and leaves the cursor past the last row.
     */
    public Cursor getCursorForItem(MessageItem item) {
        Cursor cursor = getCursor();
        if (isCursorValid(cursor) && cursor.moveToFirst()) {
            long id;
            do {
                id = cursor.getLong(columnsMap.mColumnMsgId);
                if (id == item.mMsgId) {
                    return cursor;
                }
            } while (cursor.moveToNext());
        }
        return null;
    }

    /**
     * No dialog appears for a null wrapper, a null ChatInfo or a notification. Item ids are the
     * operation codes used by handleDialogOperation: 0 copy, 2 forward, 3 delete.
     */
    private void showContextDialog(Context context, final ChatInfoWrapper wrapper, final MessageListItem item, final int position) {
        if (null == wrapper) {
            return;
        }

        final ChatInfo chatInfo = wrapper.getChatInfo();
        if (null == chatInfo) {
            return;
        }
        if (chatInfo.getContentType().value() == ContentType.NOTIFICATION.value()) {
            return;
        }

        List<ListDialog.Item> list = new ArrayList();
        // Rows whose wrapper type is 3 are offered only delete, whatever their content type.
        if (wrapper.getType() == 3) {
            list.add(new ListDialog.Item(3, context.getString(R.string.rt_delete)));
        } else {
            ContentType type = chatInfo.getContentType();
            switch (type) {
                case TEXT: { // sms , rcs
                    list.add(new ListDialog.Item(0, context.getString(R.string.rt_copy)));
                    list.add(new ListDialog.Item(2, context.getString(R.string.rt_forward)));
                    list.add(new ListDialog.Item(3, context.getString(R.string.rt_delete)));
                    break;
                }
                case PICTURE: //Picture
                case VIDEO: //Video
                case AUDIO:
                case PUBLICMSG:
                case REDBAG:
                case LOCATION:
                case VCARD:
                case OTHER:
                case CLOUDFILE:
                case VEMOTICON:
                case CARD: {
                    // Among non-text content, only pictures can be forwarded; every other listed
                    // type offers delete alone.
                    if (type == ContentType.PICTURE) {
                        list.add(new ListDialog.Item(2, context.getString(R.string.rt_forward)));
                    }
                    list.add(new ListDialog.Item(3, context.getString(R.string.rt_delete)));
                    break;
                }
                case NOTIFICATION:
                    break;
                // A content type missing from the switch returns before the dialog is filled, so
                // no menu appears for it.
                default:
                    return;
            }
        }
        // The click handler passes the chosen item's operation code along and then dismisses the
        // dialog. Items are set and the dialog created again on every call, because the same
        // ListDialog is reused for each row.
        listDialog.setItems(list, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                ListDialog.Item dialogItem = (ListDialog.Item) parent.getItemAtPosition(which);
                handleDialogOperation(dialogItem.getOperation(), wrapper, item, position);
                listDialog.dismiss();
            }
        }).create();
        listDialog.show();
    }

    /**
     * Carries out one context-menu operation on the message in the wrapper. Operations that act on
     * the message go to MessageUtil or RcsMessageSender, while forward and multi-select are
     * reported to subscribers through eventSubject.
     */
    private void handleDialogOperation(int operation, ChatInfoWrapper wrapper, MessageListItem item, int position) {
        NLog.i("MessageAdapter", "context dialog operation");

        if (wrapper == null) {
            return;
        }

        switch (operation) {
            case 0: // copy
                MessageUtil.copyMessage(context, wrapper.getChatInfo());
                break;
            case 1: // collect
                MessageUtil.collectMessage(context, wrapper);
                break;
            case 2: { // forward
                // isForwardable returns 0 when forwarding is allowed; any other value is a reason
                // code that is turned into a toast.
                int reason = MessageUtil.isForwardable(wrapper);
                if (reason == 0) {
                    // Forwards a copy of the ChatInfo in a new wrapper that keeps the original's
                    // type and thread id, so a subscriber can change it without touching the bound
                    // row.
                    ChatInfo info = MessageUtil.copyMessage(wrapper.getChatInfo());
                    ChatInfoWrapper newWrapper = new ChatInfoWrapper(info);
                    newWrapper.setType(wrapper.getType());
                    newWrapper.setThreadId(wrapper.getThreadId());
                    AdapterEvent event = new AdapterEvent(AdapterEvent.EVENT_FORWARD_MESSAGE, newWrapper);
                    eventSubject.onNext(event);
                } else {
                    MessageUtil.showForwardToast(context, reason);
                }
                break;
            }
            case 3: // delete
                MessageUtil.removeMessage(context, wrapper);
                break;
            case 4: { // resend as sms
                MessageUtil.resendMessageAsSms(context, wrapper);
                break;
            }
            case 5: { // resend
                RcsMessageSender sender = RcsMessageSender.getResendMessageSender(context, wrapper.getChatInfo());
                try {
                    // Any failure during the resend is only logged, so the user gets no feedback
                    // from here.
                    sender.sendMessage(0l);
                } catch (Exception e) {
                    NLog.e("MessageAdapter", e);
                }
                break;
            }
            case 6: // multi select
                // Enters choice mode with the pressed row already checked, then rebinds so every
                // row shows its check mark.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setItemChecked(position, true);
                item.checkItem(true, true);
                notifyDataSetChanged();
                notifyListItemChecked(position, true);
                break;
            case 7: // delivery info
                showDeliveryInfo(wrapper);
                break;
        }
    }

    private void showDeliveryInfo(ChatInfoWrapper wrapper) {
        MessageDialog dialog = new MessageDialog(context);
        String info = MessageUtil.getMessageDeliveryInfo(context, wrapper);
        dialog.setMessage(info);
        dialog.show();
    }

    /**
     * The event carries neither the position nor the checked state, so a subscriber has to read
     * the selection from the ListView.
     */
    private void notifyListItemChecked(int position, boolean checked) {
        if (eventSubject != null) {
            AdapterEvent event = new AdapterEvent(AdapterEvent.EVENT_LIST_ITEM_CHECKED);
            eventSubject.onNext(event);
        }
    }

    /**
     * A PublishSubject delivers only the events sent after subscription, so a subscriber must
     * attach before the user starts selecting or forwarding.
     */
    public Observable<AdapterEvent> getSubject() {
        return eventSubject;
    }
}
