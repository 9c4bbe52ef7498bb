/*
 * Describes one conference member: user, display name and status. Unlike GroupMemberInfo, status
 * here is a free-form String rather than an int code. All three fields are parcelled as strings in
 * a fixed order and read back the same way. fromJson builds an instance from JSON through
 * JsonUtils.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 会议成员
 */
public class MemberInfo implements Parcelable, Serializable {
    public String user;
    public String displayName;
    public String status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is user, displayName, status, matching createFromParcel exactly.
        dest.writeString(user);
        dest.writeString(displayName);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<MemberInfo> CREATOR = new Parcelable.Creator<MemberInfo>() {

        @Override
        public MemberInfo createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            MemberInfo result = new MemberInfo();
            result.user = source.readString();
            result.displayName = source.readString();
            result.status = source.readString();
            return result;
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "MemberInfo{" + "user=" + user + ", " + "displayName=" + displayName + ", " + "status=" + status + "}";
    }

    public static MemberInfo fromJson(String json) {
        return JsonUtils.fromJson(json, MemberInfo.class);
    }
}
