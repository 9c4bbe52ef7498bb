/*
 * Media model for vCard content in a slide region, registered under the "vcard" tag. SMIL events
 * switch its visibility and notify listeners. loadVCard starts an asynchronous load through the
 * shared VCardLoaderManager and keeps the returned future so cancelVCardLoading can stop it. The
 * parsed cards are stored separately through setVCard.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.mms.util.ItemLoadedCallback;
import com.android.mms.util.ItemLoadedFuture;
import com.android.mms.util.VCardLoaderManager;
import com.google.android.interrcsmms.MmsException;

import ezvcard.VCard;

import java.util.List;

import org.w3c.dom.events.Event;

/**
 * Model that represents vCard.
 */
public class VCardModel extends RegionMediaModel {
    private List<VCard> vCards;

    public VCardModel(Context context, Uri uri, RegionModel region)
            throws MmsException {
        // Both constructors pass the fixed media tag "vcard" to the superclass, whatever other tag
        // is given.
        super(context, "vcard", uri, region);

    }

    public VCardModel(Context context, String tag, String contentType,
                      Uri uri, RegionModel region) throws MmsException {
        super(context, "vcard", tag, contentType, uri, region);
    }

    @Override
    protected void resizeMedia(int size, long sizeConstraint) {
    }

    @Override
    public void handleEvent(Event evt) {
        if (evt.getType().equals("SmilMediaStart")) {
            mVisible = true;
        } else {
            // Hide unless the fill mode keeps the media shown
            if (mFill != 1) {
                mVisible = false;
            }
        }
        // Listeners are notified after every event, even when the visibility did not change.
        notifyModelChanged(false);
    }

    @Override
    public boolean getMediaResizable() {
        return true;
    }

    private ItemLoadedFuture loadingFuture;

    public ItemLoadedFuture loadVCard(ItemLoadedCallback callback) {
        // Replaces any earlier future without cancelling it, so cancelVCardLoading can only reach
        // the most recent load.
        loadingFuture = VCardLoaderManager.getInstance().getVCard(getUri(), callback);
        return loadingFuture;
    }

    public void cancelVCardLoading() {
        // Does nothing when no load was started or the load already finished. Clearing the field
        // afterwards makes a repeated call a no-op.
        if (loadingFuture != null && !loadingFuture.isDone()) {
            if (Log.isLoggable("Mms:app", Log.DEBUG)) {
                Log.v("Mms/VCard", "cancelThumbnailLoading for: " + this);
            }
            loadingFuture.cancel(getUri());
            loadingFuture = null;
        }
    }

    public List<VCard> getVCard() {
        // Stays null until setVCard is called, and returns the same list reference that was passed
        // in.
        return vCards;
    }

    public void setVCard(List<VCard> vCard) {
        this.vCards = vCard;
    }
}
