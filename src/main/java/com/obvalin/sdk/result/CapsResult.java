/*
 * Carries the result of a capability query across process boundaries as a Parcel, or builds it
 * from JSON through fromJson. writeToParcel writes the ActionResult header, then the number, then
 * eight flags, and CREATOR reads them back in exactly that order. A field added to one side must
 * go into the other at the same position, or every later field is read from the wrong offset.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 能力查询的回调。errorCode为200或480时能力有效，404表示对方不是RCS用户
 */
public class CapsResult extends ActionResult implements Parcelable, Serializable {
    public String number;
    public boolean msg;
    public boolean ft;
    public boolean transientMsg;
    public boolean groupChat;
    public boolean vemoticon;
    public boolean cloudfile;
    public boolean voiceCall;
    public boolean videoCall;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeString(number);
        // Each flag is written as a one-element boolean array: a length of 1, then the value as an
        // int, so true is written as 1, 1.
        dest.writeBooleanArray(new boolean[]{msg});
        dest.writeBooleanArray(new boolean[]{ft});
        dest.writeBooleanArray(new boolean[]{transientMsg});
        dest.writeBooleanArray(new boolean[]{groupChat});
        dest.writeBooleanArray(new boolean[]{vemoticon});
        dest.writeBooleanArray(new boolean[]{cloudfile});
        dest.writeBooleanArray(new boolean[]{voiceCall});
        dest.writeBooleanArray(new boolean[]{videoCall});
    }

    public static final Parcelable.Creator<CapsResult> CREATOR = new Parcelable.Creator<CapsResult>() {

        @Override
        public CapsResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            CapsResult result = new CapsResult();
            // One scratch array is reused for all eight reads. readBooleanArray fills it in place
            // and throws if the stored length is not 1, which holds as long as writeToParcel keeps
            // wrapping each flag on its own.
            boolean[] booleanArray = new boolean[1];
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.number = source.readString();
            source.readBooleanArray(booleanArray);
            result.msg = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.ft = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.transientMsg = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.groupChat = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.vemoticon = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.cloudfile = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.voiceCall = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.videoCall = booleanArray[0];
            return result;
        }

        @Override
        public CapsResult[] newArray(int size) {
            return new CapsResult[size];
        }
    };

    /**
     * Builds the result from a JSON string through JsonUtils instead; the parcel order plays no
     * part here.
     */
    public static CapsResult fromJson(String json) {
        return JsonUtils.fromJson(json, CapsResult.class);
    }
}
