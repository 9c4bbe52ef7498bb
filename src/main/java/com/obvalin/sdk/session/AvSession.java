/*
 * Audio or video call event reduced to an int id and a number. It meets SessionListener's
 * Parcelable bound, so it can travel in that broadcast's bundle, and it can also be parsed from
 * JSON. writeToParcel and CREATOR use the same two-field order, with no shared header.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 音视频通话
 */
public class AvSession implements Parcelable, Serializable {
    public int id;
    public String number;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(number);
    }

    public static final Parcelable.Creator<AvSession> CREATOR = new Parcelable.Creator<AvSession>() {

        @Override
        public AvSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            AvSession result = new AvSession();
            result.id = source.readInt();
            // number may be null; writeString and readString keep a null as null.
            result.number = source.readString();
            return result;
        }

        @Override
        public AvSession[] newArray(int size) {
            return new AvSession[size];
        }
    };

    public static AvSession fromJson(String json) {
        return JsonUtils.fromJson(json, AvSession.class);
    }
}
