/*
 * A medium tied to a layout region, with a visibility that SMIL timing events switch. Its size is
 * measured on construction whenever it has a uri. The one-uri constructor takes the content type
 * and src from the uri itself.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.interrcsmms.MmsException;

import org.w3c.dom.events.Event;

/**
 * A medium shown in a region of the slide. Media of kinds that have no model of their own
 * (video, audio, vCards...) are kept as such, so that they stay in the message.
 */
public class RegionMediaModel extends MediaModel {
    protected RegionModel mRegion;
    protected boolean mVisible = true;

    /** The medium in the file or stored part at uri; src and content type come from its name. */
    public RegionMediaModel(Context context, String tag, Uri uri, RegionModel region) throws MmsException {
        // src is the uri's last path segment, e.g. "photo.png" for a uri ending in that name.
        this(context, tag, contentTypeOf(context, uri), uri.getLastPathSegment(), uri, region);
    }

    public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, tag, contentType, src, uri);
        mRegion = region;
        if (uri != null) {
            initMediaSize();
        }
    }

    static String contentTypeOf(Context context, Uri uri) {
        // File uris skip the resolver; others ask it first. The lowercased file extension is the
        // fallback: ".../photo.PNG" gives "png" and so "image/png". The result may still be null.
        String type = "file".equals(uri.getScheme()) ? null : context.getContentResolver().getType(uri);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        return type;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** SmilMediaStart shows the medium; its end hides it unless its fill freezes it. */
    public void handleEvent(Event evt) {
        if (evt.getType().equals("SmilMediaStart")) {
            mVisible = true;
        } else if (mFill != FILL_FREEZE) {
            mVisible = false;
        }
        // false because only visibility changed, not content.
        notifyModelChanged(false);
    }
}
