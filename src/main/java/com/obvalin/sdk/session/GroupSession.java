/*
 * Holds a group's details: an id, the group uri and subject, a state code and the member array.
 * Whether members is a full or partial list depends on state, as the class comment says.
 * writeToParcel flattens each member through GroupMemberInfo's own parcelling, and CREATOR reads
 * the scalars back before rebuilding a typed array.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 群详情。state为1时members为全量成员列表，否则为增量
 */
public class GroupSession implements Parcelable, Serializable {
    public int id;
    public String groupUri;
    public String subject;
    public int state;
    public GroupMemberInfo[] members;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(groupUri);
        dest.writeString(subject);
        dest.writeInt(state);
        // The array goes last, after the four scalar fields. A null members array is written as
        // null.
        dest.writeParcelableArray(members, flags);
    }

    public static final Parcelable.Creator<GroupSession> CREATOR = new Parcelable.Creator<GroupSession>() {

        @Override
        public GroupSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            GroupSession result = new GroupSession();
            result.id = source.readInt();
            result.groupUri = source.readString();
            result.subject = source.readString();
            result.state = source.readInt();
            // The array comes back as Parcelable[] and is copied into a GroupMemberInfo[], because
            // a direct cast would fail. When null was written, members stays null.
            Parcelable[] membersArray = source.readParcelableArray(GroupMemberInfo.class.getClassLoader());
            if (membersArray != null) {
                result.members = Arrays.copyOf(membersArray, membersArray.length, GroupMemberInfo[].class);
            }
            return result;
        }

        @Override
        public GroupSession[] newArray(int size) {
            return new GroupSession[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints null as "null" and each member through GroupMemberInfo.toString.
        return "GroupSession{" + "id=" + id + ", " + "groupUri=" + groupUri + ", " + "subject=" + subject + ", " + "state=" + state + ", " + "members=" + Arrays.toString(members) + "}";
    }

    public static GroupSession fromJson(String json) {
        return JsonUtils.fromJson(json, GroupSession.class);
    }
}
