/*
 * Describes one group member: the user, a display name, and role and status codes. role and status
 * are plain ints; the ROLE_ and STATUS_ constants here name their codes, but nothing checks them.
 * Any int passes through parcelling and JSON unchanged. GroupSession parcels arrays of this type,
 * relying on the fixed order of two strings followed by two ints.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 群成员
 */
public class GroupMemberInfo implements Parcelable, Serializable {
    public static final int ROLE_CHAIRMAN = 1;
    public static final int ROLE_PARTICIPANT = 2;

    /**
     * The status codes run from 1 to 3. A freshly constructed instance has status 0, which matches
     * none of them.
     */
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DEPARTED = 2;
    public static final int STATUS_BOOTED = 3;

    public String user;
    public String displayName;
    public int role;
    public int status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two strings are written before the two ints, and createFromParcel reads them back in
        // that same order.
        dest.writeString(user);
        dest.writeString(displayName);
        dest.writeInt(role);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<GroupMemberInfo> CREATOR = new Parcelable.Creator<GroupMemberInfo>() {

        @Override
        public GroupMemberInfo createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            GroupMemberInfo result = new GroupMemberInfo();
            result.user = source.readString();
            result.displayName = source.readString();
            result.role = source.readInt();
            result.status = source.readInt();
            return result;
        }

        @Override
        public GroupMemberInfo[] newArray(int size) {
            return new GroupMemberInfo[size];
        }
    };

    @Override
    public String toString() {
        // role and status appear as raw numbers, not constant names.
        return "GroupMemberInfo{" + "user=" + user + ", " + "displayName=" + displayName + ", " + "role=" + role + ", " + "status=" + status + "}";
    }

    public static GroupMemberInfo fromJson(String json) {
        return JsonUtils.fromJson(json, GroupMemberInfo.class);
    }
}
