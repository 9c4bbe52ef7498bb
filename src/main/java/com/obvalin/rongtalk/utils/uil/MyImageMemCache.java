/*
 * An LRU memory cache of bitmaps whose limit comes from the device memory class, which evicts
 * avatar entries when the data behind them changes. The constructor registers one shared observer
 * on the profile, system contacts, group member, groups and portrait providers. The observer's
 * onChange runs on App.asyncHandler() and posts GroupRunnable, ProfileRunnable or the debounced
 * clearRunnable to the same handler, so all eviction work runs there in order. Each path builds
 * keys with MyImageDownloader.createUri and drops every matching memory entry through
 * clearCacheByPrefix. The profile and group paths also drop the image loader's disk cache entries.
 */
package com.obvalin.rongtalk.utils.uil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.avatar.GroupAvatarInfo;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.PortraitContentProvider;
import com.quavora.ucp.ProfileContentProvider;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * @ 功能描述:自定义的内存Cache
 * @ 该类实现的功能：1.自定义Cache size
 *                  2.特定key前缀的缓存可以从Cache中移除
 */
public class MyImageMemCache extends LRULimitedMemoryCache {

    public static final String TAG = "MyImageMemCache";

    /**
     * Kept for the cache's lifetime so ProfileRunnable can query the content resolver.
     */
    private Context context;

    /**
     * Field initializers run after super() and before this body, so contentObserver is already
     * assigned when it is registered here. Each registration passes notifyForDescendants true, so
     * URIs that extend a base URI with a path or query also trigger onChange.
     */
    public MyImageMemCache(Context context) {
        super(computeMemoryCacheSize(context));
        this.context = context;
        context.getContentResolver()
                .registerContentObserver(ProfileContentProvider.CONTENT_URI, true, contentObserver);
        context.getContentResolver()
                .registerContentObserver(Contacts.CONTENT_URI, true, contentObserver);
        context.getContentResolver().registerContentObserver(GroupMemberContentProvider.CONTENT_URI,
                true, contentObserver);
        context.getContentResolver().registerContentObserver(GroupsContentProvider.CONTENT_URI, true,
                contentObserver);
        context.getContentResolver().registerContentObserver(
                PortraitContentProvider.CONTENT_URI, true, contentObserver);
    }

    private Runnable clearRunnable = new Runnable() {

        @Override
        public void run() {
            NLog.d(TAG, "in mRunnableCa.run()");
            clearCacheByPrefix("avatar://ca");
            clearCacheByPrefix("avatar://tel");
        }
    };

    /**
     * Runs for a profile URI that carries photo=true and evicts avatars tied to each phone number
     * in its "number" parameters: the number's own avatar, the first matching contact's avatar and
     * the avatar of every group that has the number as a member.
     */
    class ProfileRunnable implements Runnable {

        private Uri notifyUri;

        ProfileRunnable (Uri uri) {
            notifyUri = uri;
        }

        @Override
        public void run() {
            NLog.d(TAG, "in mRunnableProfile.run() mNotifyUri:" + notifyUri);
            if (notifyUri == null) {
                return;
            }
            // getQueryParameters returns every value of a repeated "number" key, so one
            // notification can cover several numbers.
            List<String> params = notifyUri.getQueryParameters("number");
            if (params != null && !params.isEmpty()) {
                for (String phoneNumber : params) {
                    // The tel key uses the national form of the number, while the group member
                    // query below matches on the international form.
                    String phoneUri = MyImageDownloader.createUri("tel",
                            NgccTextUtils.getNationalNumber(phoneNumber));

                    clearCacheByPrefix(phoneUri);
                    DiskCacheUtils.removeFromCache(phoneUri, ImageLoader.getInstance().getDiskCache());
                    /** 移除联系人的缓存 **/
                    ContactsAbstract contacts = ContactsDataGlobal.instance().getFirstContactByNumber(phoneNumber);
                    // Only the first contact found for the number is cleared; a null result skips
                    // the contact step.
                    if (contacts != null) {
                        String key = MyImageDownloader.createUri("ca", "" + contacts.getLookUpKey());
                        clearCacheByPrefix(key);
                        DiskCacheUtils.removeFromCache(key, ImageLoader.getInstance().getDiskCache());
                    }
                    /** 移除群组缓存 **/
                    Cursor cursor = context.getContentResolver().query(Urcs.GroupMember.CONTENT_URI,
                            new String[]{"GROUP_URI"},
                            "URI=?",
                            new String[]{NgccTextUtils.getInternationalNumber(phoneNumber)},
                            null);
                    if (cursor != null) {
                        // The set removes duplicate group URIs, so each group is cleared and
                        // reloaded once even if several member rows name it.
                        HashSet<String> groupUris = new HashSet<String>();
                        try {
                            while (cursor.moveToNext()) {
                                String uri = cursor.getString(0);
                                groupUris.add(uri);
                            }
                        } finally {
                            // The cursor is closed in finally, so it is released even if reading a
                            // row throws.
                            cursor.close();
                        }

                        for (String groupUri : groupUris) {
                            String cleanPath;
                            // A group URI containing "@" gets the "group" key type and any other
                            // gets "br", which matches the types GroupRunnable uses for group_uri
                            // and broadcast_list_uri.
                            if (groupUri.contains("@")) {
                                cleanPath = MyImageDownloader.createUri("group", groupUri);
                            } else {
                                cleanPath = MyImageDownloader.createUri("br", groupUri);
                            }
                            clearCacheByPrefix(cleanPath);
                            // delete disk File
                            DiskCacheUtils.removeFromCache(cleanPath, ImageLoader.getInstance().getDiskCache());
                            // After eviction the image is requested again with default options and
                            // a null listener, so the caches are filled again without showing the
                            // result in any view.
                            ImageLoader.getInstance().loadImage(cleanPath,
                                    new DisplayImageOptions.Builder().build(), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles group member notifications: it keeps only the group and broadcast list URIs that
     * GroupAvatarInfo.shouldCleanCache accepts for their current member count, then clears their
     * cached and stored avatars.
     */
    class GroupRunnable implements Runnable {
        private Uri notifyUri;
        GroupRunnable (Uri uri) {
            notifyUri = uri;
        }

        /**
         * 筛选需要清理头像缓存的群
         */
        private ArrayList<String> filterUrisToClean(List<String> uris) {
            ArrayList<String> filteredUris = new ArrayList<String>();
            for (String uri : uris) {
                // An exception for one URI is logged and only that URI is skipped; the loop
                // carries on with the rest.
                try {
                    List<GroupMember> groupMembers =
                            GroupMember.query(App.getContext(), uri);
                    // A null member list is passed as a count of 0.
                    if (GroupAvatarInfo.shouldCleanCache(uri, groupMembers == null ? 0 : groupMembers.size())) {
                        filteredUris.add(uri);
                    }
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
            }
            return filteredUris;
        }

        @Override
        public void run() {
            NLog.d(TAG, "in GroupRunnable.run() mChangedUri :" + notifyUri);
            // The observer also posts this runnable for GroupsContentProvider URIs, but only URIs
            // from the group member authority get past this check.
            if (notifyUri == null || !notifyUri.getAuthority().equals(GroupMemberContentProvider.AUTHORITY)) {
                return;
            }
            /**
             * 只有群成员的变化才会更改头像
             * 也可能直接发送群成员的通知
             */
            cleanAvatars(filterUrisToClean(notifyUri.getQueryParameters("group_uri")), "group");
            // Both parameter lists are processed, so one notification can clear both groups and
            // broadcast lists.
            cleanAvatars(filterUrisToClean(notifyUri.getQueryParameters("broadcast_list_uri")), "br");
        }


        /**
         * 清理群头像缓存及本地头像文件
         */
        private void cleanAvatars(List<String> changedUris, String type) {
            NLog.d(TAG, "cleanAvatar. type = " + type);
            // A null or empty list does nothing.
            if (changedUris == null || changedUris.size() < 1) {
                return;
            }
            HashSet<String> groupUris = new HashSet<String>();
            for (String uri : changedUris) {
                NLog.d(TAG, "uri to be clean : " + uri);
                groupUris.add(uri);
            }
            for (String groupUri : groupUris) {
                String cleanPath = MyImageDownloader.createUri(type, groupUri);
                clearCacheByPrefix(cleanPath);
                // The memory entry, the image loader's disk cache entry and the stored avatar file
                // are removed here.
                DiskCacheUtils.removeFromCache(cleanPath, ImageLoader.getInstance().getDiskCache());
                // The stored avatar file is deleted only when saved info exists and has a
                // non-empty path; the result of delete() is not checked.
                GroupAvatarInfo info = GroupAvatarInfo.loadFromKVDb(groupUri);
                if (info != null && !TextUtils.isEmpty(info.getAvatarPath())) {
                    new File(info.getAvatarPath()).delete();
                }

            }
        }
    }

    /**
     * The handler given to ContentObserver makes onChange run on App.asyncHandler(), the same
     * handler every runnable is posted to.
     */
    private ContentObserver contentObserver =
            new ContentObserver(App.asyncHandler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    if (uri == null) {
                        NLog.w(TAG, "onChange uri is null");
                        return;
                    }
                    NLog.d(TAG, "onChange, uri :" + uri.toString());
                    NLog.d(TAG, "onChange: uri equals group content uri : " + uri.equals(GroupsContentProvider.CONTENT_URI));
                    /** 群组缓存 **/
                    String changedUri = uri.toString();
                    // Matching by string prefix catches the base URI and any path under it,
                    // including URIs with query parameters.
                    if (changedUri.startsWith(GroupsContentProvider.CONTENT_URI.toString())
                            || changedUri.startsWith(GroupMemberContentProvider.CONTENT_URI.toString())) {
                        List<String> uris = null;
                        // A groups URI is used only through group_uri, while a group member URI
                        // falls back to broadcast_list_uri when it has no group_uri. If neither
                        // yields a value, nothing is posted.
                        if (uri.getAuthority().equals(GroupsContentProvider.AUTHORITY)) {
                            uris = uri.getQueryParameters("group_uri");
                        } else if (uri.getAuthority().equals(GroupMemberContentProvider.AUTHORITY)) {
                            uris = uri.getQueryParameters("group_uri");
                            if (uris == null || uris.size() <= 0) {
                                uris = uri.getQueryParameters("broadcast_list_uri");
                            }
                        }
                        if (uris == null || uris.size() <= 0) {
                            return;
                        }
                        App.asyncHandler().post(new GroupRunnable(uri));
                    }
                    /** 个人设置缓存 **/
                    else if (ProfileContentProvider.AUTHORITY.equals(uri.getAuthority()))  {
                        // parseBoolean is true only for "true" in any letter case; a missing
                        // parameter is null and gives false.
                        boolean updatePhoto = Boolean.parseBoolean(
                                uri.getQueryParameter("photo"));
                        if (!updatePhoto) {
                            NLog.d(TAG, "no photo update in profile content observer, return");
                            return;
                        }
                        // The bare profile URI has no "number" parameters, so it is not posted.
                        if (!uri.toString().equals(ProfileContentProvider.CONTENT_URI.toString())) {
                            App.asyncHandler().post(new ProfileRunnable(uri));
                        }
                    }
                    /** 联系人缓存 **/
                    // 普通用户
                    else if (PortraitContentProvider.AUTHORITY.equals(uri.getAuthority())) {
                        // Removing the pending runnable before posting again debounces bursts. For
                        // example, three changes 100 ms apart lead to one clear about 500 ms after
                        // the last change.
                        App.asyncHandler().removeCallbacks(clearRunnable);
                        App.asyncHandler().postDelayed(clearRunnable, 500);
                    }
                    // 系统用户
                    else if (changedUri.startsWith(Contacts.CONTENT_URI.toString())) {
                        App.asyncHandler().removeCallbacks(clearRunnable);
                        App.asyncHandler().postDelayed(clearRunnable, 500);
                    }
                }
            };

    /**
     * Removes every cached key that starts with the given string, so a key with extra trailing
     * characters is removed along with the exact key. Null keys are skipped.
     */
    private void clearCacheByPrefix(String key){
        NLog.d(TAG, "clearCache: the key is:" + key);
        for(String keyCache:keys()){
            if(keyCache != null && keyCache.startsWith(key)){
                NLog.d(TAG, "do clear bitmapCache with key: " + keyCache);
                remove(keyCache);
            }
        }
    }

    @Override
    protected int getSize(Bitmap value) {
        // Bitmaps that are values in MyImageDecoder.cachedBitmaps count as 0 toward the limit. Any
        // other bitmap counts as rowBytes × height, e.g. a 100×100 ARGB_8888 bitmap is 400 × 100 =
        // 40000 bytes.
        return (MyImageDecoder.cachedBitmaps.values().contains(value)) ? 0 : value.getRowBytes() * value.getHeight();
    }

    private static int computeMemoryCacheSize(Context context) {
        int memoryCacheSize;
        ActivityManager am =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        int memoryClass = am.getMemoryClass();
        NLog.d(TAG, "memoryClass:" + memoryClass);
        // 判断是否可以使用LargeHeap
        if (isLargeHeap(context)) {
            NLog.d(TAG, "memoryClass:" + getLargeMemoryClass(am));
            memoryClass = getLargeMemoryClass(am);
        }
        // One eighth of the memory class in bytes, e.g. 64 → 1024·1024·64/8 = 8388608 bytes. The
        // product is formed before the division, so the int stays in range while the memory class
        // is below 2048.
        memoryCacheSize = 1024 * 1024 * memoryClass / 8;

        return memoryCacheSize;
    }

    private static boolean isLargeHeap(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    private static int getLargeMemoryClass(ActivityManager am) {
        return am.getLargeMemoryClass();
    }

}
