/*
 * Shows contact search results from a list that callers replace as a whole through update, which
 * also refreshes the list. getView reuses recycled rows through a PhoneChooserSearchHolder kept in
 * the view tag. It then picks the name line, the memo line and the avatar number from the
 * contact's name, memo and numbers. The avatar is loaded through ImageLoader from a "tel" uri
 * built from the chosen number.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhoneChooserSearchAdapter extends BaseAdapter {

    public static final String TAG = "PhoneSearchAdapter";

    private Context context;

    private LayoutInflater inflater;

    private int photoSize;

    /**
     * Null until the first update; getCount then reports 0.
     */
    private List<ContactsAbstract> contacts;

    public PhoneChooserSearchAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_contact_size);
    }

    /**
     * Replaces the whole result list; passing null empties the view.
     */
    public void update(List<ContactsAbstract> list) {
        this.contacts = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    public Object getItem(int position) {
        // The position must lie inside the current list.
        return contacts == null ? null : contacts.get(position);
    }

    /**
     * Ids are list positions, so they are not stable across update calls.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = null;
        PhoneChooserSearchHolder holder = null;
        // Only a fresh inflation builds a holder; a recycled view must already carry one in its
        // tag.
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.phone_chooser_search_item, parent, false);
            holder = new PhoneChooserSearchHolder();
            holder.photoView = (PhotoView) itemView.findViewById(R.id.phone_chooser_search_item_photo);
            holder.blackIconView = (ImageView) itemView.findViewById(R.id.phone_chooser_search_item_black_icon);
            holder.nameView = (TextView) itemView.findViewById(R.id.phone_chooser_search_item_name);
            holder.optionIconView = (ImageView) itemView.findViewById(R.id.phone_chooser_search_item_option_icon);
            holder.memoView = (TextView) itemView.findViewById(R.id.phone_chooser_search_item_memo);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (PhoneChooserSearchHolder) itemView.getTag();
        }

        ContactsAbstract contact = (ContactsAbstract) getItem(position);
        if (contact != null) {
            // When getNumbers returns null, this row gets no text or avatar binding.
            String[] numbers = ContactsAbstract.getNumbers(contact);
            if (numbers != null) {
                String number = "";
                // With no name, the first number is shown as the name. The memo line is
                // cleared, and number stays "" for the avatar uri.
                if (TextUtils.isEmpty(contact.getName())) {
                    holder.memoView.setText("");
                    if (numbers.length > 0 && !TextUtils.isEmpty(numbers[0])) {
                        holder.nameView.setText(numbers[0]);
                    } else {
                        holder.nameView.setText("");
                    }
                } else {
                    String memo = contact.getMemo() == null ? "" : contact.getMemo().toString();
                    // If the memo equals the name, the name line shows the memo and the second
                    // line shows the first number, reformatted without a leading "+86".
                    if (contact.getName().equals(memo)) {
                        holder.nameView.setText(contact.getMemo());
                        if (numbers.length > 0 && !TextUtils.isEmpty(numbers[0])) {
                            number = numbers[0];
                            if (number.startsWith("+86")) {
                                number = number.substring(3, number.length());
                            }
                            holder.memoView.setText(MessageUtil.getFormat344Number(number));
                        } else {
                            holder.memoView.setText("");
                        }
                    } else {
                        holder.nameView.setText(contact.getName());
                        number = memo;
                        if (number.startsWith("+86")) {
                            number = number.substring(3, number.length());
                        }
                        holder.memoView.setText(MessageUtil.getFormat344Number(number));
                    }
                }

                NLog.i(TAG, "currentNumber is " + number);
                // By this point number is "" for a nameless contact, the stripped first number
                // when name equals memo, or the stripped memo otherwise.
                ImageLoader.getInstance().displayImage(MyImageDownloader.createUri("tel", number), holder.photoView,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.portrait_large_l)
                                .showImageOnFail(R.drawable.portrait_large_l).cacheInMemory(true)
                                .bitmapConfig(Bitmap.Config.RGB_565).handler(App.mainHandler().getLowPriorityHandler()).build());
                // The black icon is hidden for every search result.
                holder.blackIconView.setVisibility(View.INVISIBLE);
            }
        }
        return itemView;
    }

    static class PhoneChooserSearchHolder {
        PhotoView photoView;
        ImageView blackIconView;
        TextView nameView;
        ImageView optionIconView;
        TextView memoView;
    }

}
