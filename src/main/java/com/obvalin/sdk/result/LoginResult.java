/*
 * Login outcome holding only the inherited id, errorCode and errorExtra; it adds no fields, so its
 * Parcel is two ints followed by one string, and fromJson hands decoding to JsonUtils.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 登录的回调
 * 
 * @see #id
 */
public class LoginResult extends ActionResult implements Parcelable, Serializable {
    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel source) {
            // Reads id, errorCode and errorExtra in the order writeToParcel writes them.
            final LoginResult result = new LoginResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            return result;
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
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
     * Returns the JsonUtils result unchanged for this class.
     */
    public static LoginResult fromJson(String jsonStr) {
        LoginResult result = JsonUtils.fromJson(jsonStr, LoginResult.class);
        return result;
    }

}
