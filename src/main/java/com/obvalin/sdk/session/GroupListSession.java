/*
 * Holds the group list pushed by the SDK: an id, a sync mode and an array of Group. When
 * parcelled, the two ints are written first and then the array, with each element flattened by
 * Group's own writeToParcel. CREATOR reads these back in the same sequence and rebuilds a typed
 * Group array.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 群列表
 */
public class GroupListSession implements Parcelable, Serializable {
    /** 全量同步：groups为所有的群 */
    public static final int SYNCMODE_FULL = 1;

    public int id;
    public int syncMode;
    public Group[] groups;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(syncMode);
        dest.writeParcelableArray(groups, flags);
    }

    public static final Parcelable.Creator<GroupListSession> CREATOR = new Parcelable.Creator<GroupListSession>() {

        @Override
        public GroupListSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            GroupListSession result = new GroupListSession();
            result.id = source.readInt();
            result.syncMode = source.readInt();
            // readParcelableArray returns Parcelable[], which cannot be cast to Group[]. The
            // elements are therefore copied into a new Group[] of the same length. A null array
            // written by writeToParcel reads back as null, and groups stays null.
            Parcelable[] groupsArray = source.readParcelableArray(Group.class.getClassLoader());
            if (groupsArray != null) {
                result.groups = Arrays.copyOf(groupsArray, groupsArray.length, Group[].class);
            }
            return result;
        }

        @Override
        public GroupListSession[] newArray(int size) {
            return new GroupListSession[size];
        }
    };

    public static GroupListSession fromJson(String json) {
        return JsonUtils.fromJson(json, GroupListSession.class);
    }
}
