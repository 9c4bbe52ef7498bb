/*
 * Carries one text message: addressing, chat and directed type codes, a send time, the imdnId,
 * delivery flags, an optional contribution id, the body and cc numbers. Ints and strings go
 * straight into the Parcel. Each boolean is wrapped in a one-element boolean array. CREATOR must
 * follow the exact interleaving of ints, strings and boolean arrays in writeToParcel, or every
 * later field reads garbage. fromJson builds it from JSON.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 文本消息。sendTime为秒；ccNumber为群聊抄送号码，以;分隔
 */
public class TextMessageSession implements Parcelable, Serializable {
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
    public String content;
    public String ccNumber;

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
        // needReport and isSilence are written back to back, then directedType and contributionId,
        // then isBurn. This interleaving is mirrored exactly on the read side.
        dest.writeBooleanArray(new boolean[]{needReport});
        dest.writeBooleanArray(new boolean[]{isSilence});
        dest.writeInt(directedType);
        dest.writeString(contributionId);
        dest.writeBooleanArray(new boolean[]{isBurn});
        dest.writeString(content);
        dest.writeString(ccNumber);
    }

    public static final Parcelable.Creator<TextMessageSession> CREATOR = new Parcelable.Creator<TextMessageSession>() {

        @Override
        public TextMessageSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            TextMessageSession result = new TextMessageSession();
            // One one-element buffer serves all three flags. Each value is copied into its field
            // before the next readBooleanArray overwrites it. The length must stay 1 to match the
            // arrays written.
            boolean[] booleanArray = new boolean[1];
            result.id = source.readInt();
            result.from = source.readString();
            result.to = source.readString();
            result.chatType = source.readInt();
            // sendTime is an int, so it holds values up to 2147483647 and nothing finer than the
            // unit it was given in.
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
            result.content = source.readString();
            result.ccNumber = source.readString();
            return result;
        }

        @Override
        public TextMessageSession[] newArray(int size) {
            return new TextMessageSession[size];
        }
    };

    public static TextMessageSession fromJson(String json) {
        return JsonUtils.fromJson(json, TextMessageSession.class);
    }
}
