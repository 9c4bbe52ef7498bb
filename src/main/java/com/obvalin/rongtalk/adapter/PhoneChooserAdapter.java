/*
 * Shows a contact-picker list from a cursor, and uses a ChooserAlphabetIndexer over the "pinyin"
 * column to answer SectionIndexer queries for fast scrolling. The indexer is built in the
 * constructor, or on the first swapCursor that brings a non-null cursor, and is then pointed at
 * each later cursor. newView stores a PhoneChooserHolder in each row's tag. bindView,
 * updateCheckStatus and getContactName all read it back from there. bindView loads the avatar from
 * a "tel" uri, shows a section label on the first row of each section, and prefers the name from
 * ContactsDataGlobal over the cursor's own name.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvalin.ngcc.adapter.ChooserAlphabetIndexer;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.widget.PhoneChooserList;
import com.obvalin.rongtalk.utils.RongtalkConstants;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhoneChooserAdapter extends CursorAdapter implements SectionIndexer {

    public static final String TAG = "PhoneChooserAdapter";

    private Context context;

    private LayoutInflater inflater;

    /**
     * Stays null until a non-null cursor arrives; the three SectionIndexer methods return null or
     * 0 in that case.
     */
    private ChooserAlphabetIndexer indexer;

    private PhoneChooserList phoneChooserList;

    public PhoneChooserAdapter(PhoneChooserList phoneChooserList, Cursor cursor, int flags) {
        super(phoneChooserList.getContext(), cursor, flags);
        this.context = phoneChooserList.getContext();
        this.phoneChooserList = phoneChooserList;
        this.inflater = LayoutInflater.from(context);
        initIndexer(cursor);
    }

    /**
     * If the cursor is null, the indexer is left unset and only an error is logged, so a later
     * swapCursor can still create it.
     */
    private void initIndexer(Cursor cursor) {
        if (cursor != null) {
            int sortKeyIndex = cursor.getColumnIndex("pinyin");
            this.indexer = new ChooserAlphabetIndexer(cursor, sortKeyIndex, RongtalkConstants.ALPHABET);
        } else {
            NLog.e(TAG, "cursor is null");
        }
    }

    /**
     * The indexer is updated before super.swapCursor because CursorAdapter notifies the list
     * there, and rebinding rows calls the section lookups, which must already see the new cursor.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (this.indexer == null) {
            initIndexer(newCursor);
        } else {
            this.indexer.setCursor(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    public Object[] getSections() {
        return this.indexer == null ? null : this.indexer.getSections();
    }

    public int getPositionForSection(int section) {
        // Without an indexer every section starts at 0, so bindView treats only row 0 as a section
        // start.
        return this.indexer == null ? 0 : this.indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        return this.indexer == null ? 0 : this.indexer.getSectionForPosition(position);
    }

    /**
     * Every view lookup happens once per inflated row, and the holder goes in the view tag; any
     * code that reads the tag depends on this layout.
     */
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        PhoneChooserHolder holder = new PhoneChooserHolder();
        View view = this.inflater.inflate(R.layout.phone_chooser_item, viewGroup, false);
        holder.indexView = (TextView) view.findViewById(R.id.phone_chooser_item_index);
        holder.checkView = (ImageView) view.findViewById(R.id.phone_chooser_item_check);
        holder.contactLayout = (LinearLayout) view.findViewById(R.id.phone_chooser_item_contact);
        holder.photoView = (PhotoView) view.findViewById(R.id.phone_chooser_item_photo);
        holder.blackIconView = (ImageView) view.findViewById(R.id.phone_chooser_item_black_icon);
        holder.nameView = (TextView) view.findViewById(R.id.phone_chooser_item_name);
        holder.numberView = (TextView) view.findViewById(R.id.number);
        holder.optionIconView = (ImageView) view.findViewById(R.id.phone_chooser_item_option_icon);
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        PhoneChooserHolder holder = (PhoneChooserHolder) view.getTag();
        String originalName = cursor.getString(cursor.getColumnIndex("name"));
        // The empty-string concatenation gives createUri a String even for a null column, which
        // becomes the text "null".
        String uri = MyImageDownloader.createUri("tel",
                "" + cursor.getString(cursor.getColumnIndex("number")));
        NLog.i(TAG, "uri is " + uri);
        // Shows the large portrait drawable while loading and on failure, caches in memory,
        // decodes as RGB_565, and posts display callbacks on the app's low-priority handler.
        ImageLoader.getInstance().displayImage(uri, holder.photoView, new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.portrait_large_l).showImageOnFail(R.drawable.portrait_large_l)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).handler(App.mainHandler().getLowPriorityHandler())
                .build());
        cursor.getString(cursor.getColumnIndex("look_up_key"));
        int position = cursor.getPosition();
        // A row starts a section when mapping its position to a section and back returns the same
        // position. For example, if section "C" begins at position 3, row 3 gets the label and row
        // 5 maps back to 3, so it gets none.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.indexView.setVisibility(View.VISIBLE);
            // The label is the first character of the row's pinyin, passed through
            // getSectionLabel.
            holder.indexView.setText(getSectionLabel(cursor.getString(cursor
                    .getColumnIndex("pinyin"))));
        } else {
            // Rows inside a section keep their index view in place but with empty text.
            holder.indexView.setVisibility(View.VISIBLE);
            holder.indexView.setText("");
        }
        String number = cursor.getString(cursor.getColumnIndex("number"));
        // A match in the global contacts cache for this number overrides the cursor's "name"
        // column; with no match, the cursor's name is shown.
        ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(number);
        if (contact != null) {
            String contactName = contact.getName();
            holder.nameView.setText(contactName);
        } else {
            holder.nameView.setText(originalName);
        }
        // Drops a leading "+86" before formatting, e.g. "+8613800000000" is shown from
        // "13800000000"; the avatar uri above still uses the unstripped number.
        if (!TextUtils.isEmpty(number) && number.startsWith("+86")) {
            number = number.substring(3, number.length());
        }
        holder.numberView.setText(MessageUtil.getFormat344Number(number));
        holder.numberView.setVisibility(View.VISIBLE);
        // isContactMatch returns false, so this branch always sets the icon INVISIBLE, which keeps
        // its space in the layout.
        if (isContactMatch(contact, null)) {
            holder.blackIconView.setVisibility(View.VISIBLE);
        } else {
            holder.blackIconView.setVisibility(View.INVISIBLE);
        }

        // The check view is hidden on every bind; updateCheckStatus only swaps its image and never
        // changes visibility.
        holder.checkView.setVisibility(View.GONE);
    }

    /**
     * A null view or a view without a holder is logged and ignored.
     */
    public void updateCheckStatus(View itemView, boolean checked) {
        Log.v(TAG, "updateCheckStatus() itemView:" + itemView + ", checked:" + checked);
        if (itemView == null) {
            Log.w(TAG, "updateCheckStatus() itemView is null!");
        } else {
            PhoneChooserHolder holder = (PhoneChooserHolder) itemView.getTag();
            if (holder == null) {
                Log.w(TAG, "updateCheckStatus() holder is null!");
            } else {
                holder.checkView.setImageResource((checked) ? R.drawable.icon_list_select_press
                        : R.drawable.icon_list_select);
            }
        }
    }

    /**
     * Returns the name as currently displayed, which may be the cached contact name rather than
     * the cursor value, or null if the view or its holder is missing.
     */
    public String getContactName(View itemView) {
        String nameString = null;
        if (itemView == null) {
            Log.w(TAG, "updateCheckStatus() itemView is null!");
        } else {
            PhoneChooserHolder holder = (PhoneChooserHolder) itemView.getTag();
            if (holder == null) {
                Log.w(TAG, "updateCheckStatus() holder is null!");
            } else {
                nameString = holder.nameView.getText().toString();
            }
        }
        return nameString;
    }

    static class PhoneChooserHolder {
        TextView indexView;
        ImageView checkView;
        LinearLayout contactLayout;
        PhotoView photoView;
        ImageView blackIconView;
        TextView nameView;
        TextView numberView;
        ImageView optionIconView;
    }

    /**
     * Needs a non-null pinyin with at least one non-space character; otherwise trim/charAt throw.
     * Example: " zhang" gives "Z", "3abc" gives "#". Character.isLetter also accepts CJK
     * characters, so those are kept as labels.
     */
    private String getSectionLabel(String section) {
        char character = section.trim().toUpperCase().charAt(0);
        if (!Character.isLetter(character)) {
            character = '#';
        }
        return String.valueOf(character);
    }

    /**
     * The imsi argument is not read.
     */
    private boolean isContactMatch(ContactsAbstract contact, String imsi) {
        return false;
    }

}
