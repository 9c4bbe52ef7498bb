// Stand-in for the UI kit's photo picker (outside code that can't be had), with the calls this app adds to it (setPhotoClip, setBusinessType), written
// again from its callers: it lists the device's photos, and the one tapped goes to ImageClipActivity.
package org.telegram.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.rongtalk.activites.ImageClipActivity;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

public class PhotoPickerActivity extends BaseFragment {

    public interface PhotoPickerActivityDelegate {
        /** subInfo is the SIM card to send with, or null for none in particular. */
        void actionButtonPressed(boolean canceled, DoubleSimHelper.SubInfo subInfo);
    }

    public interface PhotoClipActivityDelegate {
        void actionClipResult(String path);
    }

    /** The business type in which the picked photo is clipped, e.g. for a portrait. */
    private static final int BUSINESS_CLIP = 1;

    private PhotoClipActivityDelegate photoClip;
    private int businessType;
    private int invoker;
    private final ArrayList<String> paths = new ArrayList<String>();

    public void setPhotoClip(PhotoClipActivityDelegate delegate) {
        photoClip = delegate;
    }

    /** invoker is handed on to ImageClipActivity.setInvoker. */
    public void setBusinessType(int businessType, int invoker) {
        this.businessType = businessType;
        this.invoker = invoker;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        actionBar.setBackButtonImage(R.drawable.btn_back_selector);
        actionBar.setTitle(context.getString(R.string.rt_photo));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        loadPaths(context);
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setBackgroundColor(0xff000000);
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (businessType == BUSINESS_CLIP) {
                    ImageClipActivity clip = new ImageClipActivity();
                    clip.setPath(paths.get(position));
                    clip.setInvoker(invoker);
                    clip.setDelegate(photoClip);
                    // The picker leaves the stack, so closing the clip screen goes back to the caller.
                    presentFragment(clip, true, false, 1);
                }
            }
        });
        fragmentView = grid;
        return fragmentView;
    }

    /** The device's photos, newest first. */
    private void loadPaths(Context context) {
        paths.clear();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = AndroidUtilities.displaySize.x / 3;
                view.setLayoutParams(new GridView.LayoutParams(size, size));
            }
            ImageLoader.getInstance().displayImage("file://" + paths.get(position), view);
            return view;
        }
    }
}
