/*
 * Turns image and video files into size-limited encoded files and returns their paths. Images are
 * decoded through BitmapHelper and videos through ThumbnailUtils. getThumbnail then re-encodes the
 * bitmap as JPEG at falling quality until it fits a byte limit, and writes it to a file obtained
 * from FtUtil. The compress2k and compress8k checks read only the image bounds and the rotation,
 * and call getThumbnail only when the image is over the limit. The compressImage chain picks a
 * format from the file extension, decodes at a reduced size, re-encodes, and hands the bytes to
 * writeFile. Failures are logged and reported as null or as the unchanged input path.
 */
package com.obvalin.ngcc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.enums.ContentType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class ThumbnailUtil {
    private static final String TAG = "ThumbnailUtil";
    /** 缩略图最大宽度. */
    public static final int THUMBNAIL_MAX_WIDTH = 352;
    /** 缩略图最大高度. */
    public static final int THUMBNAIL_MAX_HEIGHT = 288;
    /** 缩略图最大尺寸. */
    public static final int THUMBNAIL_MAX_SIZE = 10*1024;

    /**
     * Each 2K and 8K pair is a landscape width-by-height limit; the checks below swap the pair for
     * images rotated by 90 or 270 degrees.
     */
    public static final int  MAX_2K_WIDTH = 2560;
    public static final int  MAX_2K_HEIGHT = 1600;
    public static final int  MAX_8K_WIDTH = 7680;
    public static final int  MAX_8K_HEIGHT = 4320;
    /**
     * Byte limit for the encoded output when a large picture is shrunk: 10 MiB, against the 10 KiB
     * of THUMBNAIL_MAX_SIZE for thumbnails.
     */
    public static final int  PICTURE_MAX_SIZE = 10*1024*1024;
    /** 是否打印日志. */
    public static final boolean PRINT_LOG = true;

    /**
     * BitmapHelper scales the file at uri toward the given width and height; a null result is
     * treated by getThumbnail as having no thumbnail.
     */
    public static Bitmap getImageThumbnail(String uri, int width, int height) {
        return BitmapHelper.zoomBitmapFromFS(uri, width, height);
    }

    /**
     * Returns the original path when the image fits 2560x1600 after allowing for rotation.
     * Otherwise it returns the path from getThumbnail, which is null if writing fails.
     */
    public static String compress2kImageIfNeed(String path) {
        int degree = BitmapHelper.readPictureDegree(path);
        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, so no pixel
        // memory is allocated for a possibly huge image.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        // 如果角度不是垂直或水平的方向，就旋转长宽再计算
        if(degree/90%2==0) {
            if (op.outWidth > MAX_2K_WIDTH || op.outHeight > MAX_2K_HEIGHT) {

                // Shrinking reuses the thumbnail pipeline, so the output is JPEG whatever the
                // input format.
                String newPath = getThumbnail(path, true, MAX_2K_WIDTH, MAX_2K_HEIGHT, PICTURE_MAX_SIZE);
                Log.v(TAG, "compress image because of over 2k size, originalWidth:" + op.outWidth + ", originalHeight:" + op.outHeight + ", originalPath:" + path + ", newPath:" + newPath);
                return newPath;
            }
        } else {
            if (op.outWidth > MAX_2K_HEIGHT || op.outHeight > MAX_2K_WIDTH) {

                String newPath = getThumbnail(path, true, MAX_2K_WIDTH, MAX_2K_HEIGHT, PICTURE_MAX_SIZE);
                Log.v(TAG, "compress image because of over 2k size, originalWidth:" + op.outWidth + ", originalHeight:" + op.outHeight + ", originalPath:" + path + ", newPath:" + newPath);
                return newPath;
            }
        }
        return path;
    }

    /**
     * Same flow as compress2kImageIfNeed with 7680x4320 as the landscape limit. For example, a
     * 4320x7700 image rotated by 270 degrees exceeds the swapped 7680 limit and is compressed.
     */
    public static String compress8kImageIfNeed(String path) {
        int degree = BitmapHelper.readPictureDegree(path);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        // 如果角度不是垂直或水平的方向，就旋转长宽再计算
        if(degree/90%2==0) {
            if (op.outWidth > MAX_8K_WIDTH || op.outHeight > MAX_8K_HEIGHT) {

                String newPath = getThumbnail(path, true, MAX_8K_WIDTH, MAX_8K_HEIGHT, PICTURE_MAX_SIZE);
                Log.v(TAG, "compress image because of over 8k size, originalWidth:" + op.outWidth + ", originalHeight:" + op.outHeight + ", originalPath:" + path + ", newPath:" + newPath);
                return newPath;
            }
        } else {
            if (op.outWidth > MAX_8K_HEIGHT || op.outHeight > MAX_8K_WIDTH) {

                String newPath = getThumbnail(path, true, MAX_8K_WIDTH, MAX_8K_HEIGHT, PICTURE_MAX_SIZE);
                Log.v(TAG, "compress image because of over 8k size, originalWidth:" + op.outWidth + ", originalHeight:" + op.outHeight + ", originalPath:" + path + ", newPath:" + newPath);
                return newPath;
            }
        }
        return path;
    }

    /**
     * 获取视频缩略图，按最大尺寸调整.
     *
     * @param filePath 视频文件路径
     * @param width 缩略图最大宽
     * @param height 缩略图最大高
     * @param kind 缩略图类型
     * @return ThumbnailUtils.createVideoThumbnail(path,kind)
     */
    public static Bitmap getVideoThumbnail(String filePath, int width, int height, int kind) {
        Bitmap bitmap = null;
        // createVideoThumbnail returns null when no frame can be extracted, and that null is
        // passed straight back.
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (null == bitmap) {
            return null;
        }
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            // The larger ratio sets the scale, so both sides fit and the aspect ratio is kept.
            // Example: a 512x384 frame with limits 352x288 gives ratios 1.45 and 1.33, so the
            // scale is 1.45 and the result is 352x264.
            float scale = Math.max((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
            // OPTIONS_RECYCLE_INPUT frees the original frame, so only the returned bitmap is
            // usable afterwards.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.round(bitmap.getWidth() / scale), Math.round(bitmap.getHeight() / scale), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * 获取图片或者视频的缩略图.
     *
     * @param path 图片或者路径
     * @param isPic 是否是图片
     * @return 如果没有缩略图，返回null
     */
    public static String getThumbnail(String path, boolean isPic) {
        // Applies the thumbnail limits of 352x288 pixels and 10 KiB.
        return getThumbnail(path, isPic, THUMBNAIL_MAX_WIDTH, THUMBNAIL_MAX_HEIGHT, THUMBNAIL_MAX_SIZE);
    }

    /**
     * 获取图片或者视频的缩略图.
     *
     * @param path 图片或者路径
     * @param isPic 是否是图片
     * @return 如果没有缩略图，返回null
     */
    public static String getThumbnail(String path, boolean isPic, int width, int height, int size) {
        // Stays null unless the file is written, so an empty path, a null bitmap or any exception
        // below yields null.
        String thumbnailPath = null;
        if (TextUtils.isEmpty(path)) {
            NLog.e(TAG, "image or video path is null");
            return null;
        }

        if(PRINT_LOG) NLog.d(TAG, "1, path:" + path);
        Bitmap thumbnail = null;
        if(isPic){
            thumbnail = getImageThumbnail(path,width,height);
            if(PRINT_LOG) NLog.d(TAG, "2");
        } else {
            // MINI_KIND is the kind requested from createVideoThumbnail; the frame is then scaled
            // down to width and height.
            thumbnail = getVideoThumbnail(path, width, height, MediaStore.Images.Thumbnails.MINI_KIND);
            if(PRINT_LOG) NLog.d(TAG, "3");
        }

        if (null != thumbnail) {
            if(PRINT_LOG) NLog.d(TAG, "4");
            BufferedOutputStream foutStream = null;
            ByteArrayOutputStream baoStream = null;
            try {
                baoStream = new ByteArrayOutputStream();
                if(PRINT_LOG) NLog.d(TAG, "5");
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baoStream);
                if(PRINT_LOG) NLog.d(TAG, "6");
                //大于指定大小进行压缩
                for (int i = 100; baoStream.toByteArray().length > size && i > 0; i -= 25) {
                    baoStream.reset();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, i, baoStream);
                    if(PRINT_LOG) {NLog.d(TAG, "compress");}
                }
                // A random UUID name keeps successive thumbnails of the same source from sharing a
                // file name.
                File file = FtUtil.getOutputFile(UUID.randomUUID().toString() + ".jpg", ContentType.PICTURE);//设置file
                foutStream = new BufferedOutputStream(new FileOutputStream(file));
                foutStream.write(baoStream.toByteArray());
                thumbnailPath = file.getAbsolutePath();
            } catch (Exception e) {
                NLog.e(TAG, e);
            } finally {
                if (baoStream != null) {
                    try {
                        baoStream.close();
                    } catch (IOException e) {
                        NLog.e(TAG, e);
                    }
                }
                // Closing the buffered stream flushes its remaining bytes to the file.
                if (null != foutStream) {
                    try {
                        foutStream.close();
                    } catch (IOException e) {
                        NLog.e(TAG, e);
                    }
                }
            }
        } else {
            NLog.e(TAG, "thumbnail bitmap is null");
            return null;
        }
        return thumbnailPath;
    }

    /**
     * 获取压缩文件
     * @param filePath
     * @param maxWidth
     */
    public static String compressImage(String filePath, int maxWidth){

        // maxWidth is passed on as maxLen, which the bitmap overload treats as a byte limit on the
        // encoded data. Only the extensions JPG, PNG and WEBP, in any letter case, are compressed.
        // Any other extension, or none at all, returns filePath unchanged, and empty input returns
        // null.
        String path = null;
        if (!TextUtils.isEmpty(filePath)) {
            path = filePath;
            int index = filePath.lastIndexOf('.');
            if (index >= 0)
            {
                // Locale.ROOT makes the upper-casing independent of the device locale, so "jpg"
                // always becomes "JPG".
                String format = filePath.substring(index + 1).toUpperCase(Locale.ROOT);
                if (format.equals("JPG"))
                {
                    path = compressImage(filePath, Bitmap.CompressFormat.JPEG, maxWidth);
                } else if (format.equals("PNG"))
                {
                    path = compressImage(filePath, Bitmap.CompressFormat.PNG, maxWidth);
                } else if (format.equals("WEBP"))
                {
                    path = compressImage(filePath, Bitmap.CompressFormat.WEBP, maxWidth);
                }
            }
        }

        return path;
    }

    /**
     * 获取压缩文件
     * @param filePath
     * @param format
     * @param maxLen
     */
    public static String compressImage(String filePath, Bitmap.CompressFormat format, int maxLen){

        // Falls back to the input path when decoding yields null or throws. If decoding succeeds
        // but writing fails, the null from the bitmap overload is returned instead.
        String path = filePath;
        try {
            // Asks BitmapHelper for 720x720, so large images are reduced before they are encoded.
            Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFS(filePath, 720, 720);
            if (bitmap != null)
            {
                // Only the bare file name is kept; writeFile prefixes it with COPY_, so the
                // extension still matches the chosen format.
                String name = new File(filePath).getName();
                path = compressImage(bitmap, format, name, maxLen);
            }
        }
        catch (Exception ex)
        {
            NLog.e(TAG, ex);
        }
        return  path;
    }

    /**
     * 获取压缩文件
     *
     * @param bitmap
     * @param format
     * @param fileName
     * @param maxLen
     * @return
     */
    public static String compressImage(Bitmap bitmap, Bitmap.CompressFormat format, String fileName, int maxLen){
        String path = null;
        ByteArrayOutputStream baoStream = null;
        try {
            baoStream = new ByteArrayOutputStream();
            bitmap.compress(format, 100, baoStream);
            // 大于指定大小进行压缩
            for (int i = 100; baoStream.toByteArray().length > maxLen && i > 0; i -= 25) {
                baoStream.reset();
                bitmap.compress(format, i, baoStream);
            }
            path = writeFile(baoStream, fileName);
        } catch (Exception e)
        {
            NLog.e(TAG, e);
        } finally {
            if (baoStream != null) {
                try {
                    baoStream.close();
                } catch (IOException e) {
                    NLog.e(TAG, e);
                }
            }
        }
        return path;
    }

    /**
     * Writes the whole buffer to a file named COPY_ plus the given name, obtained from FtUtil, and
     * returns its absolute path. It returns null if creating or writing the file fails. The caller
     * still owns baoStream.
     */
    public static String writeFile(ByteArrayOutputStream baoStream, String originfilename){
        String path = null;
        BufferedOutputStream foutStream = null;
        try {
            File file = FtUtil.getOutputFile("COPY_" + originfilename, ContentType.PICTURE);//设置file
            foutStream = new BufferedOutputStream(new FileOutputStream(file));
            foutStream.write(baoStream.toByteArray());
            path = file.getAbsolutePath();
        } catch (Exception ex){
            NLog.e(TAG, ex);
        } finally {

            if (null != foutStream) {
                try {
                    foutStream.close();
                } catch (IOException e) {
                    NLog.e(TAG, e);
                }
            }
        }
        return path;
    }

}
