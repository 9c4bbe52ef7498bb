/*
 * Result of a user info lookup, carrying zero or more UserInfo records. The array is written after
 * the shared header with writeParcelableArray, which stores each element together with its class
 * name, and CREATOR rebuilds a typed array from it.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 用户信息查询的回调
 */
public class UserInfoResult extends ActionResult implements Parcelable, Serializable {
    public UserInfo[] userInfos;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeParcelableArray(userInfos, flags);
    }

    public static final Parcelable.Creator<UserInfoResult> CREATOR = new Parcelable.Creator<UserInfoResult>() {

        @Override
        public UserInfoResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            UserInfoResult result = new UserInfoResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            // readParcelableArray returns a plain Parcelable[] (or null if null was written),
            // which cannot be cast to UserInfo[] directly.
            Parcelable[] userInfosArray = source.readParcelableArray(UserInfo.class.getClassLoader());
            if (userInfosArray != null) {
                // copyOf with UserInfo[].class builds a properly typed array of the same length;
                // an element of any other type would throw ArrayStoreException. When the array
                // read back is null, userInfos stays null.
                result.userInfos = Arrays.copyOf(userInfosArray, userInfosArray.length, UserInfo[].class);
            }
            return result;
        }

        @Override
        public UserInfoResult[] newArray(int size) {
            return new UserInfoResult[size];
        }
    };

    public static UserInfoResult fromJson(String json) {
        return JsonUtils.fromJson(json, UserInfoResult.class);
    }
}
