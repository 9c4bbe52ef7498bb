/*
 * User profile record that travels on its own or nested inside ProvisionResult and UserInfoResult.
 * Unlike the result classes, it has no id/errorCode header: writeToParcel starts directly with
 * userId, and CREATOR reads the five fields back in the same order. toString prints every field,
 * for use in logs.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * V3用户信息，username为手机号
 */
public class UserInfo implements Parcelable, Serializable {
    public int userId;
    public String username;
    public String nickname;
    public String impresa;
    public int portraitVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Since this class is nested through writeParcelable and writeParcelableArray, its layout
        // must match what CREATOR reads, or the enclosing result's later fields shift too.
        dest.writeInt(userId);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(impresa);
        dest.writeInt(portraitVersion);
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            UserInfo result = new UserInfo();
            result.userId = source.readInt();
            result.username = source.readString();
            result.nickname = source.readString();
            result.impresa = source.readString();
            result.portraitVersion = source.readInt();
            return result;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field, including username and nickname, so logged output carries them
        // verbatim; null strings appear as "null".
        return "UserInfo{" + "userId=" + userId + ", " + "username=" + username + ", " + "nickname=" + nickname + ", " + "impresa=" + impresa + ", " + "portraitVersion=" + portraitVersion + "}";
    }

    /**
     * Parses a standalone JSON object through JsonUtils.
     */
    public static UserInfo fromJson(String json) {
        return JsonUtils.fromJson(json, UserInfo.class);
    }
}
