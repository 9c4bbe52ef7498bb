/*
 * Static helpers around the system DownloadManager, each getting the service from the given
 * context. downloadFile enqueues the request and stores the returned id. The query methods and
 * openFile take such an id to read the download's status and, once it has succeeded, to open the
 * package installer on the file.
 */
package com.obvalin.rongtalk.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.mms.transaction.UpgrageService;

/**
 * The app's upgrade download through the system DownloadManager. Its id is kept as
 * "inner_download_id" in the "ngcc" preferences, where UpgrageService and LaunchActivityImpl
 * look for it.
 */
public class DownloadManagerUtil {

    public static int getVersionCode(Context context) {
        return UpgrageService.getVersionCode(context);
    }

    /** Starts the download, over mobile data too only when allowed. */
    public static long downloadFile(String url, boolean allowMobile, Activity activity) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Wi-Fi only unless allowMobile is set, in which case the two flags are OR'ed together to
        // allow both networks.
        request.setAllowedNetworkTypes(allowMobile
                ? DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE
                : DownloadManager.Request.NETWORK_WIFI);
        request.setMimeType("application/vnd.android.package-archive");
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = manager(activity).enqueue(request);
        // apply() writes to storage asynchronously, and the id is also returned so the caller need
        // not read it back.
        activity.getSharedPreferences("ngcc", Context.MODE_PRIVATE).edit().putLong("inner_download_id", id).apply();
        return id;
    }

    /** True when the download is complete. */
    public static boolean queryTaskByIdandUpdateView(long id, Context context) {
        // Any other status, including -1 for an unknown id, counts as not complete.
        return queryStatusByIdandUpdateView(id, context) == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** The download's DownloadManager status, or -1 for an unknown download. */
    public static int queryStatusByIdandUpdateView(long id, Context context) {
        // The query is filtered by id, so at most one row comes back, and no row means the manager
        // does not know the id.
        Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return -1;
        }
        try {
            // getColumnIndexOrThrow throws if the status column is missing. The finally block
            // closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Hands the downloaded package to the installer. */
    public static void openFile(long id, Context context) {
        // Null when the download is unfinished or the id is unknown, and then nothing is launched.
        Uri uri = manager(context).getUriForDownloadedFile(id);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer, and the read grant
        // lets the installer open the uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
