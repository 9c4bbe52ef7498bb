/*
 * Fills the navigation drawer's rows from a list of icon and title pairs. updateData replaces the
 * list and notifies the view, and getView inflates or recycles a row, caching its two child views
 * in a ViewHolder tag.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.rongxin.R;

import java.util.List;

public class DrawerLayoutAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<DrawerActionData> items;

    public DrawerLayoutAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // Before updateData is called the list is null and the drawer has no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are row positions from getItemId, so they stay valid only while updateData keeps the
        // same order.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.drawer_item, parent, false);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        DrawerActionData data = (DrawerActionData) getItem(position);
        // A null entry leaves a recycled row's previous icon and title in place.
        if (data != null) {
            holder.iconView.setImageResource(data.getIconId());
            holder.titleView.setText(data.getTitle());
        }
        return view;
    }

    /**
     * The list is stored as given and the list view is told to rebuild its rows.
     */
    public void updateData(List<DrawerActionData> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    static final class ViewHolder {
        ImageView iconView;
        TextView titleView;
    }

    /**
     * One drawer entry: a drawable resource id for the icon and its title text.
     */
    public static class DrawerActionData {
        int iconId;
        String title;

        public DrawerActionData(int iconId, String title) {
            this.iconId = iconId;
            this.title = title;
        }

        public int getIconId() {
            return iconId;
        }

        public String getTitle() {
            return title;
        }
    }
}
