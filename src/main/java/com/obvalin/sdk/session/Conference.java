/*
 * Holds the details of a group conference, including its member list, and moves them across
 * processes with Parcel, through Java serialization, or from JSON via fromJson. The Parcel writer
 * and the CREATOR reader share an order that differs from the field declaration order, so those
 * two methods, not the declarations, define the layout. toString prints every field and expands
 * members element by element.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 群组详情
 */
public class Conference implements Parcelable, Serializable{

    /**
     * 群组人数已满
     */
    public static final String STATE_FULL = "full";
    
    /** 参与者列表*/
    public MemberInfo[] members;
    public int maxUserCount;
    /** 是否是活跃会议*/
    public boolean isActive;
    public int duration;
    public String version;
    public String groupUri;
    public int userCout;
    public String state;
    /** 主题*/
    public String subject;
    /** 是否加锁*/
    public boolean isLocked;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is subject, duration, isLocked, members, isActive, then the remaining
        // counts and strings; createFromParcel reads in exactly this sequence.
        dest.writeString(subject);
        dest.writeInt(duration);
        dest.writeBooleanArray(new boolean[] { isLocked });
        // A null members array is written as a null marker and comes back as null, so members
        // stays unset on the receiving side.
        dest.writeParcelableArray(members, 0);
        dest.writeBooleanArray(new boolean[] { isActive });
        dest.writeInt(maxUserCount);
        dest.writeString(version);
        dest.writeString(groupUri);
        dest.writeInt(userCout);
        dest.writeString(state);
    }
    
    public static final Parcelable.Creator<Conference> CREATOR = new Creator<Conference>() {

        @Override
        public Conference createFromParcel(Parcel source) {
            Conference conference = new Conference();
            conference.subject = source.readString();
            conference.duration = source.readInt();
            boolean[] booleanArray = new boolean[1];
            source.readBooleanArray(booleanArray);
            conference.isLocked = booleanArray[0];
            // The MemberInfo class loader is passed so the elements can be rebuilt as MemberInfo
            // objects.
            Parcelable[] parcelableArray = source.readParcelableArray(MemberInfo.class.getClassLoader());
            if(parcelableArray != null){
                // readParcelableArray returns a Parcelable[] whose runtime type cannot be cast to
                // MemberInfo[], so Arrays.copyOf builds a typed array of the same length; an
                // element that is not a MemberInfo would throw ArrayStoreException here.
                conference.members = Arrays.copyOf(parcelableArray, parcelableArray.length, MemberInfo[].class);
            }
            booleanArray = new boolean[1];
            source.readBooleanArray(booleanArray);
            conference.isActive = booleanArray[0];
            conference.maxUserCount = source.readInt();
            conference.version = source.readString();
            conference.groupUri = source.readString();
            conference.userCout = source.readInt();
            conference.state = source.readString();
            return conference;
        }

        @Override
        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };

    @Override
    public String toString() {
        return "Conference{" +
                "members=" + Arrays.toString(members) +
                ", maxUserCount=" + maxUserCount +
                ", isActive=" + isActive +
                ", duration=" + duration +
                ", version='" + version + '\'' +
                ", groupUri='" + groupUri + '\'' +
                ", userCout=" + userCout +
                ", state='" + state + '\'' +
                ", subject='" + subject + '\'' +
                ", isLocked=" + isLocked +
                '}';
    }

    public static Conference fromJson(String json){
        // Parsing is delegated to JsonUtils with Conference as the target type.
        return JsonUtils.fromJson(json, Conference.class);
    }
}
