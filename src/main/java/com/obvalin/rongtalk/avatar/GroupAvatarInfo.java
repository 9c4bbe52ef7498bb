/*
 * Describes a cached group avatar image and decides whether it can be reused or must be rebuilt. A
 * record holds the member numbers drawn into the image, the image file path, a default-image flag
 * and the save time, and is stored as JSON in KVDb under a key built from the group URI.
 * loadFromKVDb reads a record back. shouldLoadFromInfo accepts it while the file exists and it is
 * under a week old. shouldCleanCache rejects it when the file is gone, the member count changed
 * below the four-slot limit, the week has passed or a default image was used.
 */
package com.obvalin.rongtalk.avatar;

import android.text.TextUtils;

import com.obvalin.rongtalk.data.KVDb;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.File;

public class GroupAvatarInfo {
    /**
     * Most member images drawn into one avatar; shouldCleanCache compares member counts against
     * it.
     */
    public static final int GROUP_AVATAR_COUNT = 4;
    private String[] numbers;
    private boolean containsDefault;
    private String groupUri;
    private long updateTime;
    private String avatarPath;

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String[] getNumbers() {
        return numbers;
    }

    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
    }

    public boolean isContainsDefault() {
        return containsDefault;
    }

    public void setContainsDefault(boolean containsDefault) {
        this.containsDefault = containsDefault;
    }

    public String getGroupUri() {
        return groupUri;
    }

    public void setGroupUri(String groupUri) {
        this.groupUri = groupUri;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public GroupAvatarInfo(String[] numbers, boolean containsDefault, String groupUri, long updateTime, String avatarPath) {
        this.numbers = numbers;
        this.containsDefault = containsDefault;
        this.groupUri = groupUri;
        this.updateTime = updateTime;
        this.avatarPath = avatarPath;
    }

    /**
     * loadFromKVDb looks records up by this key, so a URI "g1" is stored as "group_avatar_g1".
     */
    public static String getKey(String groupUri) {
        return "group_avatar_" + groupUri;
    }

    public static GroupAvatarInfo loadFromKVDb(String groupUri) {
        String json = KVDb.getAsString(GroupAvatarInfo.getKey(groupUri));
        // An absent or empty value means nothing is cached, so null is returned instead of
        // parsing.
        if (!TextUtils.isEmpty(json)) {
            GroupAvatarInfo info = JsonUtils.fromJson(json, GroupAvatarInfo.class);
            return info;
        }
        return null;
    }

    public static boolean shouldLoadFromInfo(GroupAvatarInfo info) {
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week, so an entry saved eight days ago, or one
        // whose file was deleted, is not reused.
        if (info != null && (System.currentTimeMillis() - info.getUpdateTime()) < 604800000 &&
                new File(info.getAvatarPath()).exists()) {
            // 缓存一周
            return true;
        }
        return false;
    }

    /**
     * 是否需要清空缓存，重新获取群头像
     *
     * @param inCount intent群人数
     * @return true 需要清空
     */
    public static boolean shouldCleanCache(GroupAvatarInfo info, int inCount) {
        // A rebuild is forced when the file is missing, the entry is over a week old or used a
        // default image, or the count changed while the image holds fewer than four members. With
        // 3 numbers cached, 2 members gives 2 < 3 and 2 < 4, so true. With 4 numbers cached, 6
        // members gives 6 > 4 but 4 is not < 4, so the full image is kept.
        if (info == null
                || TextUtils.isEmpty(info.getAvatarPath())
                || !new File(info.getAvatarPath()).exists()
                || (inCount < info.getNumbers().length && inCount < GROUP_AVATAR_COUNT)//人数未超过4人的群，群成员减少
                || (inCount > info.getNumbers().length && info.getNumbers().length < GROUP_AVATAR_COUNT)//人数未超过4人的群，群成员增加
                || (System.currentTimeMillis() - info.getUpdateTime()) > 604800000 //缓存一周
                || info.containsDefault) {
            return true;
        }
        return false;
    }

    /**
     * 是否需要清空缓存，重新获取群头像
     *
     * @param groupId 群id
     * @param inCount intent群人数
     * @return true 需要清空
     */
    public static boolean shouldCleanCache(String groupId, int inCount) {
        // A group with nothing stored loads as null, which makes the overload return true.
        GroupAvatarInfo info = GroupAvatarInfo.loadFromKVDb(groupId);
        return shouldCleanCache(info, inCount);
    }
}
