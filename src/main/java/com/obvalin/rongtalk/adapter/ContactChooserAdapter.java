/*
 * Binds a contacts cursor to selectable rows with alphabet section headers, and answers the list's
 * SectionIndexer queries. A ChooserAlphabetIndexer built over the cursor's "pinyin" column handles
 * every section query, and swapCursor keeps it on the current cursor before passing the cursor on
 * to CursorAdapter. newView inflates a row and caches its children in a holder; bindView fills in
 * the name, photo, header letter, divider and checked state, asking the owning fragment about each
 * look_up_key. setGroupView must be called before any row is bound, since bindView writes checked
 * state into that ListView.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvalin.ngcc.adapter.ChooserAlphabetIndexer;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.fragment.ContactChooserFragment;
import com.obvalin.rongtalk.utils.RongtalkConstants;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactChooserAdapter extends CursorAdapter implements
        SectionIndexer {
    public static final String TAG = "ContactChooserAdapter";

    /**
     * Mode 1 hides the check image in every row; any other value, including the default 2, shows
     * it.
     */
    private int chooserMode = 2;

    private Context context;

    private LayoutInflater inflater;

    private ContactChooserFragment fragment;

    private ListView groupView;

    private int photoSize;

    /**
     * Stays null until a non-null cursor arrives; until then the section methods return null or 0.
     */
    private ChooserAlphabetIndexer indexer;

    public ContactChooserAdapter(ContactChooserFragment fragment, Cursor c,
            int flags, int chooserMode) {
        super(fragment.getActivity(), c, flags);
        this.chooserMode = chooserMode;
        context = fragment.getActivity();
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_contact_size);
        // A null cursor leaves the indexer unset here; swapCursor creates it once a real cursor
        // comes in.
        initIndexer(c);
    }

    public ContactChooserAdapter(ContactChooserFragment fragment, Cursor c, int flags) {
        this(fragment, c, flags, 2);
    }

    private void initIndexer(Cursor c) {
        if (c != null) {
            int columnIndex = c.getColumnIndex("pinyin");
            indexer = new ChooserAlphabetIndexer(c, columnIndex, RongtalkConstants.ALPHABET);
        }
    }

    public void setGroupView(ListView groupView) {
        this.groupView = groupView;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The first non-null cursor builds the indexer; later swaps retarget the existing one
        // instead of building a new one.
        if (indexer == null) {
            initIndexer(newCursor);
        } else {
            indexer.setCursor(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public Object[] getSections() {
        return indexer == null ? null : indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer == null ? 0 : indexer.getPositionForSection(sectionIndex);
    }


    @Override
    public int getSectionForPosition(int position) {
        return indexer == null ? 0 : indexer.getSectionForPosition(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ContactChooserViewHolder holder = new ContactChooserViewHolder();
        View view = inflater.inflate(R.layout.contact_chooser_item, parent, false);
        holder.index = (TextView) view.findViewById(R.id.contact_chooser_item_index);
        holder.check = (ImageView) view.findViewById(R.id.contact_chooser_item_check);
        holder.contact = (LinearLayout) view.findViewById(R.id.contact_chooser_item_contact);
        holder.photo = (PhotoView) view.findViewById(R.id.contact_chooser_item_photo);
        holder.blackIcon = (ImageView) view.findViewById(R.id.contact_chooser_item_black_icon);
        holder.name = (TextView) view.findViewById(R.id.contact_chooser_item_name);
        holder.optionIcon = (ImageView) view.findViewById(R.id.contact_chooser_item_option_icon);
        holder.divider = view.findViewById(R.id.contact_chooser_item_divider);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context arg1, Cursor cursor) {
        ContactChooserViewHolder holder = (ContactChooserViewHolder) view.getTag();
        if (chooserMode == 1) {
            holder.check.setVisibility(View.GONE);
        } else {
            holder.check.setVisibility(View.VISIBLE);
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        holder.name.setText(name);
        // The photo is requested by lookup key under the "ca" scheme; appending "" turns a null
        // key into the text "null" rather than passing null.
        ImageLoader.getInstance().displayImage(MyImageDownloader.createUri("ca",  cursor.getString(cursor.getColumnIndex("look_up_key")) + ""),
                holder.photo, new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.portrait_large_l)
                        // 加载失败
                .showImageOnFail(R.drawable.portrait_large_l).cacheInMemory(true)
                        // Bitmap.Config.RGB_565低质量
                .bitmapConfig(Bitmap.Config.RGB_565)
                        // 加载完后的结果处理, 默认使用低优先级的Handle更新UI。
                .handler(App.mainHandler().getLowPriorityHandler()).build());

        String lookupKey = cursor.getString(cursor.getColumnIndex("look_up_key"));

        int pos = cursor.getPosition();
        // A row starts a section when that section's start position equals its own; for example,
        // if section B starts at 5, row 5 shows the "B" header and rows 6 and 7 hide it.
        if (pos == getPositionForSection(getSectionForPosition(pos))) {
            holder.index.setVisibility(View.VISIBLE);
            String initial = cursor.getString(cursor
                    .getColumnIndex("pinyin"));
            holder.index.setText(getInitial(initial));
        } else {
            holder.index.setVisibility(View.GONE);
        }

        holder.blackIcon.setVisibility(View.INVISIBLE);
        // The divider shows only when the next row is in the same section, so the last row of each
        // section, and the final row, get none.
        holder.divider.setVisibility( hasSameSectionAsNext(pos) ? View.VISIBLE:View.GONE);
        boolean checked = fragment.isChecked(lookupKey);
        // Checked rows are marked clickable and unchecked ones are not.
        view.setClickable(checked);
        // Checked state is set on the ListView by position on every bind, so the list's choice
        // state follows the fragment's state as rows scroll into view.
        groupView.setItemChecked(pos, checked);
    }

    static class ContactChooserViewHolder {
        TextView index;
        ImageView check;
        LinearLayout contact;
        PhotoView photo;
        ImageView blackIcon;
        TextView name;
        ImageView optionIcon;
        View divider;

        private ContactChooserViewHolder() {}
    }

    private String getInitial(String name) {
        // Uppercases the first non-blank character and maps anything that is not a letter to '#';
        // for example, "  zhang" gives "Z" and "3com" gives "#". An empty or all-blank value makes
        // charAt(0) throw.
        char initial = name.trim().toUpperCase().charAt(0);
        if (!Character.isLetter(initial)) {
            initial = '#';
        }
        return String.valueOf(initial);
    }

    private boolean hasSameSectionAsNext(int position) {
        // The bounds check runs first, so the last position never looks up position + 1; with 10
        // rows, position 9 returns false.
        return position + 1 < getCount() && getSectionForPosition(position) == getSectionForPosition(position + 1);
    }
}
