/*
 * Result of a user state query, reduced to one int after the shared header. It round-trips through
 * a Parcel, with writeToParcel and CREATOR both using the order id, errorCode, errorExtra,
 * userState, or it is parsed from JSON through fromJson.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 用户状态查询的回调，userState为UserStates的值
 */
public class UserStateResult extends ActionResult implements Parcelable, Serializable {
    /**
     * Raw int code, kept as received; nothing here checks it against a known set of states.
     */
    public int userState;

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeInt(userState);
    }

    public static final Parcelable.Creator<UserStateResult> CREATOR = new Parcelable.Creator<UserStateResult>() {

        @Override
        public UserStateResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            UserStateResult result = new UserStateResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.userState = source.readInt();
            return result;
        }

        @Override
        public UserStateResult[] newArray(int size) {
            return new UserStateResult[size];
        }
    };

    public static UserStateResult fromJson(String json) {
        return JsonUtils.fromJson(json, UserStateResult.class);
    }
}
