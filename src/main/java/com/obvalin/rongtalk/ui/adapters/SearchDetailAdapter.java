/*
 * Shows one category's SearchResults in rows inflated from search_detail_item, with their views
 * cached in a ViewHolder kept as the row's tag. Only position 0 shows the category title, so the
 * list reads as one titled section. The content line disappears when it is empty, and the icon
 * loads asynchronously through the shared ImageLoader with a portrait placeholder. update swaps
 * the whole list and redraws.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.search.SearchResult;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of one search category: icon, title and matched content of each SearchResult, with the
 * category's title over the first row.
 */
public class SearchDetailAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final String categoryTitle;
    private List<SearchResult> results;

    public SearchDetailAdapter(Context context, String categoryTitle) {
        this.context = context;
        this.categoryTitle = categoryTitle;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Shows the given results; null empties the list.
     */
    public void update(List<SearchResult> results) {
        this.results = results;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before the first update.
        return results == null ? 0 : results.size();
    }

    @Override
    public SearchResult getItem(int position) {
        // Only positions below getCount reach this, so a null list is never read here.
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated row; a recycled row reuses the holder stored in
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_detail_item, parent, false);
            holder = new ViewHolder();
            holder.categoryView = (TextView) convertView.findViewById(R.id.search_item_category);
            holder.iconView = (PhotoView) convertView.findViewById(R.id.search_item_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.search_item_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.search_item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearchResult result = getItem(position);
        holder.categoryView.setText(categoryTitle);
        // Set both ways because a recycled row that was once first would otherwise keep the title
        // above a later row.
        holder.categoryView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.titleView.setText(result.title);
        holder.contentView.setText(result.content);
        holder.contentView.setVisibility(TextUtils.isEmpty(result.content) ? View.GONE : View.VISIBLE);
        // Loading, an empty URI and a failure all show the same portrait, so a reused row does not
        // keep the previous row's picture while the new one loads. RGB_565 uses two bytes per
        // pixel instead of four, and the low-priority handler is the one the display is posted
        // through.
        ImageLoader.getInstance().displayImage(result.iconUri, holder.iconView,
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.portrait_large_l)
                        .showImageForEmptyUri(R.drawable.portrait_large_l)
                        .showImageOnFail(R.drawable.portrait_large_l)
                        .cacheInMemory(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .handler(App.mainHandler().getLowPriorityHandler())
                        .build());
        return convertView;
    }

    static class ViewHolder {
        TextView categoryView;
        PhotoView iconView;
        TextView titleView;
        TextView contentView;
    }
}
