/*
 * A slide's picture whose content type defaults to JPEG and which can be shrunk to a byte limit.
 * SlideshowModel.finalResize calls resizeMedia with a share of the message limit. resizeMedia gets
 * a sampled-down bitmap through decode and re-encodes it as JPEG until it fits. It then stores the
 * bytes as a new part of the message, deletes the old part when that was a stored MMS part, and
 * notifies observers. decode opens the data at mUri twice: once for bounds and once for pixels.
 */
package com.android.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.mms.MmsConfig;
import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.pdu.PduPart;
import com.google.android.interrcsmms.pdu.PduPersister;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The picture of a slide. It can shrink to fit the message's size limit.
 */
public class ImageModel extends RegionMediaModel {

    /** The picture in the file or content at uri; a type its name doesn't tell is taken as JPEG. */
    public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, "img", uri, region);
        // The content type comes from the resolver or the file extension, and is null when neither
        // knows it, e.g. a file uri with no extension.
        if (mContentType == null) {
            mContentType = "image/jpeg";
        }
    }

    public ImageModel(Context context, String contentType, String src, Uri uri, RegionModel region)
            throws MmsException {
        super(context, "img", contentType, src, uri, region);
    }

    @Override
    public boolean getMediaResizable() {
        return true;
    }

    /**
     * Scales the picture to the configured maximum width and re-encodes it as JPEG, lowering the
     * quality and then the size until it fits byteLimit, and stores it as a new part of message
     * messageId in place of the old one.
     */
    @Override
    protected void resizeMedia(int byteLimit, long messageId) throws MmsException {
        // Already small enough, so nothing is decoded or stored.
        if (mSize <= byteLimit) {
            return;
        }
        // decode bounds the longer side by this value, not only the width.
        Bitmap bitmap = decode(MmsConfig.getMaxImageWidth());
        byte[] data;
        // Quality steps through 90, 70, 50 and 30; after a failed try at 30, both sides halve and
        // quality goes back to 70. E.g. a 1000x800 bitmap still too big at 30 becomes 500x400,
        // which is then tried at 70.
        int quality = 90;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            if (data.length <= byteLimit) {
                break;
            }
            if (quality > 30) {
                quality -= 20;
            } else if (bitmap.getWidth() > 16 && bitmap.getHeight() > 16) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                quality = 70;
            } else {
                // Reached when quality is at most 30 and either side is 16 pixels or less, so no
                // further step is possible.
                throw new MmsException("Can't fit " + mUri + " in " + byteLimit + " bytes");
            }
        }
        PduPart part = new PduPart();
        part.setContentType("image/jpeg".getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation(mSrc.getBytes(StandardCharsets.UTF_8));
        part.setContentId(("<" + mSrc + ">").getBytes(StandardCharsets.UTF_8));
        part.setData(data);
        // The old uri is kept so its part can be deleted once the new one exists. Only stored MMS
        // parts are deleted, so a picture picked from a file or another provider is left alone.
        Uri old = mUri;
        mUri = PduPersister.getPduPersister(mContext).persistPart(part, messageId, null);
        if (old.toString().startsWith("content://mms/part/")) {
            mContext.getContentResolver().delete(old, null, null);
        }
        mContentType = "image/jpeg";
        mSize = data.length;
        notifyModelChanged(true);
    }

    /** The picture, sampled down by powers of two until its longer side is at most maxSide. */
    public Bitmap decode(int maxSide) throws MmsException {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(mUri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // Doubles until the longer side divided by sample is at most maxSide. E.g. 3000x2000
            // with maxSide 640: 3000/4 is 750, still above 640, and 3000/8 is 375, so sample is 8.
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = resolver.openInputStream(mUri);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                // decodeStream gives null for data it cannot decode.
                if (bitmap == null) {
                    throw new MmsException("Not a picture: " + mUri);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MmsException("Can't read " + mUri + ": " + e);
        }
    }
}
