/*
 * Works from header-only decodes. getBoundOpts reads a file's pixel size, and the decode and zoom
 * methods reuse those options to pick a power-of-two inSampleSize before the full decode.
 * calculateFitSizeWithMax works on the long and short sides, then maps the result back to width
 * and height. saveToFile writes a bitmap out, and readPictureDegree turns EXIF orientation into a
 * rotation.
 */
package com.obvalin.ngcc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, sizing and saving of picture files. Sizes follow the picture's orientation: a limit
 * given as long x short side applies as 800x600 to a landscape picture and 600x800 to an upright
 * one.
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    /** Long and short side limit of a picture shown in or sent with a message. */
    private static final int MESSAGE_IMAGE_LONG = 800;
    private static final int MESSAGE_IMAGE_SHORT = 600;

    /**
     * Width and height are public and mutable; toString gives, for example, "800x600".
     */
    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /** The file's pixel size in outWidth/outHeight, or null when it is no picture. */
    public static BitmapFactory.Options getBoundOpts(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // A failed bounds decode leaves the sizes not positive. Callers reuse the returned options
        // for the full decode.
        return (opts.outWidth > 0 && opts.outHeight > 0) ? opts : null;
    }

    public static ImageSize calculateMessageImageSize(int width, int height) {
        return calculateMessageImageSize(new ImageSize(width, height));
    }

    /** Fits the size into 800x600 keeping its aspect ratio; a smaller picture keeps its size. */
    public static ImageSize calculateMessageImageSize(ImageSize size) {
        return calculateFitSizeWithMax(size, MESSAGE_IMAGE_LONG, MESSAGE_IMAGE_SHORT, 0);
    }

    /**
     * Fits the size into maxLong x maxShort keeping its aspect ratio, without enlarging, then
     * enlarges it until its short side reaches min as far as maxLong allows. The short side is
     * never below min.
     */
    public static ImageSize calculateFitSizeWithMax(ImageSize size, int maxLong, int maxShort, int min) {
        int longSide = Math.max(size.width, size.height);
        int shortSide = Math.min(size.width, size.height);
        // Example: 4000x3000 with limits 800 and 600 gives scale min(1, 0.2, 0.2) = 0.2, which
        // yields 800x600. A 1000-wide, 3000-high picture gives min(1, 0.267, 0.6), so the sides
        // are 800 and 267, returned as 267x800.
        float scale = Math.min(1f, Math.min((float) maxLong / longSide, (float) maxShort / shortSide));
        if (shortSide * scale < min) {
            // Example: 2000x100 with limits 800 and 600 and min 200. Scale 0.4 makes the short
            // side 40, and the retry min(2, 0.4) stays at 0.4. s is then forced up to 200, giving
            // 800x200, so the aspect ratio is not kept.
            scale = Math.min((float) min / shortSide, (float) maxLong / longSide);
        }
        int l = Math.round(longSide * scale);
        int s = Math.max(min, Math.round(shortSide * scale));
        // A square picture takes the landscape branch.
        return size.width >= size.height ? new ImageSize(l, s) : new ImageSize(s, l);
    }

    /**
     * Decodes the file subsampled by the smallest power of two that brings it within
     * reqWidth x reqHeight; null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFS(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = getBoundOpts(path);
        if (opts == null) {
            return null;
        }
        int sample = 1;
        // Example: 4000x3000 into 1000x1000. Sample 2 leaves 2000x1500 and sample 4 gives
        // 1000x750, so 4 is used; the result can be well below the request.
        while (opts.outWidth / sample > reqWidth || opts.outHeight / sample > reqHeight) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Whether the picture is larger than width x height and so needs zooming out to be shown. */
    public static boolean isZoomImage(String path, int width, int height) {
        BitmapFactory.Options opts = getBoundOpts(path);
        return opts != null && (opts.outWidth > width || opts.outHeight > height);
    }

    /**
     * Decodes the picture scaled down to fit width x height with its aspect ratio kept; a picture
     * that fits already comes at its own size. Null when it cannot be decoded.
     */
    public static Bitmap zoomBitmapFromFS(String path, int width, int height) {
        BitmapFactory.Options opts = getBoundOpts(path);
        if (opts == null) {
            return null;
        }
        // Example: 4000x3000 into 1000x1000 gives scale 0.25 and a target of 1000x750. Samples 2
        // and 4 still reach the target but 8 would not, so sample 4 decodes 1000x750 and no
        // scaling follows.
        float scale = Math.min(1f, Math.min((float) width / opts.outWidth, (float) height / opts.outHeight));
        int targetWidth = Math.max(1, Math.round(opts.outWidth * scale));
        int targetHeight = Math.max(1, Math.round(opts.outHeight * scale));
        // Subsample only while the decoded picture stays at least the target size.
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= targetWidth && opts.outHeight / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        // The decoder's output size can differ from outWidth divided by the sample, so it is
        // compared with the target and scaled when it does not match.
        if (decoded == null || (decoded.getWidth() == targetWidth && decoded.getHeight() == targetHeight)) {
            return decoded;
        }
        Bitmap zoomed = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
        // createScaledBitmap may return its input, so the source is recycled only when a distinct
        // bitmap came back.
        if (zoomed != decoded) {
            decoded.recycle();
        }
        return zoomed;
    }

    public static Bitmap getBitmapFromFS(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** PNG for a .png path, JPEG for any other. */
    public static Bitmap.CompressFormat getFormatByPath(String path) {
        // The extension check ignores case; a null path gives JPEG.
        return path != null && path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
    }

    /** Writes the bitmap to path, creating its folder; with recycle the bitmap is freed after. */
    public static void saveToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path,
            boolean recycle) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // FileOutputStream exception.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("cannot compress bitmap to " + path);
            }
        } finally {
            out.close();
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /** Clockwise rotation in degrees that the file's EXIF orientation asks for; 0 without one. */
    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Flipped and transposed orientations also give 0.
            default:
                return 0;
            }
        } catch (IOException e) {
            // A file whose EXIF cannot be read is logged and treated as unrotated.
            NLog.e(TAG, e);
            return 0;
        }
    }
}
