/*
 * Holds one group entry, its uri and subject, as the element type of the array in
 * GroupListSession. It crosses processes as a Parcel, where writeToParcel and CREATOR must handle
 * the two strings in the same order. It can also be built from a JSON string through JsonUtils.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 群列表中的一个群
 */
public class Group implements Parcelable, Serializable {
    public String uri;
    public String subject;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either string may be null; Parcel.writeString records null and readString returns it as
        // null.
        dest.writeString(uri);
        dest.writeString(subject);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            Group result = new Group();
            result.uri = source.readString();
            result.subject = source.readString();
            return result;
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Parsing is handed to JsonUtils with Group as the target type, so JSON keys line up with the
     * public field names.
     */
    public static Group fromJson(String json) {
        return JsonUtils.fromJson(json, Group.class);
    }
}
