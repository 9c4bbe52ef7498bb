/*
 * Result of an online presence query for one user. writeToParcel and CREATOR agree on the order
 * header, userId, presence. Because both of those fields are ints, swapping the two writes would
 * not fail; it would silently exchange their values on read.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 在线状态查询的回调，presence为PresenceEnum的值
 */
public class GetPresenceResult extends ActionResult implements Parcelable, Serializable {
    public int userId;
    /**
     * Stored as a raw int. PresenceEnum.fromInt turns it into a constant and maps any unknown code
     * to OFFLINE.
     */
    public int presence;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeInt(userId);
        dest.writeInt(presence);
    }

    public static final Parcelable.Creator<GetPresenceResult> CREATOR = new Parcelable.Creator<GetPresenceResult>() {

        @Override
        public GetPresenceResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            GetPresenceResult result = new GetPresenceResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.userId = source.readInt();
            // Last field read; this must stay the final int that writeToParcel writes.
            result.presence = source.readInt();
            return result;
        }

        @Override
        public GetPresenceResult[] newArray(int size) {
            return new GetPresenceResult[size];
        }
    };

    /**
     * JSON route through JsonUtils, independent of the parcel layout.
     */
    public static GetPresenceResult fromJson(String json) {
        return JsonUtils.fromJson(json, GetPresenceResult.class);
    }
}
