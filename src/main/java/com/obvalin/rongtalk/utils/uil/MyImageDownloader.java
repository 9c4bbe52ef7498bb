/*
 * Feeds the image loader's download step for the avatar scheme. getStreamFromOtherSource reads the
 * type from the authority and tries each path id in turn until one yields a stream. A number is
 * looked up in the user table, then portrait files, the profile store and the phone book. A group
 * avatar is drawn from its members' avatars into one PNG in the cache folder and recorded in KVDb
 * for reuse.
 */
package com.obvalin.rongtalk.utils.uil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.utils.ProfileDBHelper;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.avatar.GroupAvatarInfo;
import com.obvalin.rongtalk.data.KVDb;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.PortraitContentProvider;
import com.quavora.ucp.PortraitDao;
import com.quavora.ucp.UserInfoContentProvider;
import com.quavora.ucp.UserInfoDao;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.PADetail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads the app's avatar uris, avatar://type/id[/id...]:
 * tel (numbers: the V3 portrait, else the profile photo, else the phone book photo), big (a
 * number's large V3 portrait), ca (a contact's lookup key), group and br (a group or broadcast
 * list: up to four member avatars in one picture, kept for a week as GroupAvatarInfo), pa (a
 * public account's logo) and pl (a picture file). Other uris are loaded as usual. When nothing is
 * found the load fails, and the caller shows its default.
 */
public class MyImageDownloader extends BaseImageDownloader {

    private static final String TAG = "MyImageDownloader";
    public static final String SCHEME = "avatar";
    /**
     * Side in pixels of the square group picture; each cell is 160 or 80 wide, depending on the
     * member count.
     */
    private static final int GROUP_AVATAR_SIZE = 160;

    public MyImageDownloader(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * Numbers of "tel" and "big" are keyed in their national form, the form MyImageMemCache
     * clears.
     */
    public static String createUri(String type, String... ids) {
        StringBuilder uri = new StringBuilder(SCHEME).append("://").append(type);
        for (String id : ids) {
            if ("tel".equals(type) || "big".equals(type)) {
                id = NgccTextUtils.getNationalNumber(id);
            }
            uri.append('/').append(Uri.encode(id));
        }
        return uri.toString();
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        Uri uri = Uri.parse(imageUri);
        // The loader sends here only uris whose scheme it doesn't handle itself; unknown schemes
        // other than avatar keep the base behaviour.
        if (!SCHEME.equals(uri.getScheme())) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        String type = uri.getAuthority();
        List<String> ids = uri.getPathSegments();
        InputStream stream = null;
        for (int i = 0; stream == null && i < ids.size(); i++) {
            String id = ids.get(i);
            if ("tel".equals(type) || "big".equals(type)) {
                stream = getNumberStream(id, "big".equals(type));
            } else if ("ca".equals(type)) {
                stream = getContactPhotoStream(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id));
            } else if ("group".equals(type) || "br".equals(type)) {
                stream = getGroupStream(id);
            } else if ("pa".equals(type)) {
                PADetail detail = PADetail.getPublicDetail(context, id);
                if (detail != null && !TextUtils.isEmpty(detail.getLogo())) {
                    // The logo url goes through the base getStream, which picks a handler by the
                    // logo's own scheme.
                    stream = getStream(detail.getLogo(), extra);
                }
            } else if ("pl".equals(type)) {
                // A missing file throws here, which ends the load without trying later ids.
                stream = new FileInputStream(id);
            }
        }
        if (stream == null) {
            throw new FileNotFoundException("no avatar for " + imageUri);
        }
        return stream;
    }

    private InputStream getNumberStream(String number, boolean big) throws IOException {
        // The V3 user row is matched by the number's international form, while callers pass the
        // national one.
        String userId = queryFirst(UserInfoContentProvider.CONTENT_URI,
                UserInfoDao.Properties.UserId.columnName, UserInfoDao.Properties.Username.columnName,
                NgccTextUtils.getInternationalNumber(number));
        if (userId != null) {
            // The small portrait is used only if its file exists; otherwise, or for big, the big
            // path is tried, and that file must exist too.
            String small = big ? null : queryFirst(PortraitContentProvider.CONTENT_URI,
                    PortraitDao.Properties.SmallFilePath.columnName, PortraitDao.Properties.UserId.columnName, userId);
            String path = small != null && new File(small).exists() ? small : queryFirst(PortraitContentProvider.CONTENT_URI,
                    PortraitDao.Properties.BigFilePath.columnName, PortraitDao.Properties.UserId.columnName, userId);
            if (path != null && new File(path).exists()) {
                return new FileInputStream(path);
            }
        }
        // Big avatars stop at the V3 portrait; only small ones go on to the profile photo and then
        // the phone book.
        if (big) {
            return null;
        }
        Photo photo = ProfileDBHelper.getPhotoFromDB(context, number);
        if (photo != null && photo.getData() != null && photo.getData().length > 0) {
            return new ByteArrayInputStream(photo.getData());
        }
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), new String[]{PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // The first matching contact's id is appended to Contacts.CONTENT_URI and its photo
            // read through the base class; the cursor is closed either way.
            return cursor.moveToFirst() ? getContactPhotoStream(
                    Uri.withAppendedPath(Contacts.CONTENT_URI, cursor.getString(0))) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the column's value from the first row whose keyColumn equals key, or null when there
     * is no cursor or no row; the cursor is always closed.
     */
    private String queryFirst(Uri uri, String column, String keyColumn, String key) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, keyColumn + "=?",
                new String[]{key}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first four members' avatars in a grid; members without one show the default portrait.
     */
    private InputStream getGroupStream(String groupUri) throws IOException {
        GroupAvatarInfo info = GroupAvatarInfo.loadFromKVDb(groupUri);
        // A picture with default tiles is made again, as members may have portraits by now.
        if (GroupAvatarInfo.shouldLoadFromInfo(info) && !info.isContainsDefault()) {
            return new FileInputStream(info.getAvatarPath());
        }
        List<GroupMember> members = GroupMember.query(context, groupUri);
        int count = Math.min(members.size(), GroupAvatarInfo.GROUP_AVATAR_COUNT);
        // No members gives null, so the next id or the loader's failure applies.
        if (count == 0) {
            return null;
        }
        String[] numbers = new String[count];
        boolean containsDefault = false;
        Bitmap avatar = Bitmap.createBitmap(GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // One member fills the whole square, two sit side by side in 80x160 cells, and three or
        // four share a 2x2 grid of 80x80 cells.
        int columns = count == 1 ? 1 : 2;
        int rows = count <= 2 ? 1 : 2;
        int width = GROUP_AVATAR_SIZE / columns;
        int height = GROUP_AVATAR_SIZE / rows;
        for (int i = 0; i < count; i++) {
            numbers[i] = members.get(i).getUri();
            Bitmap tile = decodeTile(getNumberStream(NgccTextUtils.getNationalNumber(numbers[i]), false), width);
            if (tile == null) {
                tile = BitmapFactory.decodeResource(context.getResources(), R.drawable.portrait_large_d);
                // Flags the record so the next load builds a new picture instead of reusing one
                // with placeholders.
                containsDefault = true;
            }
            int left = (i % columns) * width;
            int top = (i / columns) * height;
            // The last of an odd count fills its row.
            Rect cell = new Rect(left, top, i == count - 1 ? GROUP_AVATAR_SIZE : left + width, top + height);
            canvas.drawBitmap(tile, centerCrop(tile, cell), cell, paint);
        }
        // The group uri is encoded so it forms a single file name. The folder is created first,
        // and an existing file is overwritten.
        File file = new File(context.getCacheDir(), "group_avatar/" + Uri.encode(groupUri) + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        // The record keeps the member uris, the default flag, the creation time and the file path
        // under the group's key.
        KVDb.put(GroupAvatarInfo.getKey(groupUri), JsonUtils.toJson(new GroupAvatarInfo(numbers, containsDefault,
                groupUri, System.currentTimeMillis(), file.getAbsolutePath())));
        NLog.d(TAG, "group avatar for " + groupUri + " from " + count + " members");
        return new FileInputStream(file);
    }

    /**
     * Reads the whole stream into memory so the same bytes give both the bounds and the pixels. It
     * then picks the largest power-of-two sample that keeps both sides at least width: a 640x640
     * photo for width 80 stops at sample 8, giving 80x80. A null stream or undecodable bytes give
     * null.
     */
    private static Bitmap decodeTile(InputStream stream, int width) throws IOException {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            IoUtils.copyStream(stream, bytes, null);
        } finally {
            IoUtils.closeSilently(stream);
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Rect centerCrop(Bitmap bitmap, Rect cell) {
        // The smaller ratio gives the largest centred area with the cell's shape: a 100x100 tile
        // in an 80x160 cell has scale 0.625 and crops to (25, 0, 75, 100).
        float scale = Math.min((float) bitmap.getWidth() / cell.width(), (float) bitmap.getHeight() / cell.height());
        int w = Math.round(cell.width() * scale);
        int h = Math.round(cell.height() * scale);
        int left = (bitmap.getWidth() - w) / 2;
        int top = (bitmap.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
