/*
 * Builds the paths, names and contents of media files for messages, all kept under one app folder
 * on external storage. The path getters chain together: getOutputFilePath gives the root folder,
 * getMediaOutputFilePath gives a Media folder inside it, and the thumbnail, portrait and per-type
 * folders sit beneath that. Each folder is created when its path is asked for. File names join a
 * type prefix, a random UUID and a suffix, and image sizes are passed around as a "width_height"
 * string. readFile runs readDataFromFile on a new thread, which recompresses a picture into a copy
 * and makes thumbnails before reporting through IReadFile; the vCard helpers export a contact,
 * write a card string to a file and read one back as UTF-8.
 */
package com.obvalin.ngcc.utils;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.mms.MmsApp;
import com.obvalin.sdk.enums.ContentType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

public class FtUtil {
    private static final String TAG = "FtUtil";

    /**
     * Name of the root folder created directly under the external storage directory; the media and
     * emoticon folders nest inside it.
     */
    private static final String STORAGE_DIR = "RongXin";
    private static final String EMOTICON_STORAGE_DIR = "emoticon";

    /**
     * Prefix and suffix pairs used by getFileName(ContentType, String). Each suffix includes its
     * leading dot, so a caller's own suffix needs one too: "png" would give "IMG_<uuid>png".
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String AMR_FILE_PREFIX = "AUDIO_";
    private static final String AMR_FILE_SUFFIX = ".amr";
    private static final String LOCATION_FILE_PREFIX = "LOCATION_";
    private static final String LOCATION_FILE_SUFFIX = ".xml";
    private static final String VIDEO_FILE_PREFIX = "VIDEO_";
    private static final String VIDEO_FILE_SUFFIX = ".mp4";
    private static final String VCF_FILE_PREFIX = "VCARD_";
    private static final String VCF_FILE_SUFFIX = ".vcf";

    /**
     * Gives the path of a copy named "MIDDLE_" plus the original's name, inside the thumbnail
     * folder. Only the folders and the .nomedia marker are created, not the file itself;
     * "/a/b/pic.jpg" maps to ".../Thumbnail/MIDDLE_pic.jpg".
     */
    public static File getMiddleFile(String orgFilePath) {
        File orgFile = new File(orgFilePath);
        String name = orgFile.getName();
        File middleFile = new File(getThumbnailOutputFilePath(), "MIDDLE_" + name);
        return middleFile;
    }

    /**
     * Same as getMiddleFile but with the "THUMB_" prefix, so both derived files for one original
     * sit side by side in the thumbnail folder.
     */
    public static File getThumbFile(String orgFilePath) {
        File orgFile = new File(orgFilePath);
        String name = orgFile.getName();
        File thumbFile = new File(getThumbnailOutputFilePath(), "THUMB_" + name);
        return thumbFile;
    }

    /**
     * Encodes a size as "width_height", which fromFileInfo parses back; 640 by 480 gives
     * "640_480".
     */
    public static String getFileInfo(int width, int height) {
        return String.format("%s_%s", width, height);
    }

    public static String getFileInfo(Bitmap bitmap) {
        return getFileInfo(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. If the file
     * is missing or can't be decoded, the out sizes stay non-positive and null is returned.
     */
    public static String getFileInfo(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            return getFileInfo(opts.outWidth, opts.outHeight);
        }
        return null;
    }

    /**
     * Returns null for a null or empty string, or when splitting on "_" does not give exactly two
     * parts, as with "640" or "1_2_3". Non-numeric parts such as "a_b" make Integer.parseInt throw
     * NumberFormatException.
     */
    public static BitmapHelper.ImageSize fromFileInfo(String fileInfo) {
        BitmapHelper.ImageSize ret = null;
        if (!TextUtils.isEmpty(fileInfo)) {
            String[] sizes = fileInfo.split("_");
            if (sizes.length == 2) {
                ret = new BitmapHelper.ImageSize(Integer.parseInt(sizes[0]),
                        Integer.parseInt(sizes[1]));
            }
        }
        return ret;
    }

    /**
     * A null or empty suffix is replaced by the type's default, so PICTURE with null gives
     * "IMG_<uuid>.jpg". Any other type gets a bare UUID with no prefix or extension, and the
     * caller's suffix is ignored.
     */
    public static String getFileName(ContentType type, String suffixName) {
        String name = "";
        switch (type) {
            case PICTURE:
                suffixName = TextUtils.isEmpty(suffixName) ? JPEG_FILE_SUFFIX : suffixName;
                name = getFileName(JPEG_FILE_PREFIX, suffixName);
                break;
            case AUDIO:
                suffixName = TextUtils.isEmpty(suffixName) ? AMR_FILE_SUFFIX : suffixName;
                name = getFileName(AMR_FILE_PREFIX, suffixName);
                break;
            case LOCATION:
                suffixName = TextUtils.isEmpty(suffixName) ? LOCATION_FILE_SUFFIX : suffixName;
                name = getFileName(LOCATION_FILE_PREFIX, suffixName);
                break;
            case VCARD:
                suffixName = TextUtils.isEmpty(suffixName) ? VCF_FILE_SUFFIX : suffixName;
                name = getFileName(VCF_FILE_PREFIX, suffixName);
                break;
            case VIDEO:
                suffixName = TextUtils.isEmpty(suffixName) ? VIDEO_FILE_SUFFIX : suffixName;
                name = getFileName(VIDEO_FILE_PREFIX, suffixName);
                break;
            default:
                name = getFileName("", "");
                break;
        }
        return name;
    }

    /**
     * A fresh random UUID per call keeps names from colliding, so a new output file does not
     * overwrite an earlier one.
     */
    private static String getFileName(String prefix, String suffix) {
        String s = UUID.randomUUID().toString();
        return prefix + s + suffix;
    }

    public static String getFileName(ContentType type) {
        return getFileName(type, null);
    }

    /**
     * Puts the name directly in the Media folder, without the per-type subfolder that the
     * two-argument overload adds.
     */
    public static File getOutputFile(String fileName) {
        String path = getMediaOutputFilePath();
        if (TextUtils.isEmpty(path)) {
            NLog.d(TAG, "failed to get directory");
            return null;
        }

        File outputFile = new File(path, fileName);
        return outputFile;
    }

    /**
     * Picks a subfolder by type: pictures, audio and video each have their own, and every other
     * type, vCards included, goes to a shared files folder. mkdirs makes the whole chain, root
     * included, if any part is missing.
     */
    public static File getOutputFile(String fileName, ContentType type) {
        NLog.d(TAG, "get Media child directorys");
        File mediaDirs = null;

        if (type.equals(ContentType.PICTURE)) {
            mediaDirs = new File(getMediaOutputFilePath(), "RongXin Images");
        } else if (type.equals(ContentType.AUDIO)) {
            mediaDirs = new File(getMediaOutputFilePath(), "RongXin Audio");
        } else if (type.equals(ContentType.VIDEO)) {
            mediaDirs = new File(getMediaOutputFilePath(), "RongXin Video");
        } else {
            mediaDirs = new File(getMediaOutputFilePath(), "RongXin Files");
        }

        mediaDirs.mkdirs();
        String path = mediaDirs.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            NLog.d(TAG, "failed to get directory");
            return null;
        }

        File outputFile = new File(path, fileName);

        // Pictures and videos are announced to the media scanner so they show up in galleries. The
        // broadcast is sent when the path is handed out, before the caller writes any bytes to it.
        if (type.equals(ContentType.PICTURE) || type.equals(ContentType.VIDEO)) {
            Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            refreshIntent.setData(Uri.fromFile(outputFile));
            MmsApp.getAppContext().sendBroadcast(refreshIntent);

            NLog.d(TAG, "send broadcast:ACTION_MEDIA_SCANNER_SCAN_FILE, "
                    + outputFile.getAbsolutePath());
        }
        return outputFile;
    }

    /**
     * Returns null when external storage is not mounted for writing, or when the folder is missing
     * and can't be made. A single-level mkdir is enough because the parent is the storage root
     * itself.
     */
    public static String getOutputFilePath() {
        String retDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(Environment.getExternalStorageDirectory(), STORAGE_DIR);
            if (!dir.exists() && !dir.mkdir()) {
                NLog.d(TAG, "failed to create directory");
            } else {
                retDir = dir.getAbsolutePath();
            }
        } else {
            NLog.e(TAG, "External storage is not mounted READ/WRITE.");
        }

        return retDir;
    }

    /**
     * Nests "Media" under the root path and creates it with mkdirs, then returns the absolute path
     * without checking whether creation succeeded.
     */
    public static String getMediaOutputFilePath() {
        File dir = new File(getOutputFilePath(), "Media");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The empty ".nomedia" file tells media scanners to skip this folder, so thumbnails do not
     * show up as gallery images. createNewFile just returns false if the file already exists, so
     * calling this again is harmless.
     */
    public static String getThumbnailOutputFilePath() {
        File dir = new File(getMediaOutputFilePath(), "Thumbnail");
        dir.mkdirs();
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            NLog.e(TAG, "cann't create .nomedia in Media dir");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Same layout as the thumbnail folder: a hidden-from-gallery "Portrait" folder under Media.
     */
    public static String getPortraitOutputFilePath() {
        File dir = new File(getMediaOutputFilePath(), "Portrait");
        dir.mkdirs();
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            NLog.e(TAG, "cann't create .nomedia in Media dir");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Like getOutputFilePath, but one level deeper. Any exception while building the folder is
     * logged and gives null, as does unmounted storage.
     */
    public static String getEmoticonOutputFilePath() {
        String retDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File dir = new File(getOutputFilePath(), EMOTICON_STORAGE_DIR);
                if (!dir.exists() && !dir.mkdir()) {
                    NLog.d(TAG, "failed to create directory");
                } else {
                    retDir = dir.getAbsolutePath();
                }
            } catch (Exception ex) {
                NLog.e(TAG, ex);
            }
        } else {
            NLog.e(TAG, "External storage is not mounted READ/WRITE.");
        }

        return retDir;
    }

    /**
     * Result callback for readDataFromFile. When called through readFile, both methods run on the
     * worker thread, not the main thread.
     */
    public interface IReadFile {
        public void readFileSuccess(String path, String thumbPath);

        public void readFileFailed();
    }

    /**
     * 读取文件信息
     * 
     * @param path
     * @param type
     * @param callback
     */
    public static void readDataFromFile(String path, ContentType type, boolean compress,
            int compressThreshold, IReadFile callback) {
        NLog.i(TAG, "readDataFromFile");
        String thumbPath = null;
        // The compress and compressThreshold arguments are not read here; each type decides on its
        // own what path and thumbnail to report.
        switch (type) {
            case PICTURE:
                // compressImage gives null if a .jpg, .png or .webp can't be recompressed, and
                // that null routes to readFileFailed below. For other suffixes it hands back the
                // original path.
                String copyPath = compressImage(path);

                thumbPath = ThumbnailUtil.getThumbnail(path, true);
                if (!TextUtils.isEmpty(copyPath) && !TextUtils.isEmpty(thumbPath)) {
                    NLog.i(TAG, "image thumbnail file: " + thumbPath);
                    // On success the caller receives the recompressed copy, not the original path,
                    // together with the thumbnail path.
                    path = copyPath;
                } else {
                    NLog.e(TAG, "compress image failed or get imageview thumbnail is null");
                    callback.readFileFailed();
                    return;
                }
                break;
            case AUDIO:
                break;

            case LOCATION:
                break;

            case VCARD:
                break;
            case VIDEO:
                // Unlike pictures, a video is never marked failed; its original path is reported
                // even when the thumbnail comes back null.
                thumbPath = ThumbnailUtil.getThumbnail(path, false);

                break;

            default:
                // Unsupported types still reach readFileSuccess, but with a null path and a null
                // thumbnail.
                path = null;
                break;
        }

        callback.readFileSuccess(path, thumbPath);
    }

    /**
     * Starts a new thread for each call, so the callback arrives off the main thread, and callers
     * must post back before touching views.
     */
    public static void readFile(final String path, final ContentType contentType,
            final boolean bCopy, final int level, final IReadFile iReadFile) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                readDataFromFile(path, contentType, bCopy, level, iReadFile);
            }
        }.start();
    }

    /**
     * Keeps the text from the last dot onward, reduces it to an extension and looks it up, so
     * "a.png" becomes ".png", then "png", then "image/png". A name with no dot makes substring(-1)
     * throw StringIndexOutOfBoundsException.
     */
    public static String getMimeType(String fileName) {
        String suffix = fileName.substring(fileName.lastIndexOf("."));
        suffix = MimeTypeMap.getFileExtensionFromUrl(suffix);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    private static String compressImage(String imgPath) {
        String ret = imgPath;
        // Only .jpg, .png and .webp, in any letter case, are recompressed; any other suffix, such
        // as .jpeg or .gif, or none, returns the original path unchanged.
        int dot = imgPath.lastIndexOf(".");
        String suffixName = dot < 0 ? "" : imgPath.substring(dot).toLowerCase();
        if (!TextUtils.isEmpty(suffixName)) {
            if (suffixName.equals(".jpg")) {
                ret = compressImageToFile(imgPath, Bitmap.CompressFormat.JPEG);
            } else if (suffixName.equals(".png")) {
                ret = compressImageToFile(imgPath, Bitmap.CompressFormat.PNG);
            } else if (suffixName.equals(".webp")) {
                ret = compressImageToFile(imgPath, Bitmap.CompressFormat.WEBP);
            }
        }
        return ret;
    }

    /**
     * Writes a recompressed copy of the image and returns its path, or null if decoding or writing
     * fails.
     */
    private static String compressImageToFile(String filePath, Bitmap.CompressFormat format) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bos = null;
        String resPath = null;
        try {
            // Decoding with a 720 by 720 target keeps the bitmap small before any compression is
            // tried. A null bitmap means the file could not be decoded.
            bitmap = BitmapHelper.decodeSampledBitmapFromFS(filePath, 720, 720);
            if (bitmap == null) {
                return resPath;
            }

            // 压缩图片
            baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(format, quality, baos);
            // Shrinks output toward 100000 bytes by lowering quality. The steps run 100 first,
            // then 100 again, 75, 50 and 25; after the pass at 25 quality reaches 0 and the loop
            // stops even if the data is still larger. PNG ignores quality, so a large PNG passes
            // through every step unchanged.
            while (baos.toByteArray().length > 100000 && quality > 0) {
                baos.reset();
                bitmap.compress(format, quality, baos);
                quality -= 25;
            }

            // The copy is named "COPY_" plus the original name, so sending the same file again
            // overwrites the earlier copy in the pictures folder. Asking for this path also
            // triggers the media scanner broadcast.
            File newFile = getOutputFile("COPY_" + new File(filePath).getName(), ContentType.PICTURE);
            bos = new BufferedOutputStream(new FileOutputStream(newFile));

            bos.write(baos.toByteArray());
            resPath = newFile.getAbsolutePath();
        } catch (Exception e) {
            NLog.e(TAG, e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                NLog.e(TAG, e);
            }

            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                NLog.e(TAG, e);
            }
        }

        return resPath;
    }

    /**
     * Exports one contact as a vCard into a newly named file and returns it. It returns null for
     * an empty key or when opening, reading or writing fails.
     */
    public static File generateVcardFile(String lookupKey) {
        File vcardFile = null;

        if (!TextUtils.isEmpty(lookupKey)) {
            NLog.i(TAG, "saveVcardFromLookupKey");
            Uri uri = null;
            FileInputStream fin = null;
            BufferedOutputStream bos = null;
            AssetFileDescriptor fd = null;
            try {
                // The lookup key is appended to the contacts vCard URI, so the contacts provider
                // produces the card text for that contact.
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                fd = MmsApp.getApplication().getContentResolver().openAssetFileDescriptor(uri, "r");
                fin = fd.createInputStream();
                // The card is copied until the stream ends, as its declared length may be unknown.
                byte[] b = new byte[8192];
                File outputFile = getOutputFile(getFileName(ContentType.VCARD), ContentType.VCARD);
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));

                int n;
                while ((n = fin.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                bos.flush();
                // only report the file once it has been written completely
                vcardFile = outputFile;
            } catch (FileNotFoundException e1) {
                NLog.e(TAG, e1);
            } catch (Exception e) {
                NLog.e(TAG, e);
            } catch (Error e) {
                NLog.e(TAG, e);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        NLog.e(TAG, "IO Close Error", e);
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        NLog.e(TAG, "IO Close Error", e);
                    }
                }
            }
        }
        return vcardFile;
    }

    /**
     * Writes the card text to a new uniquely named file in the files folder and returns its path.
     * It returns null for empty input or on any failure.
     */
    public static String writeVcardfile(String vcardfilestr) {
        NLog.i(TAG, "writeVcardfile");
        File vcardFile = null;
        String vcardPath = null;
        String filename;
        if (!TextUtils.isEmpty(vcardfilestr)) {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                filename = getFileName(ContentType.VCARD);
                if (TextUtils.isEmpty(filename)) {
                    throw new Exception("writeVcardfile file name is null");
                }
                vcardFile = getOutputFile(filename, ContentType.VCARD);
                reader = new BufferedReader(new StringReader(vcardfilestr));
                // FileWriter encodes with the platform default charset, which is UTF-8 on Android
                // and matches the UTF-8 decoding in readVcardfile.
                writer = new BufferedWriter(new FileWriter(vcardFile));
                char[] buf = new char[1024];
                int rc;
                while ((rc = reader.read(buf)) != -1) {
                    writer.write(buf, 0, rc);
                }
                // The path is set only after every character has been copied, so a failed write
                // leaves the result null.
                vcardPath = vcardFile.getAbsolutePath();
            } catch (Exception e) {
                NLog.e(TAG, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        NLog.e(TAG, e);
                    }
                }
                if (writer != null) {
                    try {
                        // Flushing before close pushes the buffered tail to the file; the last
                        // chunk sits in the buffer until then.
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        NLog.e(TAG, e);
                    }
                }
            }
        }

        return vcardPath;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. It returns null for an empty path,
     * a missing file or a read error, and an empty string for an empty file.
     */
    public static String readVcardfile(String vcardfilepath) {
        String vcardfile = null;
        if (!TextUtils.isEmpty(vcardfilepath)) {
            File file = new File(vcardfilepath);
            if (file.exists()) {
                FileInputStream fin = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    fin = new FileInputStream(file);
                    byte[] tmp = new byte[512];
                    // Copies 512-byte chunks until read returns -1. Only the first len bytes of
                    // each chunk are valid, so the last, partial chunk is written without stale
                    // bytes.
                    int len = fin.read(tmp);
                    while (len != -1) {
                        bos.write(tmp, 0, len);
                        len = fin.read(tmp);
                    }
                    bos.flush();
                    vcardfile = bos.toString("UTF-8");
                } catch (FileNotFoundException e1) {
                    NLog.e(TAG, e1);
                } catch (IOException e) {
                    NLog.e(TAG, e);
                } finally {
                    if (fin != null)
                        try {
                            fin.close();
                        } catch (IOException e) {
                            NLog.e(TAG, "IO Close Error", e);
                        }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            NLog.e(TAG, "IO Close Error", e);
                        }
                    }
                }
            }
        }

        return vcardfile;
    }

    /**
     * 删除文件
     * 
     * @param path 文件的绝对路径
     */
    public static boolean deleteFile(String path) {
        NLog.i(TAG, "deleteFile" + path);
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }
}
