/*
 * File message event: the common message fields of the session types, followed by file details
 * (content type, name, size, local and thumbnail paths, transfer id, hash and link). It is sent as
 * a Parcel of nineteen fields in a fixed order that CREATOR mirrors, or built from JSON through
 * fromJson.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 文件消息。contentType为ContentType的值，filePath为空表示文件尚未下载，transferId和hash用于下载
 */
public class FTMessageSession implements Parcelable, Serializable {
    public int id;
    public String from;
    public String to;
    public int chatType;
    public int sendTime;
    public String imdnId;
    public boolean needReport;
    public boolean isSilence;
    public int directedType;
    public String contributionId;
    public boolean isBurn;
    /**
     * Raw ContentType code; ContentType.fromInt returns null for an unknown value.
     */
    public int contentType;
    public String fileName;
    public int fileSize;
    public String filePath;
    public String thumbnailPath;
    public String transferId;
    public String hash;
    public String originalLink;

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
        // Flags are written as one-element boolean arrays: a length int followed by the value as
        // an int.
        dest.writeBooleanArray(new boolean[]{needReport});
        dest.writeBooleanArray(new boolean[]{isSilence});
        dest.writeInt(directedType);
        dest.writeString(contributionId);
        dest.writeBooleanArray(new boolean[]{isBurn});
        dest.writeInt(contentType);
        dest.writeString(fileName);
        dest.writeInt(fileSize);
        dest.writeString(filePath);
        dest.writeString(thumbnailPath);
        dest.writeString(transferId);
        dest.writeString(hash);
        dest.writeString(originalLink);
    }

    public static final Parcelable.Creator<FTMessageSession> CREATOR = new Parcelable.Creator<FTMessageSession>() {

        @Override
        public FTMessageSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            FTMessageSession result = new FTMessageSession();
            // A single scratch array serves all three flag reads, and readBooleanArray throws if
            // the stored length is not 1. Because the flags sit between ints and strings, each
            // read must stay exactly where writeToParcel put its flag.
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
            // Up to this point the fields match those shared with CloudfileSession and
            // EmoticonSession, in the same positions; the file-specific fields start here.
            result.contentType = source.readInt();
            result.fileName = source.readString();
            result.fileSize = source.readInt();
            result.filePath = source.readString();
            result.thumbnailPath = source.readString();
            result.transferId = source.readString();
            result.hash = source.readString();
            // New fields belong after originalLink, both here and in writeToParcel, so that the
            // two sides stay aligned.
            result.originalLink = source.readString();
            return result;
        }

        @Override
        public FTMessageSession[] newArray(int size) {
            return new FTMessageSession[size];
        }
    };

    /**
     * JSON route through JsonUtils, independent of the parcel order.
     */
    public static FTMessageSession fromJson(String json) {
        return JsonUtils.fromJson(json, FTMessageSession.class);
    }
}
