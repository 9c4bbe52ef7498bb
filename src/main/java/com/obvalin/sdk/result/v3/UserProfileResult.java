/*
 * Result of fetching or setting the profile, holding userId and nickname after the shared header.
 * writeToParcel and CREATOR share the order id, errorCode, errorExtra, userId, nickname; adding a
 * field to one side without the other shifts every later read.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 个人资料获取/设置的回调
 */
public class UserProfileResult extends ActionResult implements Parcelable, Serializable {
    public int userId;
    public String nickname;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeInt(userId);
        // writeString accepts null, so a missing nickname reads back as null rather than as an
        // empty string.
        dest.writeString(nickname);
    }

    public static final Parcelable.Creator<UserProfileResult> CREATOR = new Parcelable.Creator<UserProfileResult>() {

        @Override
        public UserProfileResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            UserProfileResult result = new UserProfileResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.userId = source.readInt();
            result.nickname = source.readString();
            return result;
        }

        @Override
        public UserProfileResult[] newArray(int size) {
            return new UserProfileResult[size];
        }
    };

    /**
     * JSON route through JsonUtils, unrelated to the parcel layout above.
     */
    public static UserProfileResult fromJson(String json) {
        return JsonUtils.fromJson(json, UserProfileResult.class);
    }
}
