/*
 * Lists groups from GroupController with a caption and an asynchronously loaded photo. updateData
 * replaces the list and notifies the view. getView inflates or recycles a row, caching its photo
 * and name views in a ViewHolder tag, then binds the group at that position.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.controller.GroupController;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
	private static final String TAG = GroupListAdapter.class.getSimpleName() ;
    private Context context;
    private LayoutInflater inflater;
    private List<GroupController.Group> groups;

    public GroupListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view requests no rows until updateData supplies
        // one.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups == null ? null : groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	NLog.i(TAG, " getView ") ;

        // With no list, getCount reports 0, so a list view asks for no rows; this guard returns
        // null instead of a view.
        if(groups == null) return null ;
        ViewHolder holder;
        View view;
        // Only a fresh row is inflated; a recycled row brings its holder as a tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.group_list_item, parent, false);
            holder = new ViewHolder();
            holder.photoView = (PhotoView) view.findViewById(R.id.group_item_photo);
            holder.nameView = (TextView) view.findViewById(R.id.group_item_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        GroupController.Group group = (GroupController.Group) getItem(position);
        if (group != null) {
            // The group's name and member count are passed as format arguments, in that order, to
            // the rt_group_name string.
            String name = context.getString(R.string.rt_group_name, group.getName(), group.getCount());
            holder.nameView.setText(name);
            // The photo URI is built with the "group" scheme from the group's own URI; one
            // placeholder covers both loading and failure.
            ImageLoader.getInstance().displayImage(
                    MyImageDownloader.createUri("group", group.getUri()),
                    holder.photoView,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.portrait_large_l)
                            .showImageOnFail(R.drawable.portrait_large_l)
                            .cacheInMemory(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .handler(App.mainHandler().getLowPriorityHandler())
                            .build());
        }
        return view;
    }

    /**
     * groups must not be null: its size is read for the log before it is stored, so null throws
     * here.
     */
    public void updateData(List<GroupController.Group> groups) {
    	NLog.i(TAG, " updateData size : " + groups.size()) ;
        this.groups = groups;
        notifyDataSetChanged();
    }


    static class ViewHolder {
        PhotoView photoView;
        TextView nameView;
    }
}
