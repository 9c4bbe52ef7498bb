/*
 * Result of fetching or setting a portrait, carrying uid and a local file path after the shared
 * header. writeToParcel and CREATOR both use the order id, errorCode, errorExtra, uid, filePath,
 * and fromJson offers the JSON route.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 头像获取/设置的回调，filePath为本地头像文件
 */
public class UserPortraitResult extends ActionResult implements Parcelable, Serializable {
    public int uid;
    /**
     * Only the path string is transported; the file itself is never put into the parcel.
     */
    public String filePath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeInt(uid);
        // filePath may be null, and it round-trips as null through writeString and readString.
        dest.writeString(filePath);
    }

    public static final Parcelable.Creator<UserPortraitResult> CREATOR = new Parcelable.Creator<UserPortraitResult>() {

        @Override
        public UserPortraitResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            UserPortraitResult result = new UserPortraitResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.uid = source.readInt();
            result.filePath = source.readString();
            return result;
        }

        @Override
        public UserPortraitResult[] newArray(int size) {
            return new UserPortraitResult[size];
        }
    };

    public static UserPortraitResult fromJson(String json) {
        return JsonUtils.fromJson(json, UserPortraitResult.class);
    }
}
