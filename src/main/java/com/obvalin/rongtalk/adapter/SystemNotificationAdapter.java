/*
 * Lists notification rows from NotifyMsgContentProvider, and only group-invite rows get bound.
 * Each invite shows the group subject, a line naming the inviter as resolved by GroupCache, the
 * group avatar and a status area. A pending invite has two buttons: agree calls
 * GroupManager.joinGroup and then writes ACCEPTED to the row, and refuse writes REJECTED. Once an
 * invite is handled, it only shows an agreed or refused label. When the attached ListView is in
 * multiple-choice mode, the buttons and link are disabled and a checkbox mirrors the list's
 * checked state. So setListView must be called before any row is bound.
 */
package com.obvalin.rongtalk.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.ui.widget.TextViewWithAutoLink;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.dapi.GroupManager;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.data.NotifyMsgStatus;
import com.quavora.ucp.data.NotifyMsgType;

public class SystemNotificationAdapter extends CursorAdapter {

    /**
     * bindView and getItemId read _id, type, uri, subject, from_uri and status by name, so a
     * cursor passed in must contain at least those columns.
     */
    public static final String[] NOTIFICATION_PROJECTION = new String[] { 
            "_id",
            "msg_id",
            "from_uri", 
            "subject", 
            "body", 
            "icon_path",
            "status",
            "type",
            "seen", 
            "date", 
            "uri",
            "extension",
    };

    private Handler handler;
    /**
     * Read on every bind and by updateCheckStatus; it must be set before the list shows rows.
     */
    private ListView listView;
    private Context context;
    private LayoutInflater inflater;

    public void setListView(ListView listView) {
        this.listView = listView;
    }
    
    public SystemNotificationAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.system_notification_list_item, null, false);
        SystemNotificationHolder holder = new SystemNotificationHolder();
        holder.avatar = (PhotoView) view.findViewById(R.id.group_avatar);
        holder.groupName = (TextView) view.findViewById(R.id.group_name);
        holder.notification = (TextViewWithAutoLink) view.findViewById(R.id.group_notification);
        holder.left = (TextView) view.findViewById(R.id.left);
        holder.right = (TextView) view.findViewById(R.id.right);
        holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
        holder.middleDivider = view.findViewById(R.id.middle_divider);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        SystemNotificationHolder holder = (SystemNotificationHolder) view.getTag();
        // Rows of any other type are not rebound, so a recycled view keeps its previous contents.
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        if (type == NotifyMsgType.GROUP_INVITE.getValue()) {
            /*
             * 邀请
             */
            final boolean isOnMultiChoice = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final String uri = cursor.getString(cursor.getColumnIndex("uri"));
            
            final String subject= cursor.getString(cursor.getColumnIndex("subject"));
            final String uriFrom= cursor.getString(cursor.getColumnIndex("from_uri"));

            // nickName must be non-null, since its length sets the span range below.
            final String nickName = GroupCache.getGroupMemberName(context, uriFrom, uri);
            final String spannableText= context.getString(R.string.rt_somebody_is_inviting_you, nickName);
            holder.groupName.setText(subject);
            if (isOnMultiChoice) {
                // With the movement method cleared and clicking off, taps on the text fall through
                // to the list item, so it can be checked.
                holder.notification.setClickable(false);
                holder.notification.setMovementMethod(null);
                holder.notification.setText(spannableText);
            } else {
                holder.notification.setClickable(true);
                // Passes the range 0..nickName.length() of the formatted text to the view's link
                // handling.
                holder.notification.setText(spannableText, 0, nickName.length(), new TextViewWithAutoLink.Action() {
                    @Override
                    public void call(View view) {
                    }
                });
            }
            

            /*
             *  设置icon
             */
            String url = MyImageDownloader.createUri("group", uri);
            ImageLoader.getInstance().displayImage(url, holder.avatar, new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.portrait_large_d).showImageOnFail(R.drawable.portrait_large_d)
                    .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).handler(App.mainHandler().getLowPriorityHandler())
                    .build());
            
            /*
             * 设置状态
             */
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // Any status other than DEFAULT counts as handled; within that, only ACCEPTED shows
            // the agreed label, so e.g. REJECTED shows the refused text.
            boolean hasHandled = status != NotifyMsgStatus.DEFAULT.getValue();
            
            if (hasHandled) {
                boolean agreed = status == NotifyMsgStatus.ACCEPTED.getValue();
                
                holder.middleDivider.setVisibility(TextView.GONE);
                holder.right.setVisibility(TextView.GONE);
                holder.left.setTextColor(Color.parseColor("#c6c6c6"));
                holder.left.setText(agreed ? R.string.rt_agreed : R.string.rt_refused);
                // Recycled views may carry a listener from a pending row, so it is cleared here.
                holder.left.setOnClickListener(null);
                holder.left.setClickable(false);
            } else {
                holder.middleDivider.setVisibility(TextView.VISIBLE);
                holder.right.setVisibility(TextView.VISIBLE);
                holder.left.setText(R.string.rt_agree);
                holder.left.setTextColor(Color.parseColor("#639fe6"));
                
                // In multiple-choice mode both buttons stay visible but disabled.
                holder.left.setEnabled(!isOnMultiChoice);
                holder.right.setEnabled(!isOnMultiChoice);

                if (isOnMultiChoice) {
                    holder.left.setOnClickListener(null);
                    holder.right.setOnClickListener(null);
                } else {
                    // The id and group uri are captured as finals so the click acts on this row
                    // even after the cursor moves. The status is written only if joinGroup does
                    // not throw; a failure is just logged.
                    holder.left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LoginState.isRegistered()) {
                                try {
                                    GroupManager.joinGroup(LoginState.getNumber(), uri, null);
                                    updateInviteStatus(id, true);
                                } catch (Exception e) {
                                    NLog.e("SystemNotificationAdapter", e);
                                }
                            } else {
                                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    
                    // Refusing only changes the local status column; no group call is made.
                    holder.right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LoginState.isRegistered()) {
                                updateInviteStatus(id, false);
                            } else {
                                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // setOnClickListener turns clickable on even when given null, so clickable is set
                // again after the listeners to keep multi-choice rows inert.
                holder.left.setClickable(!isOnMultiChoice);
                holder.right.setClickable(!isOnMultiChoice);
            }
            
            /*
             * 设置选择框
             */
            if (isOnMultiChoice) {
                holder.checkbox.setVisibility(View.VISIBLE);
                // The checkbox image follows the ListView's checked state at this cursor position.
                updateCheckStatus(cursor.getPosition(), view);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Can be called from outside after a check toggles to refresh one row. The view must have been
     * created by newView, so its tag holds the holder.
     */
    public void updateCheckStatus(int position, View itemView) {
        boolean choiced = listView.isItemChecked(position);
        SystemNotificationHolder holder = (SystemNotificationHolder) itemView.getTag();
        holder.checkbox.setImageResource(choiced ? R.drawable.chat_editmessage_icon_selected
                : R.drawable.chat_editmessage_icon_unselected);
    }
    
    @Override
    public long getItemId(int position) {
        // Returns the row's _id, so list ids match database ids. A null cursor or an out-of-range
        // position gives -1. The method also moves the shared cursor.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } else {
            return -1;
        }
    }
    
    /**
     * Runs synchronously on the calling thread, which for the buttons is the click handler's
     * thread. It writes only the status column of the row whose _id matches and logs how many rows
     * changed.
     */
    private void updateInviteStatus(long id, boolean agree) {
        NLog.i("SystemNotificationAdapter", "id = " + id + ", agree = " + agree);
        ContentValues values = new ContentValues(1);
        values.put("status", agree ? 
                NotifyMsgStatus.ACCEPTED.getValue() : NotifyMsgStatus.REJECTED.getValue());
        int items = context.getContentResolver().update(
                NotifyMsgContentProvider.CONTENT_URI, 
                values,
                "_id = ?",
                new String[]{String.valueOf(id)});
        NLog.i("SystemNotificationAdapter", items + " items updated");
    }
    class SystemNotificationHolder {
        PhotoView avatar;
        TextView groupName;
        TextViewWithAutoLink notification;
        TextView left;
        TextView right;
        ImageView checkbox;
        View middleDivider; 
    }
}
