/*
 * Shows the picture and video messages of one conversation, or one message chosen by id, in a
 * full-screen swipe pager, reading the rows from the chat-info content provider. onCreate reads
 * the intent extras, queries the rows in time order and builds a PhotoPagerAdapter whose
 * PhotoViewPagerItemView pages load a thumbnail or the full image through ImageLoader, show GIFs,
 * and play finished videos on a TextureView with a MediaPlayer driven through the shared async
 * handler. A ContentObserver and the file-transfer callbacks trigger background reloads, whose
 * result is applied on the UI handler so pages whose download just finished are rebound. Only the
 * page the pager settles on is shown, and the page it leaves is hidden, which pauses its video. A
 * long press opens a menu that copies the current file out or forwards it.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.ForwardActivity;
import com.obvalin.rongtalk.message.ChatInfoWrapper;
import com.obvalin.rongtalk.message.FileTransferProgress;
import com.obvalin.rongtalk.message.MessageForwarder;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.GalleryPager;
import com.obvalin.sdk.enums.ContentType;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.android.AndroidUtilities;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as the home-button click listener, the file-transfer progress subscriber and the tap
 * listener for the pager.
 */
public class GalleryActivityNew extends Activity implements View.OnClickListener,FileTransferProgress.ProgressCallback,PhotoViewAttacher.OnViewTapListener{
	private static final String TAG = "GalleryActivityNew";
	/**
	 * Set first thing in onDestroy and checked by the reload result runnable, so a reload
	 * finishing after destruction does not touch the adapter.
	 */
	private boolean destroyed;
    private View statusBarView;
    private LinearLayout titleLayout;
    private View homeButton;
    private TextView indexText;
    private GalleryPager viewPager;
    /**
     * Intent extra keys: the conversation id is read as a String and parsed, while the start
     * message id and single message id are read as longs.
     */
    public static final String ARG_IS_SINGLE = "arg_is_single";
    public static final String ARG_START_MESSAGE_ID = "arg_start_message_id";
    public static final String ARG_CONVERSATION_ID = "arg_conversation_id";
    public static final String ARG_THREAD_ID = "arg_thread_id";
    public static final String ARG_MESSAGE_ID = "arg_message_id";

    /**
     * Stays -1 until queryChatInfos finds the row whose id equals startMessageId; onCreate clamps
     * any out-of-range value to 0.
     */
    private int startPosition = -1;
    private long conversationId;
    private long startMessageId;
    private long messageId;
    private boolean isSingle;

    /**
     * Shared with the adapter, which holds its own reference; a reload replaces both references
     * with the new list instead of editing this one.
     */
    private List<ChatInfo> chatInfos;

    private PhotoPagerAdapter adapter;
    /**
     * The message the save and forward actions work on; set when the pager comes to rest on a page
     * and again after each applied reload.
     */
    private ChatInfo currentChatInfo;
    private ContentObserver contentObserver;
    private MessageForwarder forwarder;

    // screen size
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Height of the status bar placeholder in pixels, computed once in initArguments.
     */
    private int statusBarHeight = 0;
    
    /**
     * Every MediaPlayer create, prepare, start, pause and release in the pages is posted here, so
     * they run one after another in posting order on this handler.
     */
    private Handler asyncHandler = App.asyncHandler();
    
    /* imdnids of all failed transfers */
    private List<String> failedImdnIds = new ArrayList<String>();

    /* handler for refresh view */
    private Handler uiHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (msg.what ==10)
                reloadChatInfos();
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	NLog.i(TAG, "onCreate");
    	
        super.onCreate(savedInstanceState);
        // Subscribed before anything else so progress updates reach the pages; onDestroy
        // unsubscribes, including when onCreate finishes early.
        FileTransferProgress.getInstance().subscribe(this);
        // Below API 16 the window flag hides the status bar; from API 16 the decor view is only
        // told to lay out behind it.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_gallery_new);
        // Views must exist first, because initArguments resizes the status bar placeholder and
        // hides the title layout.
        initViews();
        // Must run before the query, since the selection depends on isSingle, conversationId,
        // messageId and startMessageId.
        initArguments();
        long startTime = System.currentTimeMillis();
        chatInfos = queryChatInfos();
        NLog.d(TAG, "loadChatInfo takes:" + (System.currentTimeMillis() - startTime) + "ms");
        // Nothing to show closes the activity; returning here also skips observer registration, so
        // contentObserver stays null and onDestroy does not unregister it.
        if (chatInfos.size() == 0) {
            finish();
            return;
        }
        // Debounces reloads: a change more than 500 ms after the previous one reloads at once, a
        // closer one cancels any pending message 10 and schedules it 500 ms later. Example:
        // changes at 0, 100 and 300 ms give an immediate reload and then one more at about 800 ms.
        contentObserver = new ContentObserver(null) {
            private long lastChangeTime = 0;

            public void onChange(boolean selfChange, Uri uri) {
                uiHandler.removeMessages(10);
                long now = System.currentTimeMillis();
                if (now - lastChangeTime > 500) {
                    reloadChatInfos();
                } else {
                    uiHandler.sendEmptyMessageDelayed(10, 500);
                }
                lastChangeTime = now;
            }
        };
        // With notifyForDescendants false only changes reported on exactly this URI reach the
        // observer.
        getContentResolver().registerContentObserver(ChatInfoContentProvider.CONTENT_URI, false, contentObserver);

        NLog.i(TAG, "startPosition = " + startPosition);
        if (startPosition < 0 || startPosition >= chatInfos.size()) {
            startPosition = 0;
        }
        currentChatInfo = chatInfos.get(startPosition);
        updateIndexText(startPosition);
        // The adapter gets the same list object the activity holds, and the start position so it
        // can show that page on first creation.
        adapter = new PhotoPagerAdapter(GalleryActivityNew.this, chatInfos, startPosition);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side alive, so the adapter's map holds at most three pages.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(startPosition);
        registerForContextMenu(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // These flags pair a selection with the scroll coming to rest; pageState starts at 0,
            // which is SCROLL_STATE_IDLE.
            private boolean pageSelected = true;
            private int previousPosition = startPosition;
            private int currentPosition = startPosition;
            private int pageState;

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                NLog.i(TAG, "view pager on page selected, i = " + i);
                pageSelected = true;
                previousPosition = currentPosition;
                currentPosition = i;
                updateIndexText(currentPosition);
                dispatchIdleSelection();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                pageState = i;
                dispatchIdleSelection();
            }

            // Acts only once both a selection has happened and the scroll is idle, whichever
            // arrives last, then clears both flags so one swipe gives one show and hide. Example:
            // swiping from 0 to 1 reports dragging, settling, onPageSelected(1), then idle, and
            // only the idle call shows page 1 and hides page 0.
            private void dispatchIdleSelection() {
                if (pageSelected && pageState == ViewPager.SCROLL_STATE_IDLE) {
                    NLog.d(TAG, "mayPageSelectedAndStateIdle page:" + currentPosition);
                    pageSelected = false;
                    pageState = -1;
                    showAndHide(previousPosition, currentPosition);
                    currentChatInfo = chatInfos.get(currentPosition);
                }
            }

            // Either page may already have been destroyed and be missing from the adapter's map,
            // so null is skipped; when the positions match, nothing is hidden.
            private void showAndHide(int oldPosition, int newPosition) {
                PhotoViewPagerItemView pageView = adapter.getItemView(newPosition);
                if (pageView != null) {
                    NLog.d(TAG, "onPageSelected show:" + newPosition);
                    pageView.show();
                }
                if (oldPosition != newPosition) {
                    pageView = adapter.getItemView(oldPosition);
                    if (pageView != null) {
                        pageView.hide();
                        NLog.d(TAG, "onPageSelected hide:" + oldPosition);
                    }
                }
            }
        });
    }

    /**
     * Taps on the pager go to this activity's onViewTap, which toggles the title bar.
     */
    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        viewPager = (GalleryPager) findViewById(R.id.photo_view_pager);
        viewPager.setOnViewTapListener(this);
        statusBarView = findViewById(R.id.status_bar_view);
        homeButton = findViewById(R.id.actionbar_home);
        homeButton.setOnClickListener(this);
        indexText = (TextView) findViewById(R.id.photo_view_index);
    }

    /**
     * init params
     */
    private void initArguments() {
        Bundle arguments = getIntent().getExtras();
        // Single mode shows one message by row id; otherwise the whole conversation is listed.
        isSingle = arguments.getBoolean(ARG_IS_SINGLE, false);
        if (isSingle) {
            messageId = arguments.getLong(ARG_MESSAGE_ID, -1);
            if (messageId <= 0) {
                finish();
                return;
            }
            startPosition = 0;
        } else {
            // Long.valueOf throws NumberFormatException when the extra is missing or not a number.
            conversationId = Long.valueOf(arguments.getString(ARG_CONVERSATION_ID));
            // Without a start message id the pager opens on the first item.
            if (arguments.containsKey(ARG_START_MESSAGE_ID))
                startMessageId = arguments.getLong(ARG_START_MESSAGE_ID, -1);
            else {
                startPosition = 0;
            }
            if (conversationId <= 0) {
                finish();
                return;
            }
        }
        NLog.i(TAG, "conversationId : " + conversationId + ", startMessageId = " + startMessageId);

        // 25 dp rounded up to whole pixels, e.g. density 1.5 gives 37.5 and so 38 px.
        statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
        // The gallery opens with the title hidden and the window fullscreen; onViewTap switches
        // both together.
        titleLayout.setVisibility(View.GONE);
        enterFullscreen();
        Point size = new Point();
        WindowManager windowManager = getWindowManager();
        // Newer devices fill a Point, older ones use the deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= 11) {
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

    }

    /**
     * Shows a one-based index, e.g. position 0 of 5 items reads "1/5".
     */
    private void updateIndexText(int position) {
        indexText.setText((position + 1) + "/" + chatInfos.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NLog.i(TAG, "onResume, currentItem:" + viewPager.getCurrentItem());
        // Showing the current page restarts its video and invalidation loop; onPause hides it
        // again.
        PhotoViewPagerItemView itemView = adapter.getItemView(viewPager.getCurrentItem());
        if (itemView != null)
        	itemView.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NLog.i(TAG, "onPause, currentItem:" + viewPager.getCurrentItem());
        PhotoViewPagerItemView itemView = adapter.getItemView(viewPager.getCurrentItem());
        if (itemView != null)
        	itemView.hide();
    }

    public void onDestroy() {
        // Set before unsubscribing and calling super, so reload results posted afterwards are
        // dropped.
        destroyed = true;
        FileTransferProgress.getInstance().unSubscribe(this);
        if (contentObserver != null)
            getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_home:
                finish();
                // Plays a slide-out transition for the closing activity.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;

            default:
                break;
        }
    }

    private void enterFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Adds only the fullscreen bit, leaving every other window flag as it was.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void exitFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the fullscreen bit.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    public void onViewTap(View view, float x, float y) {
        // Title hidden means fullscreen, so a tap leaves fullscreen and shows the title; the next
        // tap reverses it.
        if (titleLayout.getVisibility() == View.GONE) {
            exitFullscreen();
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
            enterFullscreen();
        }
    }

    /**
     * init pager adapter
     * <p/>
     * add new pages if message count changed while this activity in resume
     */
    class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Live pages by position: filled in instantiateItem and emptied in destroyItem, so
         * getItemView returns null for any position not currently created.
         */
        private HashMap<Integer, PhotoViewPagerItemView> itemViews = new HashMap<Integer, PhotoViewPagerItemView>();
        private Context context;
        private List<ChatInfo> chatInfos;
        /**
         * Only this position is shown by instantiateItem itself.
         */
        private int initialPosition;

        public PhotoPagerAdapter(Context context, List<ChatInfo> chatInfos, int initialPosition) {
            this.context = context;
            this.chatInfos = chatInfos;
            this.initialPosition = initialPosition;
        }

        /**
         * update data without create a new adapter
         */
        public void updateChatInfos(List<ChatInfo> chatInfos) {
            // Rebinds each live page to the item at its own position in the new list. The reload
            // task never passes a shorter list, so these indexes stay valid. The count is
            // refreshed only when the size changes, e.g. 5 to 7 items keeps the five existing
            // pages and lets the pager create the two new ones.
            NLog.i(TAG, "update data");
            final int oldSize, newSize;
            oldSize = this.chatInfos.size();
            newSize = chatInfos.size();
            PhotoViewPagerItemView itemView;
            this.chatInfos = chatInfos;
            for (Map.Entry<Integer, PhotoViewPagerItemView> entry : itemViews.entrySet()) {
                itemView = entry.getValue();
                // Pages that never got a message are skipped.
                if (itemView != null && itemView.chatInfo != null) {
                    NLog.d(TAG, "update data position:" + itemView.position);
                    // updateChatInfo ignores the new item unless it marks a transfer as newly
                    // finished.
                    entry.getValue().updateChatInfo(chatInfos.get(itemView.position));
                }
            }
            if (oldSize != newSize)
                notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Existing pages keep their position on every data change, so a reload only appends
            // pages and never rebuilds the visible one.
            return POSITION_UNCHANGED;
        }

        public PhotoViewPagerItemView getItemView(int idx) {
            return itemViews.get(idx);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            NLog.i(TAG, "destroyItem position = " + position);
            ((PhotoViewPagerItemView) object).hide();
            container.removeView((View) object);
            // Removed so getItemView returns null for this position from now on.
            itemViews.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NLog.i(TAG, "instantiateItem position = " + position);
            // A new page is built for every instantiation; pages are not reused.
            PhotoViewPagerItemView pageView = new PhotoViewPagerItemView(context);
            pageView.setPosition(position);
            itemViews.put(position, pageView);
            container.addView(pageView);
            // Bound after being added to the container, which starts the image load for this item.
            pageView.setChatInfo(chatInfos.get(position));
            // The page listener does not fire for the initial page, so that page is shown here.
            // A later re-creation of that position shows it only when it is the current item.
            if (position == initialPosition && position == viewPager.getCurrentItem()) {
                pageView.show();
            }
            return pageView;
        }

        @Override
        public int getCount() {
            // An empty or missing list gives zero pages.
            return chatInfos != null ? chatInfos.size() : 0;
        }
    }

    /**
     * load page data from data base
     */
    class ReloadChatInfoTask extends AsyncTask<Void, Void, Void> {
        private ReloadChatInfoTask(){

        }

        @Override
        protected Void doInBackground(Void... params) {
            NLog.d(TAG, "ReLoadTask doInBackground");
            // Runs the query off the UI thread; as a side effect it may update startPosition
            // again.
            final List<ChatInfo> latest = queryChatInfos();
            // A shorter result is dropped, because live pages look up their item by old position
            // and could go out of range.
            if (latest.size() < chatInfos.size()) {
                NLog.e(TAG, "re-loadChatInfo size less");
                return null;
            }
            // The result is applied on the UI handler, since it touches the pager, the adapter and
            // the views.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        chatInfos = latest;
                        // Recomputed from the pager's current item because the message at that
                        // position may have changed.
                        currentChatInfo = chatInfos.get(viewPager.getCurrentItem());
                        adapter.updateChatInfos(latest);
                    }
                }
            });
            return null;
        }
    }

    /**
     * reload chat infos in the background and update the pages
     */
    private void reloadChatInfos() {
        // Runs on the shared thread pool, so several reloads can overlap; each posts its own
        // result and the last one applied wins.
        new ReloadChatInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Conversation mode selects the conversation's rows that are not burn-after-reading and are
     * pictures or videos; single mode selects one row by id. Rows are ordered by time ascending,
     * ties by id descending.
     */
    private List<ChatInfo> queryChatInfos() {
        String selection;
        String[] selectionArgs;
        if (!isSingle) {
            selection = ChatInfoDao.Properties.ConversationId.columnName + " = ? AND "
                    + ChatInfoDao.Properties.IsBurn.columnName + " <> ? AND ("
                    + ChatInfoDao.Properties.ContentType.columnName + " = ? OR "
                    + ChatInfoDao.Properties.ContentType.columnName + " = ?)";
            selectionArgs = new String[]{
                    String.valueOf(conversationId),
                    String.valueOf(1),
                    String.valueOf(ContentType.PICTURE.value()),
                    String.valueOf(ContentType.VIDEO.value())
            };
        } else {
            selection = ChatInfoDao.Properties.Id.columnName + " = ?";
            selectionArgs = new String[]{String.valueOf(messageId)};
        }
        // A null cursor yields an empty list, which makes onCreate close the activity.
        final Cursor cursor = SqliteWrapper.query(this, getContentResolver(), ChatInfoContentProvider.CONTENT_URI,
                ChatInfoDao.columns, selection, selectionArgs,
                ChatInfoDao.Properties.Time.columnName + " ASC," + ChatInfoDao.Properties.Id.columnName + " DESC");
        List<ChatInfo> chatInfos = new ArrayList<ChatInfo>();
        if (cursor != null) {
            NLog.i(TAG, "cursor is not null, cursor size = " + cursor.getCount());
            while (cursor.moveToNext()) {
                final ChatInfo chatInfo = ChatInfo.readEntity(cursor);
                // The burn flag is checked again per row; in single mode the row is kept whatever
                // its burn flag is.
                if (isSingle || chatInfo.getIsBurn() == null || !chatInfo.getIsBurn()) {
                    chatInfos.add(chatInfo);
                    // Records the index within the filtered list, e.g. the matching row being the
                    // third kept row gives startPosition 2.
                    if (!isSingle && chatInfo.getId() == startMessageId)
                        startPosition = chatInfos.size() - 1;
                }
            }
            cursor.close();
        }
        return chatInfos;
    }

    /**
     * video player with a sub view for thumb
     */
    public class PhotoViewPagerItemView extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener,
            TextureView.SurfaceTextureListener, View.OnClickListener, View.OnCreateContextMenuListener, View.OnLongClickListener,
            PhotoViewAttacher.OnViewTapListener {
        /**
         * Set by setChatInfo; updateChatInfo replaces it only when a transfer has just finished.
         */
        private ChatInfo chatInfo;
        private PhotoView photoView;
        private TextureView textureView;
        private MediaPlayer mediaPlayer;
        private ProgressBar progressBar;
        private LinearLayout loadingLayout;
        private GifImageView gifView;
        /**
         * volatile because it is read by runnables on the async handler and by the completion
         * listener, while show and hide write it on the UI thread.
         */
        private volatile boolean visible;
        /**
         * Set once playback starts; onSurfaceTextureUpdated uses it to hide the still image that
         * covers the video.
         */
        private volatile boolean videoStarted;
        /**
         * Re-posts itself every 500 ms while the page is shown; hide and destroyItem remove it.
         */
        private Runnable invalidateTask;

        /**
         * This page's adapter position, used by updateChatInfos to pick the matching new item.
         */
        private int position;

        /**
         * No memory caching, 2-byte RGB_565 bitmaps, EXIF rotation applied, and callbacks
         * delivered through the app's main handler.
         */
        private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(App.mainHandler())
                .considerExifParams(true)
                .build();

        /**
         * loadState values: 1 means the full file is loading, LOAD_THUMBNAIL the thumbnail,
         * SHOW_ERROR_PLACEHOLDER that both failed.
         */
        private static final int LOAD_THUMBNAIL = 2;
        private static final int SHOW_ERROR_PLACEHOLDER = 3;

        private volatile int loadState = 1;

        private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                NLog.d(TAG, "onLoadingStarted " + s);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                NLog.d(TAG, "onLoadingFailed " + s);
                // A failed full image is retried once with the thumbnail; a failed thumbnail only
                // moves to the final state and nothing more is loaded.
                if (loadState == 1) {
                    loadState = LOAD_THUMBNAIL;
                    s = "file://" + chatInfo.getThumbnail();
                    NLog.d(TAG, "onLoadingFailed try load thumb:" + s);
                    ImageLoader.getInstance().displayImage(s, photoView, displayOptions, this);
                } else if (loadState == LOAD_THUMBNAIL) {
                    loadState = SHOW_ERROR_PLACEHOLDER;
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                NLog.d(TAG, "onLoadingComplete " + s);
                // Only finished-loading pictures are scaled up to fit the screen. Example: display
                // 1080x1920, bitmap 300x400, density 3 gives min(3.6, 4.8) = 3.6, capped at
                // density to 3, so zoom levels become minimum 3, mid 6, maximum 12.
                if (bitmap != null && chatInfo != null && chatInfo.getContentType().value() == ContentType.PICTURE.value()) {
                    float scale = Math.min(AndroidUtilities.displaySize.x / (float) bitmap.getWidth(),
                            AndroidUtilities.displaySize.y / (float) bitmap.getHeight());
                    if (scale > AndroidUtilities.density)
                        scale = AndroidUtilities.density;
                    if (scale > 1) {
                        NLog.d(TAG, "onLoadingComplete :" + bitmap.getWidth() + "*" + bitmap.getHeight() + " scale:" + scale);
                        final float finalScale = scale;
                        // The setters run in an order that keeps minimum, mid and maximum
                        // ascending after every step, whatever values the view held before.
                        photoView.post(new Runnable() {
                            @Override
                            public void run() {
                                photoView.setImageBitmap(bitmap);
                                photoView.setMinimumScale(1f);
                                photoView.setMidScale(1.1f);
                                photoView.setMaximumScale(finalScale * 4f);
                                photoView.setMidScale(finalScale * 2f);
                                photoView.setMinimumScale(finalScale);
                                photoView.setScale(finalScale, false);
                            }
                        });
                    } else {
                        // Images that already fit, such as 2000x3000 on a 1080x1920 display with
                        // scale 0.54, restore the default 1, 1.75 and 3 levels, but only when an
                        // earlier upscaled image changed them.
                        if (photoView.getMaximumScale() != 3.0f) {
                            NLog.d(TAG, "reset scale");
                            photoView.setMinimumScale(1f);
                            photoView.setMidScale(1.1f);
                            photoView.setMaximumScale(3f);
                            photoView.setMidScale(1.75f);
                            photoView.setScale(1f);
                        }
                        photoView.setImageBitmap(bitmap);
                    }
                } else {
                    // Videos and null bitmaps are shown without scale changes.
                    photoView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                NLog.d(TAG, "onLoadingCancelled " + s);
            }
        };

        public PhotoViewPagerItemView(Context context) {
            super(context);
            initChildViews();
        }

        public PhotoViewPagerItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initChildViews();
        }

        /**
         * Children are stacked bottom to top as texture, photo, loading spinner and GIF, so the
         * photo covers the video until it is hidden.
         */
        private void initChildViews() {
            setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
            textureView = new TextureView(getContext());
            textureView.setVisibility(View.GONE);
            textureView.setSurfaceTextureListener(this);
            // The video surface starts 700 px tall; onVideoSizeChanged resizes it to the video's
            // aspect ratio.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 700);
            params.gravity = Gravity.CENTER;
            addView(textureView, params);

            photoView = new PhotoView(getContext());
            photoView.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(photoView, params);
            photoView.setOnLongClickListener(this);
            photoView.setOnCreateContextMenuListener(this);
            textureView.setOnLongClickListener(this);
            textureView.setOnCreateContextMenuListener(this);
            photoView.setOnViewTapListener(this);

            // a single click is treated as a tap, a quick double click is ignored
            textureView.setOnClickListener(new OnClickListener() {
                private volatile long lastClickTime;

                @Override
                public void onClick(View view) {
                    long time = System.currentTimeMillis();
                    // Example: clicks at 0 and 150 ms clear the timestamp, so the check at 300 ms
                    // finds 0 and no tap fires; a lone click still has its timestamp and taps.
                    if (time - lastClickTime < 200) {
                        lastClickTime = 0;
                    } else {
                        lastClickTime = time;
                        PhotoViewPagerItemView.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (lastClickTime > 0) {
                                    lastClickTime = 0;
                                    onViewTap(textureView, 0, 0);
                                }
                            }
                        }, 300);
                    }
                }
            });

            // A click on the frame outside the child views closes the gallery.
            setOnClickListener(this);

            loadingLayout = new LinearLayout(getContext());
            loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
            progressBar = new ProgressBar(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            loadingLayout.addView(progressBar, layoutParams);
            loadingLayout.setVisibility(GONE);

            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(loadingLayout, params);

            gifView = new GifImageView(getContext());
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            gifView.setVisibility(GONE);
            addView(gifView, params);

            // invalidates this view every 500 ms while it is shown
            invalidateTask = new Runnable() {
                @Override
                public void run() {
                    NLog.d(TAG, "invalidate adapter view");
                    // Removing queued copies first keeps a single loop even when show posts the
                    // task again while one is running.
                    App.mainHandler().removeRunnable(invalidateTask);
                    invalidate();
                    App.mainHandler().postDelayed(this, 500);
                }
            };
        }

        @Override
        public void onClick(View view) {
            // Closes the gallery when the page is inside an Activity.
            if (getContext() instanceof Activity)
                ((Activity) getContext()).finish();
        }

        @Override
        public boolean onLongClick(View view) {
            NLog.i(TAG, "PhotoViewPagerItemView onLongClick");
            // The menu opens only for a finished transfer that is not burn-after-reading; it
            // checks the activity's current message, not this page's own item. The long press is
            // consumed either way.
            if (currentChatInfo.getIsfinish() && (currentChatInfo.getIsBurn() == null || !currentChatInfo.getIsBurn()))
                photoView.showContextMenu();
            return true;
        }

    	@Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
        	NLog.i(TAG, "PhotoViewPagerItemView createmenu");
        	// Item ids 0 and 1 are the ones onContextItemSelected maps to saving and forwarding.
        	menu.add(0, 0, 0, getContext().getString(R.string.rt_save_to_local));
        	menu.add(0, 1, 0, getContext().getString(R.string.rt_forward));
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setChatInfo(ChatInfo info) {
            NLog.i(TAG, "PhotoViewPagerItemView setChatInfo");
            // Binding starts the image load; a page already marked visible is shown again so a
            // video can start.
            chatInfo = info;
            bindChatInfo();
            if (visible) {
                show();
            }
        }

        public void updateChatInfo(ChatInfo info) {
            // Rebinds only when the stored item was unfinished and the new one is finished, e.g.
            // false to true; every other combination, including a page with no item yet, is
            // ignored.
            if (chatInfo == null || chatInfo.getIsfinish() || !info.getIsfinish())
                return;
            chatInfo = info;
            bindChatInfo();
            if (visible) {
                show();
            }
        }

        public ChatInfo getChatInfo() {
            NLog.i(TAG, "PhotoViewPagerItemView getChatInfo");
            return chatInfo;
        }

        @Override
        protected void onFinishInflate() {
            NLog.i(TAG, "PhotoViewPagerItemView onFinishInflate");
            super.onFinishInflate();
        }

        @Override
        protected void onDetachedFromWindow() {
            NLog.i(TAG, "PhotoViewPagerItemView onDetachedFromWindow");
            super.onDetachedFromWindow();
            // The player is released when the page leaves the window, such as after destroyItem
            // removes it.
            releaseMediaPlayer();
        }

        @Override
        public void onViewTap(View view, float x, float y) {
            if (getContext() instanceof Activity)
                ((Activity) getContext()).finish();
        }

        /**
         * Picks which child shows this item. GIFs are recognised by a ".gif" ending of the content
         * path; for videos the surface is made visible only once the transfer has finished.
         */
        private void bindChatInfo() {
            if (photoView != null && chatInfo != null) {
                int contentType;
                String content = chatInfo.getContent();
                boolean isGif = content != null && content.toLowerCase().endsWith(".gif");

                if (chatInfo.getContentType().value() == ContentType.VIDEO.value()) {
                    if(chatInfo.getIsfinish()){
                    	textureView.setVisibility(View.VISIBLE);
                    }
                    gifView.setVisibility(GONE);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    contentType = VISIBLE; // use normal pic view
                    gifView.setVisibility(isGif ? contentType : View.GONE);
                    photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                if (isGif) {
                    try {

                        // An unreadable GIF is logged and leaves the GIF view empty; the thumbnail
                        // below still loads.
                        GifDrawable gifDrawable = new GifDrawable(new File(content));
                        gifView.setImageDrawable(gifDrawable);
                    } catch (IOException e) {
                        NLog.e(TAG, e);
                    }
                    // set placeholder
                    content = "file://" + chatInfo.getThumbnail();
                    // The thumbnail goes through the listener into the photo view as a placeholder
                    // under the GIF.
                    ImageLoader.getInstance().loadImage(content, displayOptions, imageLoadingListener);
                } else {

                    // Defaults to the thumbnail; a finished picture with a content path loads the
                    // full file in state 1, so a failure falls back to the thumbnail. Videos
                    // always show their thumbnail here.
                    content = chatInfo.getThumbnail();
                    loadState = LOAD_THUMBNAIL;
                    if (chatInfo.getContentType().value() == ContentType.PICTURE.value() && chatInfo.getIsfinish() && !TextUtils.isEmpty(chatInfo.getContent())) {
                        loadState = 1;
                        content = chatInfo.getContent();
                    }
                    content = "file://" + content;
                    NLog.i(TAG, "loadImage " + content);
                    ImageLoader.getInstance().loadImage(content, displayOptions, imageLoadingListener);
                }
            }
        }

        /**
         * display this item
         */
        public void show() {
            // visible is set before anything else so runnables already queued on the async handler
            // see the new state.
            visible = true;
            NLog.i(TAG, "PhotoViewPagerItemView show");
            if (chatInfo == null || photoView == null) {
                NLog.i(TAG, "item view show, chat info or view is null");
                return;
            }
            loadingLayout.setVisibility(View.GONE);
            // Starting only takes effect once the player exists; onSurfaceTextureAvailable starts
            // it after prepare if the page is still visible.
            if (chatInfo.getContentType().value() == ContentType.VIDEO.value()) {
                NLog.i(TAG, "PhotoViewPagerItemView display video");
                if (chatInfo.getIsfinish()) {
                    textureView.setVisibility(VISIBLE);
                    startVideoPlayback();
                }
            }
            App.mainHandler().post(invalidateTask);
        }

        /**
         * hide this item
         */
        public void hide() {
            visible = false;
            NLog.i(TAG, "PhotoViewPagerItemView hide");

            // The pause is posted to the async handler and re-checks visible there, so a show
            // arriving in between cancels it.
            if (chatInfo.getContentType().value() == ContentType.VIDEO.value()) {
                NLog.i(TAG, "PhotoViewPagerItemView display video");
                asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && !visible) {
                            mediaPlayer.pause();
                        }
                    }
                });
            }
            App.mainHandler().removeRunnable(invalidateTask);
        }

        /**
         * update gallery item view file transfer progress
         *
         * @param progress -1 no progress ; other values show the loading view ; null to hide
         */
        private void updateProgress(Integer progress) {
            // null hides the spinner, -1 leaves it unchanged and any other value shows it; show
            // also hides it.
            NLog.i(TAG, "update progress: " + progress);
            if (progress == null) {
                loadingLayout.setVisibility(View.GONE);
            } else if (progress != -1)
                loadingLayout.setVisibility(View.VISIBLE);
        }

        private void startVideoPlayback() {
            NLog.i(TAG, "startPlay");
            // Nothing to play until the transfer has finished and the surface view exists.
            if (chatInfo == null || !chatInfo.getIsfinish() || textureView == null) {
                NLog.i(TAG, "chatInfo == null or chatInfo is not finish or photoView == null");
                return;
            }

            asyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs only when the page is still visible and a prepared player exists; a
                        // player already playing is left as is.
                        if (visible && mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                NLog.e(TAG, "already start");
                            } else {
                                mediaPlayer.start();
                                videoStarted = true;
                            }
                        }
                    } catch (Exception ex) {
                        NLog.e(TAG, ex);
                    }
                }
            });
        }

        private void releaseMediaPlayer() {
            asyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared after release so later runnables on the same handler
                    // find no player.
                    if (mediaPlayer != null) {
                        try {
                            if (mediaPlayer.isPlaying())
                                mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } catch (Exception e) {
                            NLog.e(TAG, e);
                        }
                    }
                }
            });
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // A zero dimension is skipped, which also avoids dividing by zero below.
            if(width == 0 || height == 0)
            	return;
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams modify = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                    int displayH = ((View) textureView.getParent()).getHeight();
                    int displayW = ((View) textureView.getParent()).getWidth();
                    // Fits the video inside the parent keeping its aspect ratio. Example:
                    // 1920x1080 video in a 1080x1920 parent, 1.78 > 0.56, so width 1080 and height
                    // 1080*1080/1920 = 607 after integer division.
                    if ((float) width / height > (float) displayW / displayH) {
                        modify.width = displayW;
                        modify.height = modify.width * height / width;
                    } else {
                        modify.height = displayH;
                        modify.width = modify.height * width / height;
                    }
                    textureView.setLayoutParams(modify);
                    textureView.requestLayout();
                    NLog.d(TAG, "onVideoSizeChanged ->" + modify.width + "*" + modify.height);
                }
            });
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            NLog.d(TAG, "onSurfaceTextureAvailable:" + width + "*" + height);
            // Players are created only for finished videos that have a local path.
            if (chatInfo == null || chatInfo.getContentType() != ContentType.VIDEO || !chatInfo.getIsfinish() || TextUtils.isEmpty(chatInfo.getContent()))
                return;
            // The release is posted before the new player below, and both run on the same handler,
            // so the old player is gone before the new one is assigned.
            if (mediaPlayer != null)
                releaseMediaPlayer();

            final PhotoViewPagerItemView self = this;
            asyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setSurface(new Surface(surface));
                        mediaPlayer.setDataSource(chatInfo.getContent());
                        mediaPlayer.setOnVideoSizeChangedListener(self);
                        // Playback restarts on completion while the page is visible, so a shown
                        // video loops.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (visible)
                                    startVideoPlayback();
                            }
                        });
                        // prepare blocks until the file is ready, which is why it runs on the
                        // async handler and not the UI thread.
                        mediaPlayer.prepare();
                        NLog.d(TAG, "Video prepare to play");
                        if (visible) // start playing if is visible
                            startVideoPlayback();
                    } catch (Exception e) {
                        NLog.e(TAG, e);
                    }
                }
            });
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            NLog.d(TAG, "onSurfaceTextureSizeChanged " + width + "*" + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            NLog.i(TAG, "onSurfaceTextureDestroyed");
            releaseMediaPlayer();
            // The player is released when the surface goes away; a new one is made if the surface
            // becomes available again.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            // The first frame after playback begins hides the covering photo view, revealing the
            // video surface beneath it.
            if(videoStarted && photoView.getVisibility() == View.VISIBLE){
                NLog.i(TAG, "onSurfaceTextureUpdated");
                // hide the photo once the video has started
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        photoView.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    public void onProgress(final String imdnId,final int progress) {
    	// Transfer callbacks only post to the UI handler, so any calling thread is acceptable.
    	refreshProgress(imdnId);
    }

    public void onSuccess(final String imdnId) {
    	refreshProgress(imdnId);
        // Reloads 200 ms after success so the finished row is read back and updateChatInfo can
        // switch the page to the full file.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadChatInfos();
            }
        }, 200);
    }

    public synchronized void onFailed(final String imdnId) {
        // Records each failed id once before refreshing the spinner.
        if(!failedImdnIds.contains(imdnId))
            failedImdnIds.add(imdnId);
        refreshProgress(imdnId);
    }

    @Override
    public void onStateChanged(String imdnId, int state) {

    }

    private void refreshProgress(final String imdnId){
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only the current page is refreshed, and only if its message's imdn id matches
				// the callback's id; other pages pick up state when shown or rebound.
				PhotoViewPagerItemView pageView = adapter.getItemView(viewPager.getCurrentItem());
				if (pageView != null && pageView.getChatInfo() != null && imdnId.equals(pageView.getChatInfo().getImdnId()))
					pageView.updateProgress(FileTransferProgress.getInstance().getProgress(imdnId));
			}
		});
    }

    /**
     * copy the current file to the output folder and let the media scanner index it
     */
	@SuppressWarnings("resource")
	private void savePhoto() {
        // Copies the current message's file to the path from FtUtil.getOutputFile in 1 KB chunks,
        // then asks the media scanner to index the copy. A missing source file does nothing and
        // shows no toast; both streams are closed in finally.
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
        File file = new File(currentChatInfo.getContent());
        if (file.exists()) {
            inputStream = new FileInputStream(currentChatInfo.getContent());
            NLog.i(TAG, "save photo, fileName=" + currentChatInfo.getFilename());
            File output = FtUtil.getOutputFile(file.getName(), currentChatInfo.getContentType());
            outputStream = new FileOutputStream(output);
            int size = 0;
            byte[] buffer = new byte[1024];
            while ((size = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(output);
            intent.setData(uri);
            // The scan broadcast makes the saved copy visible to other media apps.
            sendBroadcast(intent);
            Toast.makeText(this, getString(R.string.rt_photo_already_saved), Toast.LENGTH_SHORT).show();
        }
        } catch (Exception e) {
            NLog.e(TAG, e);
        } finally {
            if(inputStream!=null)
                try {
                    inputStream.close();
                } catch (IOException e) {
               NLog.e(TAG, e);
                }
            if(outputStream!=null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    NLog.e(TAG, e);
               }
        }

    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	NLog.i(TAG, "onContexItemSelected");
        switch (item.getItemId()) {
            case 0:           // 保存
                savePhoto();
                return true;
            case 1:        //  转发
            	Intent intent = new Intent(this,ForwardActivity.class);
            	// The request code must match the case in onActivityResult, where the forward
            	// choice is handled.
            	startActivityForResult(intent, 65487);
            	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            	return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 65487:
                // Forwards only the current message: the forwarder is created once and reused, and
                // its pending list is cleared before each forward.
                if(resultCode == RESULT_OK && data != null) {
                	ChooseResult result = data.getParcelableExtra("PhoneChooserActivity.result_key_result_set");
                	if(result != null && currentChatInfo != null) {
                		if(forwarder == null){
                			forwarder = new MessageForwarder();
                		}
                		forwarder.clearPendingForwardMessage();
                		forwarder.pendingForwardMessage(new ChatInfoWrapper(currentChatInfo));
                		forwarder.forwardAllPendingMessage(getBaseContext(), result);
                	}
               }
                 break;
            default:
                break;
        }

    }



}
