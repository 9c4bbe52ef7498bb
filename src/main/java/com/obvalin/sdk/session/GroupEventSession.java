/*
 * Carries one group event: an id, the event type code, the group's uri and subject, and the member
 * who triggered it. writeToParcel and CREATOR move it across processes, and fromJson builds it
 * from a JSON string. toString gives a one-line dump for logs. The parcel layout is positional, so
 * the write and read sides must list the fields in the same order.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 群事件，eventType为GroupEventType的值，source为事件的发起者
 */
public class GroupEventSession implements Parcelable, Serializable {
    public int id;
    public int eventType;
    public String groupUri;
    public String subject;
    public String source;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two ints, then three strings. If either side is reordered or gains a field, every later
        // field reads back shifted.
        dest.writeInt(id);
        dest.writeInt(eventType);
        dest.writeString(groupUri);
        dest.writeString(subject);
        dest.writeString(source);
    }

    public static final Parcelable.Creator<GroupEventSession> CREATOR = new Parcelable.Creator<GroupEventSession>() {

        @Override
        public GroupEventSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            GroupEventSession result = new GroupEventSession();
            result.id = source.readInt();
            result.eventType = source.readInt();
            result.groupUri = source.readString();
            result.subject = source.readString();
            result.source = source.readString();
            return result;
        }

        @Override
        public GroupEventSession[] newArray(int size) {
            return new GroupEventSession[size];
        }
    };

    @Override
    public String toString() {
        // Null strings print as the word null, and eventType prints as its raw number.
        return "GroupEventSession{" + "id=" + id + ", " + "eventType=" + eventType + ", " + "groupUri=" + groupUri + ", " + "subject=" + subject + ", " + "source=" + source + "}";
    }

    public static GroupEventSession fromJson(String json) {
        return JsonUtils.fromJson(json, GroupEventSession.class);
    }
}
