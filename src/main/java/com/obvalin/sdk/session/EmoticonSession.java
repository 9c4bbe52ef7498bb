/*
 * Animated emoticon message event that shares the common message fields of the other sessions and
 * ends with the emoticon's id and name. writeToParcel and CREATOR walk the thirteen fields in one
 * order. The Parcel holds no field names, so reordering either side assigns values to the wrong
 * fields of the same type.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 动态表情消息
 */
public class EmoticonSession implements Parcelable, Serializable {
    public int id;
    public String from;
    public String to;
    /**
     * Raw code matching the ChatType values; it is not validated here.
     */
    public int chatType;
    public int sendTime;
    public String imdnId;
    public boolean needReport;
    public boolean isSilence;
    public int directedType;
    public String contributionId;
    public boolean isBurn;
    public String vemoticonId;
    public String vemoticonName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(chatType);
        dest.writeInt(sendTime);
        dest.writeString(imdnId);
        // Each flag is written as a boolean array of length 1, that is, an int length followed by
        // the value as an int; for example, needReport=true writes 1, 1.
        dest.writeBooleanArray(new boolean[]{needReport});
        dest.writeBooleanArray(new boolean[]{isSilence});
        dest.writeInt(directedType);
        dest.writeString(contributionId);
        dest.writeBooleanArray(new boolean[]{isBurn});
        dest.writeString(vemoticonId);
        dest.writeString(vemoticonName);
    }

    public static final Parcelable.Creator<EmoticonSession> CREATOR = new Parcelable.Creator<EmoticonSession>() {

        @Override
        public EmoticonSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            EmoticonSession result = new EmoticonSession();
            // Reused for all three flag reads; readBooleanArray fills it in place and throws if
            // the stored length is not 1.
            boolean[] booleanArray = new boolean[1];
            result.id = source.readInt();
            result.from = source.readString();
            result.to = source.readString();
            result.chatType = source.readInt();
            result.sendTime = source.readInt();
            result.imdnId = source.readString();
            source.readBooleanArray(booleanArray);
            result.needReport = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.isSilence = booleanArray[0];
            // directedType is read between the two groups of flags, mirroring its position in
            // writeToParcel.
            result.directedType = source.readInt();
            result.contributionId = source.readString();
            source.readBooleanArray(booleanArray);
            result.isBurn = booleanArray[0];
            result.vemoticonId = source.readString();
            result.vemoticonName = source.readString();
            return result;
        }

        @Override
        public EmoticonSession[] newArray(int size) {
            return new EmoticonSession[size];
        }
    };

    /**
     * JSON construction through JsonUtils, separate from the parcel layout.
     */
    public static EmoticonSession fromJson(String json) {
        return JsonUtils.fromJson(json, EmoticonSession.class);
    }
}
