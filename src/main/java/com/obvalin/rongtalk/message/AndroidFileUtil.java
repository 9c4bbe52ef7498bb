/*
 * Builds an ACTION_VIEW intent for a local file, taking its MIME type from a file-name extension
 * through Android's MimeTypeMap. openFile tries the given name first, then the file's own name,
 * and falls back to any type.
 */
package com.obvalin.rongtalk.message;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Intents that hand a received file to the app that shows its type.
 */
public class AndroidFileUtil {

    /**
     * A view intent for file; its type comes from the extension of fileName (or of the file when
     * fileName has none), any type when the extension is unknown.
     */
    public static Intent openFile(File file, String fileName) {
        String mimeType = mimeTypeOf(fileName);
        if (mimeType == null) {
            mimeType = mimeTypeOf(file.getName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start an activity from a Context that is not itself an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), mimeType == null ? "*/*" : mimeType);
        return intent;
    }

    private static String mimeTypeOf(String name) {
        if (TextUtils.isEmpty(name) || name.lastIndexOf('.') < 0) {
            return null;
        }
        // The lower-cased text after the last dot is used: "Report.PDF" gives "pdf", and
        // "archive.tar.gz" gives "gz".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
