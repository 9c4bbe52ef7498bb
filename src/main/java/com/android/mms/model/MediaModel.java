/*
 * Base of every slide medium: it holds the tag, content type, src, data uri, byte size and SMIL
 * fill. Subclasses measure the size with initMediaSize once mUri is set. SlideshowModel repoints
 * mUri through setUri after storing. It also calls resizeMedia when the message is over its limit,
 * but that call does something only in subclasses whose getMediaResizable returns true.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.interrcsmms.MmsException;

import org.w3c.dom.events.EventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A medium of a slide (a SMIL media element): its tag (img, text, video, audio...), content
 * type, its name in the message (src) and where its data is (a file or a stored part).
 */
public abstract class MediaModel extends Model implements EventListener {
    /** SMIL fill: the medium goes when it ends, or stays shown. */
    public static final int FILL_REMOVE = 0, FILL_FREEZE = 1;

    protected final Context mContext;
    protected final String mTag;
    protected String mSrc;
    protected String mContentType;
    protected Uri mUri;
    protected int mSize;
    /**
     * Starts at FILL_REMOVE, the int default; SlideshowModel sets FILL_FREEZE when the SMIL
     * element has fill="freeze".
     */
    protected int mFill;

    protected MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
    }

    /** The size of the data at mUri. */
    protected void initMediaSize() throws MmsException {
        // A file uri is measured by its length without reading it; a missing path or a directory
        // fails. The long length is cast to int.
        if ("file".equals(mUri.getScheme())) {
            File file = new File(mUri.getPath());
            if (!file.isFile()) {
                throw new MmsException("No such file: " + mUri);
            }
            mSize = (int) file.length();
            return;
        }
        // Any other uri is read to the end in 8 KB chunks, with the bytes counted along the way.
        // Read failures and denied access both become MmsException.
        try {
            InputStream in = mContext.getContentResolver().openInputStream(mUri);
            try {
                byte[] buffer = new byte[8192];
                int size = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    size += n;
                }
                mSize = size;
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            throw new MmsException("Can't read " + mUri + ": " + e);
        }
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Points the medium at its stored part, once the message is stored. */
    void setUri(Uri uri) {
        mUri = uri;
    }

    public int getMediaSize() {
        return mSize;
    }

    /**
     * The kind comes from the tag alone, not from the content type.
     */
    public boolean isText() {
        return mTag.equals("text");
    }

    public boolean isImage() {
        return mTag.equals("img");
    }

    public boolean isVideo() {
        return mTag.equals("video");
    }

    public boolean isAudio() {
        return mTag.equals("audio");
    }

    /** True when resizeMedia can make the medium smaller. */
    public boolean getMediaResizable() {
        return false;
    }

    /** Makes the medium at most byteLimit bytes, storing the result in message messageId. */
    protected void resizeMedia(int byteLimit, long messageId) throws MmsException {
    }
}
