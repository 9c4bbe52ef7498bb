/*
 * getThumbnail answers from the cache when it can. Otherwise it registers the callback and, only
 * for the first request of a uri, queues a load on mExecutor. The loaded bitmap is posted back
 * through mCallbackHandler, which clears the pending mark, caches the result and calls every
 * waiting callback. Pictures are decoded at a power-of-two reduction, and videos give one frame
 * from MediaMetadataRetriever. clear empties only the cache.
 */
package com.android.mms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import unnamed.BackgroundLoaderManager;

/**
 * Background loader of MMS image and video thumbnails, one per process
 * (MmsApp.getThumbnailManager). Its results reach the item callbacks as ImageLoaded and stay in
 * a small cache, which low memory empties.
 */
public class ThumbnailManager extends BackgroundLoaderManager {
    private static final String TAG = "Mms:ThumbnailManager";
    /** The longer side of a thumbnail is at most this, in pixels. */
    static final int THUMBNAIL_SIZE = 240;

    private final Context context;
    /**
     * With accessOrder true, each get refreshes an entry, so the least recently used of at most 16
     * thumbnails is dropped first.
     */
    private final SimpleCache<Uri, ImageLoaded> cache = new SimpleCache<Uri, ImageLoaded>(8, 16, 0.75f, true);

    public ThumbnailManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Loads the thumbnail of the picture, or of the video's first frame, at uri; a cached one
     * reaches callback at once, one that can't be read never.
     */
    public ItemLoadedFuture getThumbnail(final Uri uri, final boolean isVideo,
            final ItemLoadedCallback<ImageLoaded> callback) {
        ImageLoaded cached = cache.get(uri);
        if (cached != null) {
            callback.onItemLoaded(cached, null);
            return new NullItemLoadedFuture();
        }
        // The callback is registered before the pending check, so a second request for a uri that
        // is still loading joins the first task instead of starting another.
        addCallback(uri, callback);
        if (mPendingTaskUris.add(uri)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        bitmap = isVideo ? frame(uri) : decode(uri);
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "Can't load the thumbnail of " + uri, e);
                    }
                    final ImageLoaded loaded = bitmap == null ? null : new ImageLoaded(bitmap, isVideo);
                    // The callbacks are taken and the pending mark is cleared in the same posted
                    // runnable. A later request for this uri therefore gets either the cached
                    // result or a fresh task.
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Set<ItemLoadedCallback> callbacks = mCallbacks.remove(uri);
                            mPendingTaskUris.remove(uri);
                            if (loaded != null) {
                                cache.put(uri, loaded);
                            }
                            // A thumbnail that can't be had leaves the callbacks untold.
                            if (loaded != null && callbacks != null) {
                                for (ItemLoadedCallback each : asList(callbacks)) {
                                    each.onItemLoaded(loaded, null);
                                }
                            }
                        }
                    });
                }
            });
        }
        // cancel drops this request's callback and does not use its uri argument. isDone reports
        // only what setIsDone last stored.
        return new ItemLoadedFuture() {
            private boolean done;

            @Override
            public void cancel(Uri uri) {
                cancelCallback(callback);
            }

            @Override
            public boolean isDone() {
                return done;
            }

            @Override
            public void setIsDone(boolean done) {
                this.done = done;
            }
        };
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, so a sample size can be chosen without allocating
        // pixels. The stream is opened again because that pass consumed it.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. A 1000x600 picture gives 1000, 500,
        // 250 and then 125, so inSampleSize is 8 and the thumbnail is about 125x75.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private Bitmap frame(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time lets the retriever return any frame it considers representative.
            return retriever.getFrameAtTime(-1);
        } finally {
            // The retriever is released even when setDataSource throws.
            retriever.release();
        }
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public static class ImageLoaded {
        public final Bitmap mBitmap;
        public final boolean mIsVideo;

        public ImageLoaded(Bitmap bitmap, boolean isVideo) {
            mBitmap = bitmap;
            mIsVideo = isVideo;
        }
    }
}
