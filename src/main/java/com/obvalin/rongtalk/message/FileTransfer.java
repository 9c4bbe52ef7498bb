/*
 * Prepares media for sending and stores it on external storage: it makes unique file names,
 * compresses images, creates thumbnails, and reads and writes vCard text. A typical image send
 * goes through processImageForSend: decode the image, write a compressed copy, write a thumbnail,
 * then bundle the paths in SendingImageInfo. The directory helpers return an absolute path, or
 * null when storage is not mounted or a folder cannot be made, so callers must check for null. No
 * state is shared between calls; every method is static and builds its own files and streams.
 */
package com.obvalin.rongtalk.message;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obvalin.ngcc.utils.BitmapHelper;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.enums.ContentType;
import com.jalvezo.profileservice.model.PersonDetails;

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

public class FileTransfer {

    /**
     * Joins a type prefix, a random UUID and an extension, for example PICTURE with no format
     * gives "IMG_<uuid>.jpg". The format is appended as given, so a caller passing a format must
     * include the leading dot. Types not listed fall to default and return an empty string, not
     * null.
     */
    public static String getFileName(ContentType type, String format) {
        String path = "";
        switch (type) {
            case PICTURE:
                path = buildFileName("IMG_", TextUtils.isEmpty(format) ? ".jpg" : format);
                break;
            case AUDIO:
                path = buildFileName("AUDIO_", TextUtils.isEmpty(format) ? ".amr" : format);
                break;
            case VCARD:
                path = buildFileName("VCARD_", TextUtils.isEmpty(format) ? ".vcf" : format);
                break;
            case VIDEO:
                path = buildFileName("VIDEO_", TextUtils.isEmpty(format) ? ".mp4" : format);
                break;
            case LOCATION:
                path = buildFileName("LOCATION_", TextUtils.isEmpty(format) ? ".xml" : format);
                break;
            default:
                break;
        }
        return path;
    }

    public static String getFileName(ContentType type) {
        return getFileName(type, null);
    }

    /**
     * The random UUID makes a repeat name practically impossible, so files created at the same
     * moment do not overwrite each other.
     */
    private static String buildFileName(String head, String tail) {
        return head + UUID.randomUUID().toString() + tail;
    }

    /**
     * The image is decoded with a 1024 by 1024 sampling bound. A null result becomes an
     * IOException, so callers never receive a null bitmap.
     */
    private static Bitmap decodeBitmap(final String path) throws IOException {
        final Bitmap bmp = BitmapHelper.decodeSampledBitmapFromFS(path, 1024, 1024);
        if (bmp == null)
            throw new IOException("Cannot decode bitmap by file path:" + path);
        return bmp;
    }

    /**
     * The input must decode as a bitmap, or an IOException ends the call before any file is
     * written. The middle file's path is only worked out here and put in the result; this method
     * does not write it.
     */
    public static SendingImageInfo processImageForSend(String inputFilePath) throws IOException {
        final long timeStart = System.currentTimeMillis();
        NLog.i("FileTransfer", "processImageForSend at " + timeStart);
        File inputFileObj = new File(inputFilePath);
        // Output names are prefixed with the current time so repeated sends of one source file get
        // different names.
        String outputFileName = System.currentTimeMillis() + "_" + inputFileObj.getName();

        // A ".png" source is renamed to ".jpg", for example "cat.png" becomes "<millis>_cat.jpg".
        // The output format is later picked from the output path, so this renaming also changes
        // the saved format. The check is case-sensitive, so ".PNG" keeps its name.
        if (inputFileObj.getName().endsWith(".png")) {
            String pngName = inputFileObj.getName().substring(0,inputFileObj.getName().length() - 4) + ".jpg";
            outputFileName = System.currentTimeMillis() + "_" + pngName;
        }

        File outputFile = new File(FtUtil.getThumbnailOutputFilePath(), "SENT_" + outputFileName);
        File middleFile = FtUtil.getMiddleFile(outputFile.getPath());
        File thumbFile = FtUtil.getThumbFile(outputFile.getPath());
        NLog.d("FileTransfer", "got middle file path:" + middleFile.getPath());

        Bitmap bmp = null;
        bmp = decodeBitmap(inputFilePath);
        NLog.d("FileTransfer", "decoded file");
        // The file info and both sizes are read from the first decoded bitmap, before any save
        // step that might leave it recycled.
        String fileInfo = FtUtil.getFileInfo(bmp);
        BitmapHelper.ImageSize rawSize = new BitmapHelper.ImageSize(bmp.getWidth(), bmp.getHeight());
        BitmapHelper.ImageSize maxSize = BitmapHelper.calculateMessageImageSize(rawSize);
        NLog.d("FileTransfer", "rawSize: " + rawSize + ",targetSize is:" + maxSize);
        // GIF sources get no compressed copy. outputFile is still put in the result, though
        // nothing is written to it here.
        if (!inputFilePath.toLowerCase().endsWith(".gif")) {
            // save copy
            if (bmp.isRecycled()) {
                NLog.d("FileTransfer", "bmp is recycled");
                bmp = decodeBitmap(inputFilePath);
            }
            NLog.d("FileTransfer", "start save compressed copy bmp to file");
            // The compressed copy is saved at quality 70 in the format matching outputFile's
            // extension.
            BitmapHelper.saveToFile(bmp, BitmapHelper.getFormatByPath(outputFile.getPath()), 70,
                    outputFile.getPath(), false);
            NLog.d("FileTransfer", "saved compressed copy bmp to file");
        }

        // save thumbnail
        if (bmp.isRecycled()) {
            // If the bitmap was recycled by now, it is decoded again with a smaller 720 by 720
            // bound, since only a thumbnail is needed from it.
            bmp = BitmapHelper.decodeSampledBitmapFromFS(inputFilePath, 720, 720);
        }
        // The thumbnail is a quarter of the target message size in each dimension, for example a
        // target of 800 by 600 gives a 200 by 150 thumbnail.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, maxSize.width / 4,
                maxSize.height / 4);
        if (thumbnail == null) {
            throw new IOException("cannot create thumbnail size bmp for path:" + inputFilePath);
        }

        BitmapHelper.saveToFile(thumbnail, BitmapHelper.getFormatByPath(outputFile.getPath()), 70,
                thumbFile.getPath(), true);
        // Both bitmaps are recycled once their files are written, to free their pixel memory at
        // once.
        if (!thumbnail.isRecycled()) {
            thumbnail.recycle();
        }
        NLog.d("FileTransfer", "saved thumbnail bmp to file");
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        NLog.i("FileTransfer", "processImageForSend consume " + (System.currentTimeMillis() - timeStart));
        return new SendingImageInfo(inputFileObj, outputFile, middleFile, thumbFile, fileInfo);
    }

    /**
     * Holds the files from one image send: the untouched source, the compressed copy, the middle
     * file path and the thumbnail, plus the info string from the decoded bitmap.
     */
    public static class SendingImageInfo {
        private File largerFile;// larger file to send
        private File thumbnailFile;// thumbnail of the sent file
        private File middleFile;
        private File rawFile;// raw input file
        private String fileInfo;

        /**
         * The argument order differs from the field order, so the third and fourth arguments are
         * the middle file and the thumbnail.
         */
        public SendingImageInfo(File rawFile, File largerFile, File middleFile, File thumbnail, String fileInfo) {
            this.rawFile = rawFile;
            this.thumbnailFile = thumbnail;
            this.middleFile = middleFile;
            this.largerFile = largerFile;
            this.fileInfo = fileInfo;
        }

        public File getRawFile() {
            return rawFile;
        }

        public File getThumbnailFile() {
            return thumbnailFile;
        }

        public File getMiddleFile() {
            return middleFile;
        }

        public File getLargerFile() {
            return largerFile;
        }

        public String getFileInfo() {
            return fileInfo;
        }
    }

    /**
     * Returns null, after logging, when no media output directory is available. A caller that
     * passes the result straight to a stream constructor will then fail on the null.
     */
    public static File getOutputFile(String fileName) {
        String path = FtUtil.getMediaOutputFilePath();
        File destFile = null;
        if (!TextUtils.isEmpty(path)) {
            destFile = new File(path, fileName);
        } else {
            NLog.d("FileTransfer", "failed to get directory");
        }
        return destFile;
    }

    public static File getOutputFile(String fileName, ContentType type) {
        return FtUtil.getOutputFile(fileName, type);
    }

    /**
     * Only one level is made by mkdir, so this works only when the storage root already exists.
     * Null is returned when storage is not mounted or the folder cannot be created.
     */
    public static String getOutputFilePath() {
        String filePath = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            File destFile = new File(Environment.getExternalStorageDirectory(), "RongXin");
            if (!destFile.exists()) {
                if (!destFile.mkdir()) {
                    NLog.d("FileTransfer", "failed to create directory");
                    return filePath;
                }
            }
            filePath = destFile.getAbsolutePath();
        } else {
            NLog.e("FileTransfer", "External storage is not mounted READ/WRITE.");
        }
        return filePath;
    }

    /**
     * Builds on getOutputFilePath, adding an "emoticon" subfolder, and makes it on first use.
     * Exceptions are caught and logged, which leaves the result null.
     */
    public static String getEmoticonOutputFilePath() {
        String filePath = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            try {
                File destFile = new File(getOutputFilePath(), "emoticon");
                if (!destFile.exists()) {
                    if (!destFile.mkdir()) {
                        NLog.d("FileTransfer", "failed to create directory");
                        return filePath;
                    }
                }
                filePath = destFile.getAbsolutePath();
            } catch (Exception e) {
                NLog.e("FileTransfer", e);
            }
        } else {
            NLog.e("FileTransfer", "External storage is not mounted READ/WRITE.");
        }
        return filePath;
    }

    /**
     * Same pattern as the emoticon path, with a "saved" subfolder.
     */
    public static String getSavedOutputFilePath() {
        String filePath = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            try {
                File destFile = new File(getOutputFilePath(), "saved");
                if (!destFile.exists()) {
                    if (!destFile.mkdir()) {
                        NLog.d("FileTransfer", "failed to create directory");
                        return filePath;
                    }
                }
                filePath = destFile.getAbsolutePath();
            } catch (Exception e) {
                NLog.e("FileTransfer", e);
            }
        } else {
            NLog.e("FileTransfer", "External storage is not mounted READ/WRITE.");
        }
        return filePath;
    }

    /**
     * Finds DCIM/Camera under external storage and makes the missing folders as it goes. Any mkdir
     * failure or exception returns null.
     */
    public static String getSystemCameraPath() {
        String filePath = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            try {
                File dcimFile = new File(Environment.getExternalStorageDirectory(),
                        Environment.DIRECTORY_DCIM);
                File destFile = null;
                if (!dcimFile.exists()) {
                    if (dcimFile.mkdir()) {
                        destFile = new File(dcimFile.getAbsolutePath(),
                                "Camera");
                    } else {
                        NLog.d("FileTransfer", "failed to create directory");
                        return filePath;
                    }
                } else {
                    destFile = new File(dcimFile.getAbsolutePath(),
                            "Camera");
                    if (!destFile.exists()) {
                        if (!destFile.mkdir()) {
                            NLog.d("FileTransfer", "failed to create directory");
                            return filePath;
                        }
                    }
                }
                filePath = destFile.getAbsolutePath();
            } catch (Exception e) {
                NLog.e("FileTransfer", e);
            }
        } else {
            NLog.e("FileTransfer", "External storage is not mounted READ/WRITE.");
        }
        return filePath;
    }

    /**
     * The path must contain a dot. The text from the last dot on is mapped to an extension and
     * then to a MIME type, which is null when the extension is unknown.
     */
    public static String getMimeType(String path) {
        String format = path.substring(path.lastIndexOf("."));
        String extensionFormat = MimeTypeMap.getFileExtensionFromUrl(format);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFormat);
    }

    /**
     * @param filePath original file path.
     * @return compressed file path, if compress failed, return null.
     */
    public static String compressImage(String filePath) {
        // The extension is lowercased, so "photo.JPG" matches ".jpg". A path with no dot keeps an
        // empty format and is returned unchanged.
        String format = "";
        if (filePath.lastIndexOf(".") > -1) {
            format = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();
        }
        if (!TextUtils.isEmpty(format)) {
            if (format.equals(".jpg") || format.equals(".jpeg")) {
                filePath = compressAndSave(filePath, Bitmap.CompressFormat.JPEG);
            } else if (format.equals(".png")) {
                filePath = compressAndSave(filePath, Bitmap.CompressFormat.PNG);
            } else if (format.equals(".webp")) {
                filePath = compressAndSave(filePath, Bitmap.CompressFormat.WEBP);
            }
        }
        // Types other than jpg, jpeg, png and webp return the original path. For those three, the
        // result is whatever compressAndSave returns, which may be null.
        return filePath;
    }

    /**
     * Decodes with a 720 by 720 bound, compresses at quality 65 into memory, then writes the bytes
     * to "COPY_<millis>_<name>" in the media output folder. destPath is set only after the write
     * returns. A failed decode, a missing output folder or a write error all leave the result
     * null.
     */
    private static String compressAndSave(String path, Bitmap.CompressFormat format) {
        Bitmap bitmap = null;
        ByteArrayOutputStream bos = null;
        BufferedOutputStream bufOss = null;
        String destPath = null;
        try {
            bitmap = BitmapHelper.decodeSampledBitmapFromFS(path, 720, 720);
            if (bitmap != null) {
                bos = new ByteArrayOutputStream();
                bitmap.compress(format, 65, bos);
                File srcFile = new File(path);
                File destFile = getOutputFile("COPY_" + System.currentTimeMillis() + "_"
                        + srcFile.getName());
                // If getOutputFile returned null, this stream constructor throws. The catch below
                // handles that, and the method returns null.
                bufOss = new BufferedOutputStream(new FileOutputStream(destFile));
                bufOss.write(bos.toByteArray());
                destPath = destFile.getAbsolutePath();
            }
        } catch (Exception e) {
            NLog.e("FileTransfer", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", e);
                }
            }
            if (bufOss != null) {
                try {
                    bufOss.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", e);
                }
            }
        }
        return destPath;
    }

    /**
     * generate vcard based on a PersonDetails object.
     */
    public static File generateVCardFile(PersonDetails person) {
        File destFile = null;
        // An empty vCard string stops here with a null result, before any file is made.
        String vCardUTF8 = VCardUtil.generateVCard(person);
        if (TextUtils.isEmpty(vCardUTF8)) {
            NLog.i("FileTransfer", "generateVCard for details failed");
            return destFile;
        }
        return saveVCardToFile(vCardUTF8);
    }

    /**
     * generate vcard based on a contact key
     */
    public static File generateVCardFile(String lookupKey) {
        File destFile = null;
        // Same as the PersonDetails version, but the vCard is built from a contact lookup key.
        String vCardUTF8 = VCardUtil.generateVCard(lookupKey);
        if (TextUtils.isEmpty(vCardUTF8)) {
            NLog.i("FileTransfer", "generateVCard for lookupKey failed");
            return destFile;
        }
        return saveVCardToFile(vCardUTF8);
    }

    /**
     * Writes the text as UTF-8 bytes into a new "VCARD_<uuid>.vcf" file, with its location worked
     * out from the VCARD content type. Throwables of every kind are caught and logged instead of
     * being passed on.
     */
    private static File saveVCardToFile(String vCardContent) {
        NLog.i("FileTransfer", "generateVCard");
        if (TextUtils.isEmpty(vCardContent)) {
            NLog.i("FileTransfer", "vCard String is null");
            return null;
        }
        AssetFileDescriptor fileDescriptor = null;
        BufferedOutputStream bufOss = null;
        FileInputStream fileIs = null;
        File destFile = null;
        try {
            destFile = getOutputFile(getFileName(ContentType.VCARD), ContentType.VCARD);
            // The bytes are encoded as UTF-8 so that readVCardFile, which decodes as UTF-8, gets
            // the same text back.
            byte[] bytesUTF8 = vCardContent.getBytes("UTF-8");
            bufOss = new BufferedOutputStream(new FileOutputStream(destFile));
            bufOss.write(bytesUTF8);
            bufOss.flush();
        } catch (FileNotFoundException e) {
            NLog.e("FileTransfer", e);
        } catch (Exception e) {
            NLog.e("FileTransfer", e);
        } catch (Error e) {
            NLog.e("FileTransfer", e);
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", "IO Close Error", e);
                }
            }

            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", "IO Close Error", e);
                }
            }

            if (bufOss != null) {
                try {
                    bufOss.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", "IO Close Error", e);
                }
            }
        }
        return destFile;
    }

    /**
     * write vcard file
     * 
     * @param vCardContent vCard content
     * @return new file path.
     */
    public static String writeVCardFile(String vCardContent) {
        NLog.i("FileTransfer", "writeVCardFile");
        if (TextUtils.isEmpty(vCardContent)) {
            return null;
        }

        BufferedReader bufIs = null;
        BufferedWriter bufWriter = null;
        String destFilePath = null;
        try {
            String fileName = getFileName(ContentType.VCARD);
            // getFileName returns an empty string for unknown types. The VCARD case always builds
            // a name, so this check only guards that contract.
            if (TextUtils.isEmpty(fileName)) {
                throw new Exception("writeVCardFile file name is null");
            }
            File destFile = getOutputFile(fileName, ContentType.VCARD);
            bufIs = new BufferedReader(new StringReader(vCardContent));
            bufWriter = new BufferedWriter(new FileWriter(destFile));
            char[] charBuffer = new char[1024];
            int len = 0;
            while ((len = bufIs.read(charBuffer)) != -1) {
                bufWriter.write(charBuffer, 0, len);
            }
            // The path is recorded only after the whole copy loop finishes. Any exception before
            // this point leaves the result null.
            destFilePath = destFile.getAbsolutePath();
        } catch (Exception e) {
            NLog.e("FileTransfer", e);
        } finally {
            if (bufIs != null) {
                try {
                    bufIs.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", e);
                }
            }

            if (bufWriter != null) {
                try {
                    // Flushing in finally pushes out the characters still held in the writer's
                    // buffer before the file is closed.
                    bufWriter.flush();
                    bufWriter.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", e);
                }
            }
        }
        return destFilePath;
    }

    /**
     * read content from a vcard file.
     * 
     * @param filePath the file path of vcard.
     * @return the content of this file.
     */
    public static String readVCardFile(String filePath) {
        // Returns null for an empty path, a missing file, or a read error.
        String vCardContent = null;
        if (TextUtils.isEmpty(filePath)) {
            return vCardContent;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return vCardContent;
        }

        ByteArrayOutputStream byteBaos = new ByteArrayOutputStream();
        FileInputStream fileIs = null;
        try {
            fileIs = new FileInputStream(file);
            // Raw bytes are gathered in 512-byte chunks and decoded as UTF-8 only once at the end.
            // That way a multi-byte character split across two chunks still decodes correctly.
            byte[] tempbytes = new byte[512];
            int byteread = fileIs.read(tempbytes);
            while (byteread != -1) {
                byteBaos.write(tempbytes, 0, byteread);
                byteread = fileIs.read(tempbytes);
            }
            byteBaos.flush();
            vCardContent = byteBaos.toString("UTF-8");
        } catch (FileNotFoundException e) {
            NLog.e("FileTransfer", e);
        } catch (IOException e) {
            NLog.e("FileTransfer", e);
        } finally {
            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", "IO Close Error", e);
                }
            }

            if (byteBaos != null) {
                try {
                    byteBaos.close();
                } catch (IOException e) {
                    NLog.e("FileTransfer", "IO Close Error", e);
                }
            }
        }

        return vCardContent;
    }

    /**
     * @param path the file need delete
     * @return whether delete success
     */
    public static boolean deleteFile(String path) {
        NLog.i("FileTransfer", "delete file " + path);
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            result = file.delete();
        }

        return result;
    }

    /**
     * Callback for an asynchronous file read. On success it receives the file path and its
     * content. readFileFailed takes no arguments, so the failure reason is not passed on.
     */
    public interface IReadFile{
        void readFileSuccess(String path, String content);
        void readFileFailed();
    }
}
