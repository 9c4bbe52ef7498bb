// Stand-in for the UI kit's photo picker (outside code that can't be had), with the calls this app adds to it (setPhotoClip, setBusinessType), written
// again from its callers: it lists the device's photos. For a clip, the one tapped goes to ImageClipActivity; else each
// cell's check box selects it (at most 9), a tap previews it in PhotoViewerActivity, and send hands on to the delegate,
// which reads getSelectedPhotos().
package org.telegram.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.rongtalk.activites.ImageClipActivity;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.telegram.android.AndroidUtilities;
import org.telegram.android.MediaController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.CheckBox;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PickerBottomLayout;

public class PhotoPickerActivity extends BaseFragment implements PhotoViewer.PhotoViewerProvider {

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
    private final ArrayList<Integer> selected = new ArrayList<Integer>();
    private PhotoPickerActivityDelegate delegate;
    private PickerBottomLayout bottomLayout;
    private GridView grid;

    public void setDelegate(PhotoPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /** The checked photos' paths, in the order they were checked. */
    public ArrayList<String> getSelectedPhotos() {
        ArrayList<String> result = new ArrayList<String>();
        for (int index : selected) {
            result.add(paths.get(index));
        }
        return result;
    }

    @Override
    public int getSelectedCount() {
        return selected.size();
    }

    @Override
    public boolean isPhotoChecked(int index) {
        return selected.contains(index);
    }

    @Override
    public void setPhotoChecked(int index) {
        if (!selected.remove(Integer.valueOf(index))) {
            selected.add(index);
        }
        if (bottomLayout != null) {
            bottomLayout.updateSelectedCount(selected.size(), true);
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    /** The viewer's send goes to the delegate, and then the picker closes too. */
    private final PhotoPickerActivityDelegate sendAndClose = new PhotoPickerActivityDelegate() {
        @Override
        public void actionButtonPressed(boolean canceled, DoubleSimHelper.SubInfo subInfo) {
            if (delegate != null) {
                delegate.actionButtonPressed(canceled, subInfo);
            }
            finishFragment();
        }
    };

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
        grid = new GridView(context);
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
                } else {
                    ArrayList<MediaController.PhotoEntry> entries = new ArrayList<MediaController.PhotoEntry>();
                    for (String path : paths) {
                        MediaController.PhotoEntry entry = new MediaController.PhotoEntry();
                        entry.path = path;
                        entries.add(entry);
                    }
                    PhotoViewerActivity viewer = new PhotoViewerActivity(PhotoPickerActivity.this, entries, position, false);
                    viewer.setDelegate(sendAndClose);
                    presentFragment(viewer);
                }
            }
        });
        if (businessType == BUSINESS_CLIP) {
            fragmentView = grid;
            return fragmentView;
        }
        FrameLayout frame = new FrameLayout(context);
        frame.addView(grid, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0, 0, 0, 48));
        bottomLayout = new PickerBottomLayout(context);
        bottomLayout.cardOneButton.setVisibility(View.GONE);
        bottomLayout.cardTwoButton.setVisibility(View.GONE);
        bottomLayout.dividerView.setVisibility(View.GONE);
        bottomLayout.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });
        bottomLayout.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAndClose.actionButtonPressed(false, null);
            }
        });
        bottomLayout.updateSelectedCount(0, true);
        frame.addView(bottomLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, android.view.Gravity.BOTTOM, 0, 0, 0, 0));
        fragmentView = frame;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView view = new ImageView(parent.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = AndroidUtilities.displaySize.x / 3;
            ImageLoader.getInstance().displayImage("file://" + paths.get(position), view);
            if (businessType == BUSINESS_CLIP) {
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                return view;
            }
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new GridView.LayoutParams(size, size));
            cell.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            CheckBox check = new CheckBox(parent.getContext(), R.drawable.checkbig);
            check.setSize(24);
            check.setChecked(isPhotoChecked(position), false);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPhotoChecked(position) || selected.size() < 9) {
                        setPhotoChecked(position);
                    }
                }
            });
            cell.addView(check, LayoutHelper.createFrame(24, 24, android.view.Gravity.RIGHT | android.view.Gravity.TOP, 0, 4, 4, 0));
            return cell;
        }
    }
}
