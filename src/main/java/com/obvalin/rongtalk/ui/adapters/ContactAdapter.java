/*
 * Binds a contacts cursor to list rows and groups them under alphabetical headers taken from each
 * row's "pinyin" column through a ChooserAlphabetIndexer, which also backs the SectionIndexer
 * methods. newView inflates a row and caches its child views in a ViewHolder tag. bindView then
 * fills in the name, photo, header, blacklist icon and divider for the cursor's current row. A
 * header is shown only on the first row of its section, found by mapping the row to its section
 * and back. swapCursor keeps the indexer reading the same cursor the adapter binds from.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.utils.RongtalkConstants;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.BlackNumberCache;

public class ContactAdapter extends CursorAdapter implements SectionIndexer {

    private Context context;
    private LayoutInflater inflater;
    private ChooserAlphabetIndexer alphabetIndexer;
    /**
     * Label used for sections whose pinyin starts with '*'; initStarPrefix replaces its first
     * character with an icon, so it must run before any row is bound.
     */
    private SpannableString starPrefix;
    private ListView listView;
    private int photoSize;

    public ContactAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        starPrefix = new SpannableString("* ");
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_contact_size);
        initIndexer(cursor);
        initStarPrefix();
    }

    /**
     * With a null cursor no indexer is built, and the section methods fall back to 0 or null until
     * swapCursor receives a real cursor.
     */
    private void initIndexer(Cursor cursor) {
        if (cursor != null) {
            int indexColIndex = cursor.getColumnIndex("pinyin");
            alphabetIndexer = new ChooserAlphabetIndexer(cursor, indexColIndex,
                    RongtalkConstants.CONTACT_ALPHABET);
        }
    }

    private void initStarPrefix() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.leftbar_app);
        // The icon is two thirds of the header height, so a 48 px header gives (int)(48 * 2 / 3) =
        // 32 px square.
        int size = (int) (context.getResources().getDimension(R.dimen.contact_item_header_height) * 2 / 3);
        drawable.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The span covers only index 0, the '*', so the trailing space stays as plain text between
        // the icon and anything that follows.
        starPrefix.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        NLog.i("ContactAdapter", " newView ");
        // Child views are looked up once per inflated row and kept in the tag, so bindView on a
        // recycled row needs no findViewById calls.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.contact_list_item, parent, false);
        holder.indexView = (TextView) view.findViewById(R.id.contact_item_index);
        holder.contactLayout = (LinearLayout) view.findViewById(R.id.contact_item_contact);
        holder.photoView = (PhotoView) view.findViewById(R.id.contact_item_photo);
        holder.blackIcon = (ImageView) view.findViewById(R.id.contact_item_black_icon);
        holder.nameView = (TextView) view.findViewById(R.id.contact_item_name);
        holder.optionIcon = (ImageView) view.findViewById(R.id.contact_item_option_icon);
        holder.divider = view.findViewById(R.id.contact_item_divider);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // An empty name falls back to the contact found by look_up_key in the global contacts
        // cache.
        String name = cursor.getString(cursor.getColumnIndex("name"));
        if (TextUtils.isEmpty(name)) {
            String lookupKey = cursor.getString(cursor
                    .getColumnIndex("look_up_key"));
            ContactsAbstract ca = ContactsDataGlobal.instance()
                    .getContactsByLookupKey(lookupKey);
            // No cached contact, or a contact without phones, shows the unknown-contact string;
            // otherwise the first phone number is shown in international form.
            if (ca == null || ca.getPhones().isEmpty()) {
                name = context.getString(R.string.rt_unknown);
            } else {
                name = ca.getPhones().get(0).getPhoneNumber().internationalNumber();
            }
        }

        holder.nameView.setText(name);


        // The "" + prefix turns a null lookup key into the text "null" rather than passing null.
        // RGB_565 stores two bytes per pixel instead of four, and load callbacks are posted to the
        // low-priority handler.
        ImageLoader.getInstance().displayImage(
                MyImageDownloader.createUri("ca", "" + cursor.getString(cursor
                        .getColumnIndex("look_up_key"))),
                holder.photoView,
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.portrait_large_l)
                        .showImageOnFail(R.drawable.portrait_large_l)
                        .cacheInMemory(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .handler(App.mainHandler().getLowPriorityHandler())
                        .build());

        String lookupKey = cursor.getString(cursor.getColumnIndex("look_up_key"));
        int position = cursor.getPosition();
        // Example: if rows 0 to 2 all map to section 'A' and that section starts at row 0, then
        // only row 0 shows the header. With no indexer both calls return 0, so only row 0 shows
        // one.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.indexView.setVisibility(View.VISIBLE);
            String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
            holder.indexView.setText(getSectionLabel(pinyin));
        } else {
            holder.indexView.setVisibility(View.GONE);
        }
        ContactsAbstract contacts = ContactsDataGlobal.instance().getContactsByLookupKey(lookupKey);
        // No number is passed, so only the contact's own phones are checked, and a row whose
        // contact is not cached never shows the icon.
        if (isBlackListed(contacts, null)) {
            holder.blackIcon.setVisibility(View.VISIBLE);
        } else {
            holder.blackIcon.setVisibility(View.INVISIBLE);
        }
        // The divider appears only between two rows of the same section, so the last row of each
        // section, and the last row of the list, have none.
        holder.divider.setVisibility(hasSameSectionNext(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * 得到字母顺序对应的分区字符串
     *
     * @param content 拼音字符串
     * @return 为'A'~'Z'，'*'开头时为星标图片，否则为'#'
     */
    private CharSequence getSectionLabel(String content) {
        CharSequence str = "#";//设置,未匹配到返回值
        // content must hold at least one non-space character, or charAt(0) throws. Examples: "
        // zhang" gives "Z", "*li" gives the star icon, "3abc" gives "#". isLetter also accepts
        // non-Latin letters, which then become their own label.
        char firstChar = content.trim().toUpperCase().charAt(0);
        if (Character.isLetter(firstChar)) {
            str = String.valueOf(firstChar);
        } else if (firstChar == '*') {
            str = starPrefix;
        }
        return str;
    }

    /**
     * Example: with 5 rows, n = 4 gives next = 5, which is not below getCount(), so the result is
     * false whatever the sections are.
     */
    private boolean hasSameSectionNext(int n) {
        int next = n + 1;
        return next < getCount() && getSectionForPosition(n) == getSectionForPosition(next);
    }

    @Override
    public Object[] getSections() {
        // Without an indexer a fast-scroll list gets no sections, and every position maps to
        // section 0 and back to position 0.
        return alphabetIndexer == null ? null : alphabetIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return alphabetIndexer == null ? 0 : alphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphabetIndexer == null ? 0 : alphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The indexer is repointed before super.swapCursor, because that call notifies observers
        // and the rows rebind against whichever cursor the indexer holds.
        if (alphabetIndexer == null)
            initIndexer(newCursor);
        else
            alphabetIndexer.setCursor(newCursor);
        // CursorAdapter returns the previous cursor without closing it, so the caller must close
        // it.
        return super.swapCursor(newCursor);
    }

    /**
     * A non-null contact is judged only by its phones' blacklist flags; the number is consulted,
     * via BlackNumberCache, only when contacts is null.
     */
    private boolean isBlackListed(ContactsAbstract contacts, String number) {
        if (contacts != null) {
            for (ContactsAbstract.ContactPhone contactPhone : contacts.getPhones()) {
                if (contactPhone.getPhoneNumber().isInBlackList()) {
                    return true;
                }
            }
        } else if (!TextUtils.isEmpty(number)) {
            return BlackNumberCache.isBlackNumber(number);
        }
        return false;

    }


    /**
     * Cached child views of one row, stored as the row view's tag by newView.
     */
    static class ViewHolder {
        TextView indexView;
        LinearLayout contactLayout;
        PhotoView photoView;
        ImageView blackIcon;
        TextView nameView;
        ImageView optionIcon;
        View divider;
    }
}
