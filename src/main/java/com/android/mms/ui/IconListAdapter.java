/*
 * Renders each IconListItem as one row of the icon_list_item layout, with its title in the text
 * view and its drawable resource in the image view. Recycled row views are reused through a
 * ViewHolder kept in the view's tag, so child lookups happen at most once per row view.
 */
package com.android.mms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mms.R;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {

    private static final int itemLayout = R.layout.icon_list_item;
    /**
     * Reassigned on every getView call and only meaningful within that call; the tag on each row
     * view holds the lasting reference.
     */
    private ViewHolder holder;

    protected LayoutInflater mInflater;

    public IconListAdapter(Context context, List<IconListItem> icon_list_item_list) {
        super(context, itemLayout, icon_list_item_list);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list itself attaches the returned row; the parent
            // is passed only to resolve layout parameters.
            convertView = mInflater.inflate(itemLayout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.getTextView().setText(getItem(position).getTitle());
        holder.getImageView().setImageResource(getItem(position).getResource());

        return convertView;
    }

    /**
     * Immutable pair of a display title and a drawable resource id, as passed to setImageResource.
     */
    public static class IconListItem {
        private final int resource;
        private final String title;

        public IconListItem(String title, int resource) {
            super();
            this.resource = resource;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public int getResource() {
            return resource;
        }
    }

    /**
     * Each child view is looked up lazily on first access and cached, so later getView calls for a
     * recycled row skip findViewById.
     */
    static class ViewHolder {
        private View rootView;
        private ImageView imageView;
        private TextView textView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = (TextView) rootView.findViewById(R.id.text1);
            }
            return textView;
        }

        public ImageView getImageView() {
            if (imageView == null) {
                imageView = (ImageView) rootView.findViewById(R.id.icon);
            }
            return imageView;
        }
    }
}
