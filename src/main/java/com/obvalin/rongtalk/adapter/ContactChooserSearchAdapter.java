/*
 * Lists ContactsAbstract search results as chooser rows, with no section headers and no check
 * state. update swaps in a new list and notifies observers. getCount and getItem treat a missing
 * list as empty, and getView fills each recycled row from the contact at its position through a
 * holder cached in the view tag.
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

import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ContactChooserSearchAdapter extends BaseAdapter {

    public static final String TAG = "ContactSearchAdapterForChooser";

    private Context context;

    private LayoutInflater inflater;

    private int photoSize;

    /**
     * Kept by reference as passed to update; changes made to that list elsewhere show only after
     * update or notifyDataSetChanged is called.
     */
    private List<ContactsAbstract> contacts;

    public ContactChooserSearchAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_contact_size);
    }

    public void update(List<ContactsAbstract> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when no list has been set; an out-of-range position on a set list
        // throws from the list itself.
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can mean a different contact after each update.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactChooserSearchViewHolder holder = null;
        // Inflation and child lookups happen only for a new row; a recycled row reuses the holder
        // in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_chooser_search_item, parent, false);
            holder = new ContactChooserSearchViewHolder();
            holder.photo = (PhotoView) convertView.findViewById(R.id.contact_chooser_search_item_photo);
            holder.blackIcon = (ImageView) convertView.findViewById(R.id.contact_chooser_search_item_black_icon);
            holder.name = (TextView) convertView.findViewById(R.id.contact_chooser_search_item_name);
            holder.optionIcon = (ImageView) convertView.findViewById(R.id.contact_chooser_search_item_option_icon);
            holder.memo = (TextView) convertView.findViewById(R.id.contact_chooser_search_item_memo);
            convertView.setTag(holder);
        } else {
            holder = (ContactChooserSearchViewHolder) convertView.getTag();
        }

        final ContactsAbstract contact = (ContactsAbstract) getItem(position);
        if(contact != null) {
            // When the name is empty, the row shows the first phone's national number instead, so
            // such a contact needs at least one phone, or get(0) fails.
            if(TextUtils.isEmpty(contact.getName())) {
                holder.name.setText(contact.getPhones().get(0).getPhoneNumber().nationalNumber());
            }else {
                holder.name.setText(contact.getName());
            }

            // The avatar is loaded by the contact's lookup key under the "ca" scheme, with the
            // default portrait shown while loading and on failure.
            ImageLoader.getInstance().displayImage(MyImageDownloader.createUri("ca", contact.getLookUpKey()),
                    holder.photo, new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.portrait_large_l)
                            // 加载失败
                    .showImageOnFail(R.drawable.portrait_large_l).cacheInMemory(true)
                            // Bitmap.Config.RGB_565低质量
                    .bitmapConfig(Bitmap.Config.RGB_565)
                            // 加载完后的结果处理, 默认使用低优先级的Handle更新UI。
                    .handler(App.mainHandler().getLowPriorityHandler()).build());

            // INVISIBLE rather than GONE keeps the icon's space, so every row keeps the same
            // layout.
            holder.blackIcon.setVisibility(View.INVISIBLE);
            holder.memo.setText(contact.getMemo());
        }
        return convertView;
    }

    static class ContactChooserSearchViewHolder {
        PhotoView photo;
        ImageView blackIcon;
        TextView name;
        ImageView optionIcon;
        TextView memo;

        private ContactChooserSearchViewHolder() {}
    }
}
