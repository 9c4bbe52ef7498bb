/*
 * Shows a list of photo entries full screen, one per page, lets the user tick or untick each one,
 * and hands the selection to a delegate for sending. createView builds the action bar, a pager
 * whose adapter makes one zoomable page per entry, a corner checkbox and a bottom send bar. Every
 * page change, checkbox click or photo tap calls updateViewState, which resyncs the title,
 * selected count and checkbox from the shared provider. The bottom bar shows either one done
 * button or two SIM-card buttons, and a listener registered in onFragmentCreate and removed in
 * onFragmentDestroy rebinds it when dual-SIM mode changes.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.android.MediaController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.CheckBox;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PickerBottomLayout;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerActivity extends BaseFragment {

    private ViewPager viewPager;

    private CheckBox checkBox;
    private PickerBottomLayout bottomLayout;

    /**
     * Entries shown by the pager; its size gives both the page count and the denominator of the
     * title, and its indices are what the provider is asked about.
     */
    private ArrayList<MediaController.PhotoEntry> photoEntries;

    private PhotoPickerActivity.PhotoPickerActivityDelegate delegate;
    /**
     * Index of the page on screen, set from the constructor and then by onPageSelected; every
     * check, toggle and title update uses it.
     */
    private int currentIndex;
    private boolean hideBottomLayout;

    /**
     * Holds all selection state; this class keeps no checked set of its own and always reads it
     * back from here.
     */
    private PhotoViewer.PhotoViewerProvider photoProvider;

    private static String logTag = PhotoViewerActivity.class.getSimpleName();

    /**
     * Saved in createView because updateViewState reads colours through it, so updateViewState
     * must not run before createView.
     */
    private Context context;

    /**
     * Snapshot of the SIM state, replaced by the listener below only when dual-SIM mode flips.
     */
    private DoubleSimHelper simHelper = DoubleSimHelper.current();
    DoubleSimHelper.OnSubListener simListener = new DoubleSimHelper.OnSubListener() {
        @Override
        public void onStateChanged(DoubleSimHelper current) {
            // Only a change of dual-SIM mode causes a rebind; any other change keeps the old
            // snapshot, so card tags set earlier stay in place.
            if (simHelper.isDoubleSimMode() != current.isDoubleSimMode()) {
                simHelper = current;
                bindCardInfo();
                bottomLayout.updateSelectedCount(photoProvider.getSelectedCount(), true);
            }
        }
    };

    /**
     * selectedIndex is the page shown first; hideBottomLayout hides the send bar but it is still
     * built and updated.
     */
    public PhotoViewerActivity(PhotoViewer.PhotoViewerProvider photoProvider, ArrayList<MediaController.PhotoEntry> photos, int selectedIndex, boolean hideBottomLayout) {
        this.photoProvider = photoProvider;
        photoEntries = photos;
        currentIndex = selectedIndex;
        this.hideBottomLayout = hideBottomLayout;
    }

    /**
     * Must be set before any send button is pressed, because the click handlers in bindCardInfo
     * call the delegate without a null check.
     */
    public void setDelegate(PhotoPickerActivity.PhotoPickerActivityDelegate photoPickerActivityDelegate) {
        delegate = photoPickerActivityDelegate;
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        actionBar.setBackgroundColor(context.getResources().getColor(R.color.photo_viewer_back_button_background));
        actionBar.setBackButtonImage(R.drawable.btn_back_selector);
        actionBar.setItemsBackground(R.color.photo_viewer_back_button_background);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1, the back button, closes the fragment; no other menu items are added
                // here.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(0xff000000);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        viewPager = new ViewPagerWrapper(context);
        // Keeps one page on each side alive so neighbouring images are already loaded; pages
        // further away are dropped through destroyItem.
        viewPager.setOffscreenPageLimit(1);
        frameLayout.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(context);
        viewPager.setAdapter(photoPagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                currentIndex = i;
                updateViewState(false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        checkBox = new CheckBox(context, R.drawable.checkbig);
        checkBox.setDrawBackground(true);
        checkBox.setSize(20);
        checkBox.setCheckOffset(AndroidUtilities.dp(1));
        checkBox.setColor(context.getResources().getColor(R.color.camera_button_bg_color));
        checkBox.setVisibility(View.VISIBLE);
        frameLayout.addView(checkBox, LayoutHelper.createFrame(20, 20, Gravity.RIGHT | Gravity.TOP, 0, 10, 10, 0));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit blocks only adding an unchecked photo, so unticking always goes
                // through.
                if (!checkSelectionLimit()) {
                    // The checkbox is then set from what the provider reports rather than assumed,
                    // so it matches the provider whether this call checked or unchecked the photo.
                    photoProvider.setPhotoChecked(currentIndex);
                    checkBox.setChecked(photoProvider.isPhotoChecked(currentIndex), true);
                    updateViewState(true);
                }
            }
        });

        bottomLayout = new PickerBottomLayout(context);
        bottomLayout.setBackgroundColor(context.getResources().getColor(R.color.photo_viewer_back_button_background));
        // Only send buttons are used in this screen; leaving the screen goes through the back
        // button.
        bottomLayout.cancelButton.setVisibility(View.GONE);
        frameLayout.addView(bottomLayout);
        // addView without params gives the child default FrameLayout params, so this cast works;
        // they are then changed to full width, 56dp tall, pinned to the bottom.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = AndroidUtilities.dp(56);
        layoutParams.gravity = Gravity.BOTTOM;
        bottomLayout.setLayoutParams(layoutParams);
        // Starts the done button in its grey, nothing-selected look; updateViewState then restyles
        // it from the real count.
        bottomLayout.doneButtonTextView.setTextColor(0xff7c7c7c);
        bottomLayout.doneButtonTextView.setBackground(context.getResources().getDrawable(R.drawable.camera_send_viewer_bg_no_select));

        bindCardInfo();

        if (hideBottomLayout) {
            bottomLayout.setVisibility(View.GONE);
        }

        // updateViewState is called directly afterwards so the title and checkbox show the
        // starting index without depending on the page listener.
        viewPager.setCurrentItem(currentIndex);
        updateViewState(false);
        return fragmentView;
    }

    /**
     * In dual-SIM mode the done button is hidden and two card buttons, each tagged with one
     * subscription, are shown; otherwise the reverse. Each click passes its SubInfo, or null from
     * the done button, to the delegate and closes the screen. It can be called again, since it
     * replaces the visibility and listeners each time.
     */
    public void bindCardInfo() {
        if (simHelper.isDoubleSimMode()) { //双卡模式显示选择卡的按钮
            bottomLayout.doneButton.setVisibility(View.GONE);
            bottomLayout.cardOneButton.setVisibility(View.VISIBLE);
            bottomLayout.cardTwoButton.setVisibility(View.VISIBLE);
            bottomLayout.dividerView.setVisibility(View.VISIBLE);
            List<DoubleSimHelper.SubInfo> subInfoList = simHelper.getSubInfos();
            // With fewer than two subscriptions the tags are left as they were, so the card
            // buttons pass null on a first binding.
            if (subInfoList.size() > 1) {
                NLog.d(logTag, "subInfo{0} is " + subInfoList.get(0).toString());
                NLog.d(logTag, "subInfo{1} is " + subInfoList.get(1).toString());
                bottomLayout.cardOneButton.setTag(subInfoList.get(0));
                bottomLayout.cardTwoButton.setTag(subInfoList.get(1));
            }
            bottomLayout.cardOneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NLog.d(logTag, "card one sendSelectedPhotos");
                    // The tag is read at click time, so a later rebind changes which subscription
                    // is sent without replacing this listener.
                    DoubleSimHelper.SubInfo subInfo = (DoubleSimHelper.SubInfo) bottomLayout.cardOneButton.getTag();
                    delegate.actionButtonPressed(false, subInfo);
                    finishFragment();
                }
            });
            bottomLayout.cardTwoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NLog.d(logTag, "card two sendSelectedPhotos");
                    DoubleSimHelper.SubInfo subInfo = (DoubleSimHelper.SubInfo) bottomLayout.cardTwoButton.getTag();
                    delegate.actionButtonPressed(false, subInfo);
                    finishFragment();
                }
            });
        } else {
            bottomLayout.doneButton.setVisibility(View.VISIBLE);
            bottomLayout.cardOneButton.setVisibility(View.GONE);
            bottomLayout.cardTwoButton.setVisibility(View.GONE);
            bottomLayout.dividerView.setVisibility(View.GONE);

            bottomLayout.doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.actionButtonPressed(false, null);
                    finishFragment();
                }
            });
        }
    }

    /**
     * Title is one-based: index 2 of 5 entries shows "3/5". The animated flag affects only the
     * checkbox; the count bar is always animated.
     */
    private void updateViewState(boolean animated) {
        bottomLayout.updateSelectedCount(photoProvider.getSelectedCount(), true,  0xff939393, R.drawable.camera_send_viewer_bg_no_select, 0xffffffff, R.drawable.camera_send_bg_normal);
        actionBar.setTitleTextColor(context.getResources().getColor(R.color.color_white));
        actionBar.setTitle((currentIndex + 1) + "/" + photoEntries.size());
        checkBox.setChecked(photoProvider.isPhotoChecked(currentIndex), animated);
    }

    /**
     * Returns true and shows a toast only when the current photo is unchecked and 9 are already
     * selected. With 9 selected and the current one checked it returns false, so it can be
     * unticked. getParentActivity is used for the message, so the fragment must be attached.
     */
    private boolean checkSelectionLimit() {
        if (!photoProvider.isPhotoChecked(currentIndex) && photoProvider.getSelectedCount() >= 9) {
            showToast(getParentActivity().getString(R.string.rt_selected_photo_size_over_limit, 9));
            return true;
        } else {
            return false;
        }
    }

    class PhotoPagerAdapter extends PagerAdapter {

        private Context context;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return photoEntries.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new page view is built on every call; pages are not reused after destroyItem
            // removes them.
            MediaController.PhotoEntry photoEntry= photoEntries.get(position);
            PhotoPageView photoPageView = new PhotoPageView(context, photoEntry);
            container.addView(photoPageView);
            return photoPageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on a data change
            // instead of keeping any existing one.
            return POSITION_NONE;
        }
    }

    /**
     * One page: a black frame holding a PhotoView that loads its entry's image, rescales small
     * images to fill the screen, and toggles selection when tapped.
     */
    class PhotoPageView extends FrameLayout implements PhotoViewAttacher.OnViewTapListener {

        public PhotoPageView(Context context, MediaController.PhotoEntry photoPath) {
            super(context);
            setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
            final PhotoView photoView = new PhotoView(getContext());
            photoView.setBackgroundColor(getContext().getResources().getColor(android.R.color
                    .black));
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(photoView, params);
            photoView.setOnViewTapListener(this);
            // Prefers imagePath, then path, then thumbPath, and adds the file scheme so the image
            // loader reads a local file.
            String path = "file://" + (!TextUtils.isEmpty(photoPath.imagePath) ? photoPath
                    .imagePath : !TextUtils.isEmpty(photoPath.path) ? photoPath.path : photoPath
                    .thumbPath);
            NLog.i(logTag, "loadImage " + path);
            final String imageUri = path;
            // Loading is deferred through post instead of running inside the constructor, so it
            // starts after the page has been added to the pager.
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    // No memory cache and RGB_565 (2 bytes per pixel instead of 4) keep full-size
                    // photos from filling memory; callbacks go to the app's main handler and EXIF
                    // orientation is applied.
                    ImageLoader.getInstance().displayImage(imageUri, photoView, new
                            DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .handler(App.mainHandler())
                            .considerExifParams(true).build(), loadingListener);
                }
            });
        }

        private ImageLoadingListener loadingListener = new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {
                NLog.d(logTag, "onLoadingStarted " + imageUri);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                NLog.d(logTag, "onLoadingFailed " + imageUri);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                NLog.d(logTag, "onLoadingComplete " + imageUri);
                if (view != null && loadedImage != null) {
                    PhotoView photoView = (PhotoView) view;
                    // Fit factor for the whole screen, capped at the display density. Example:
                    // 1080x1920 screen, 540x960 image gives min(2.0, 2.0) = 2.0; with density 3 it
                    // stays 2.0, so min 2, mid 4, max 8. A 2000x3000 image gives about 0.54, which
                    // is not above 1, so zoom limits stay at the library defaults.
                    float scale = Math.min((float) AndroidUtilities.displaySize.x / (float)loadedImage.getWidth(), (float) AndroidUtilities.displaySize.y / (float)loadedImage.getHeight());
                    if (scale > AndroidUtilities.density) {
                        scale = AndroidUtilities.density;
                    }
                    if (scale > 1) {
                        NLog.d(logTag, "onLoadingComplete :" + loadedImage.getWidth() + "*" + loadedImage.getHeight() + " scale:" + scale);
                        // PhotoView requires minimum < mid < maximum after each setter, so the
                        // limits are first reset to 1 and 1.1, then maximum, mid and minimum are
                        // raised in that order so no step breaks the ordering.
                        photoView.setMinimumScale(1);
                        photoView.setMidScale(1.1f);
                        photoView.setMaximumScale(4 * scale);
                        photoView.setMidScale(2 * scale);
                        photoView.setMinimumScale(scale);
                        // Applied without animation so the image opens already at its fitted size.
                        photoView.setScale(scale, false);
                    }
                }
            }

            public void onLoadingCancelled(String imageUri, View view) {
                NLog.d(logTag, "onLoadingCancelled " + imageUri);
            }
        };

        @Override
        public void onViewTap(View arg0, float arg1, float arg2) {
            // Tapping the photo toggles selection the same way as the checkbox, under the same
            // 9-photo limit.
            if (!checkSelectionLimit()) {
                photoProvider.setPhotoChecked(currentIndex);
                updateViewState(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean needAddActionBar() {
        return true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Registered here and removed in onFragmentDestroy so the SIM helper does not keep calling
        // into a destroyed fragment.
        DoubleSimHelper.addSubListener(simListener);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        DoubleSimHelper.removeSubListener(simListener);
        super.onFragmentDestroy();
    }

    /**
     * Any IllegalArgumentException from ViewPager's touch handling is caught and the event
     * reported as not handled or not intercepted, so a bad pointer event during a pinch on a
     * zoomed page does not crash the viewer.
     */
    public class ViewPagerWrapper extends ViewPager {

        public ViewPagerWrapper(Context context) {
            super(context);
        }

        public ViewPagerWrapper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            try {
                return super.onTouchEvent(motionEvent);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            try {
                return super.onInterceptTouchEvent(motionEvent);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
