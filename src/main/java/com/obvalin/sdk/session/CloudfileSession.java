/*
 * Cloud file message event: the common message fields (sender, recipient, chat type, time, imdnId,
 * flags) followed by the cloud file's name, size and link. It moves between processes as a Parcel,
 * where writeToParcel and CREATOR must keep the same fourteen-field order, or it is built from
 * JSON through fromJson.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 彩云文件消息
 */
public class CloudfileSession implements Parcelable, Serializable {
    public int id;
    public String from;
    public String to;
    /**
     * Raw ChatType code; ChatType.fromInt gives null for a code it does not know.
     */
    public int chatType;
    public int sendTime;
    public String imdnId;
    public boolean needReport;
    public boolean isSilence;
    public int directedType;
    public String contributionId;
    public boolean isBurn;
    public String cloudfileName;
    /**
     * The size is kept as a string, unlike the int fileSize in FTMessageSession.
     */
    public String cloudfileSize;
    public String cloudfileUrl;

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
        // Each boolean is wrapped in a one-element array, written as a length followed by the
        // value.
        dest.writeBooleanArray(new boolean[]{needReport});
        dest.writeBooleanArray(new boolean[]{isSilence});
        dest.writeInt(directedType);
        dest.writeString(contributionId);
        dest.writeBooleanArray(new boolean[]{isBurn});
        dest.writeString(cloudfileName);
        dest.writeString(cloudfileSize);
        dest.writeString(cloudfileUrl);
    }

    public static final Parcelable.Creator<CloudfileSession> CREATOR = new Parcelable.Creator<CloudfileSession>() {

        @Override
        public CloudfileSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            CloudfileSession result = new CloudfileSession();
            // A single scratch array is reused for all three flags, and readBooleanArray throws if
            // the stored length is not 1. Because the flags are interleaved with other fields,
            // each read must stay at its exact position.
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
            result.directedType = source.readInt();
            result.contributionId = source.readString();
            source.readBooleanArray(booleanArray);
            result.isBurn = booleanArray[0];
            result.cloudfileName = source.readString();
            result.cloudfileSize = source.readString();
            // This is the last field; anything added after it must also be appended at the end of
            // writeToParcel.
            result.cloudfileUrl = source.readString();
            return result;
        }

        @Override
        public CloudfileSession[] newArray(int size) {
            return new CloudfileSession[size];
        }
    };

    public static CloudfileSession fromJson(String json) {
        return JsonUtils.fromJson(json, CloudfileSession.class);
    }
}
