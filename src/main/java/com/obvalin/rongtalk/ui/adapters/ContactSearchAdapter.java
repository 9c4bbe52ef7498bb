/*
 * Shows contact search results held in a plain list of ContactsAbstract. setContactList swaps in a
 * new list and asks the list view to redraw. getView reuses recycled rows through a ViewHolder tag
 * and fills in the name, the photo loaded asynchronously by lookup key, the blacklist icon and the
 * memo.
 */
package com.obvalin.rongtalk.ui.adapters;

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
import com.quavora.ucp.data.BlackNumberCache;

import java.util.List;

public class ContactSearchAdapter extends BaseAdapter {

    public static final String TAG = "ContactSearchAdapter";
    private Context context;
    private LayoutInflater inflater;
    private List<ContactsAbstract> contacts;
    private int photoSize;

    public ContactSearchAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_contact_size);
    }

    /**
     * The list reference is stored as given, so later edits the caller makes to that list appear
     * at the next redraw or notify.
     */
    public void setContactList(List<ContactsAbstract> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested before the first setContactList.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // An index outside a non-null list throws from List.get rather than returning null.
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids refer to different contacts after
        // setContactList replaces the list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        // Only a fresh row is inflated and given a holder; a recycled convertView already carries
        // its holder as a tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.contact_search_list_item, parent, false);
            holder = new ViewHolder();
            holder.photoView = (PhotoView) view.findViewById(R.id.contact_search_item_photo);
            holder.blackIcon = (ImageView) view.findViewById(R.id.contact_search_item_black_icon);
            holder.nameView = (TextView) view.findViewById(R.id.contact_search_item_name);
            holder.optionIcon = (ImageView) view.findViewById(R.id.contact_search_item_option_icon);
            holder.memoView = (TextView) view.findViewById(R.id.contact_search_item_memo);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        ContactsAbstract contactsAbstract = (ContactsAbstract) getItem(position);
        // A null item leaves the recycled row showing whatever it was last bound to.
        if (contactsAbstract != null) {
            String name = contactsAbstract.getName();
            holder.nameView.setText(name);
            // The same placeholder drawable covers both loading and failure, and RGB_565 keeps the
            // cached bitmaps at two bytes per pixel.
            ImageLoader.getInstance().displayImage(
                    MyImageDownloader.createUri("ca", contactsAbstract.getLookUpKey()),
                    holder.photoView,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.portrait_large_l)
                            .showImageOnFail(R.drawable.portrait_large_l)
                            .cacheInMemory(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .handler(App.mainHandler().getLowPriorityHandler())
                            .build());
            if (isBlackListed(contactsAbstract, null)) {
                holder.blackIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or
                // not the icon is shown.
                holder.blackIcon.setVisibility(View.INVISIBLE);
            }
            holder.memoView.setText(contactsAbstract.getMemo());
        }
        return view;
    }


    /**
     * The phones' blacklist flags decide for a non-null contact; the number goes to
     * BlackNumberCache only when the contact is null and the number is non-empty.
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

    static class ViewHolder {
        PhotoView photoView;
        ImageView blackIcon;
        TextView nameView;
        ImageView optionIcon;
        TextView memoView;
    }
}
