/*
 * Holds one user profile row and builds it either from JSON through fromJson or from the user info
 * content provider. queryAllUserInfos queries every row with the default projection and turns each
 * into an object with readEntity, which reads columns by fixed position, so the provider's column
 * order must match it.
 */
package com.quavora.ucp.data;

import android.content.Context;
import android.database.Cursor;

import com.obvalin.sdk.utils.JsonUtils;
import com.quavora.ucp.UserInfoContentProvider;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

    private long id;
    private int userId;
    private String username;
    private String nickname;
    private String impresa;
    private int portraitVersion;
    private long updatedTime;

    public UserInfo() {
    }

    /**
     * Parameters run id, userId, username, nickname, impresa, portraitVersion, updatedTime, the
     * same order readEntity reads cursor columns in.
     */
    public UserInfo(long id, int userId, String username, String nickname, String impresa, int portraitVersion, long updatedTime) {
        this.id = id;
        this.impresa = impresa;
        this.nickname = nickname;
        this.portraitVersion = portraitVersion;
        this.updatedTime = updatedTime;
        this.userId = userId;
        this.username = username;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImpresa() {
        return impresa;
    }

    public void setImpresa(String impresa) {
        this.impresa = impresa;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPortraitVersion() {
        return portraitVersion;
    }

    public void setPortraitVersion(int portraitVersion) {
        this.portraitVersion = portraitVersion;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public static UserInfo fromJson(String json) {
        return JsonUtils.fromJson(json, UserInfo.class);
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public static List<UserInfo> queryAllUserInfos(Context context) {
        Cursor cursor = context.getContentResolver().query(UserInfoContentProvider.CONTENT_URI, null, null,
                null, null);
        // A null cursor yields an empty list, never null; otherwise the list is sized to the row
        // count and the cursor is closed in finally.
        List<UserInfo> list = new ArrayList<>(cursor == null ? 0 : cursor.getCount());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(UserInfo.readEntity(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public static UserInfo readEntity(Cursor cursor) {
        UserInfo item = null;
        // Returns null for a null or empty cursor or one still before its first row, so callers
        // must move the cursor first.
        if (cursor == null || cursor.getCount() < 1 || cursor.getPosition() < 0) {
            // no data
        } else {
            item = new UserInfo();
            // Column order is id, userId, username, nickname, impresa, portrait version, updated
            // time; NULLs become 0 or empty strings, except userId, which is read with getInt
            // directly.
            item.setId(cursor.isNull(0) ? 0 : cursor.getLong(0));
            item.setUserId(cursor.getInt(1));
            item.setUsername(cursor.isNull(2) ? "" : cursor.getString(2));
            item.setNickname(cursor.isNull(3) ? "" : cursor.getString(3));
            item.setImpresa(cursor.isNull(4) ? "" : cursor.getString(4));
            item.setPortraitVersion(cursor.isNull(5) ? 0 : cursor.getInt(5));
            item.setUpdatedTime(cursor.isNull(6) ? 0 : cursor.getLong(6));
        }
        return item;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id=" + id +
                ", userId=" + userId +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", impresa='" + impresa + '\'' +
                ", portraitVersion=" + portraitVersion +
                ", updatedTime=" + updatedTime +
                '}';
    }
}
