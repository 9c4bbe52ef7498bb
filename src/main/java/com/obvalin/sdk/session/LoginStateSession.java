/*
 * Reports one login state change: an id, a type code and an optional reason text. It crosses
 * processes as a Parcel, written and read as two ints then one string in a fixed order. It can
 * also be built from JSON via JsonUtils. type is a plain int, and nothing here checks it.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 登录状态变化，type为LoginStates的值
 */
public class LoginStateSession implements Parcelable, Serializable {
    public int id;
    public int type;
    public String reason;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // reason may be null; it round-trips as null.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(reason);
    }

    public static final Parcelable.Creator<LoginStateSession> CREATOR = new Parcelable.Creator<LoginStateSession>() {

        @Override
        public LoginStateSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            LoginStateSession result = new LoginStateSession();
            result.id = source.readInt();
            result.type = source.readInt();
            result.reason = source.readString();
            return result;
        }

        @Override
        public LoginStateSession[] newArray(int size) {
            return new LoginStateSession[size];
        }
    };

    public static LoginStateSession fromJson(String json) {
        return JsonUtils.fromJson(json, LoginStateSession.class);
    }
}
