/*
 * Logout outcome with no fields beyond the inherited id, errorCode and errorExtra; the Parcel
 * holds two ints and a string in that order, and fromJson leaves decoding to JsonUtils.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 退出的回调
 * 
 * @see #id
 */
public class LogoutResult extends ActionResult implements Parcelable, Serializable {

    public static final Parcelable.Creator<LogoutResult> CREATOR = new Parcelable.Creator<LogoutResult>() {
        @Override
        public LogoutResult createFromParcel(Parcel source) {
            // Same three reads, in the same order, as writeToParcel writes them.
            final LogoutResult result = new LogoutResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            return result;
        }

        @Override
        public LogoutResult[] newArray(int size) {
            return new LogoutResult[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorExtra);
    }

    /**
     * JSON decoding is delegated to JsonUtils.
     */
    public static LogoutResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, LogoutResult.class);
    }
}
