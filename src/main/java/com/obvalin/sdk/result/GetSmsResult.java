/*
 * Result that adds a sessionId to the inherited id, errorCode and errorExtra, built from JSON or
 * moved as a Parcel. Its parcel layout is the three inherited values followed by sessionId, read
 * back in that order by the Creator.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class GetSmsResult extends ActionResult implements Parcelable, Serializable {
    public String sessionId;
    public static final Parcelable.Creator<GetSmsResult> CREATOR = new Parcelable.Creator<GetSmsResult>() {
        @Override
        public GetSmsResult createFromParcel(Parcel source) {
            // Order must mirror writeToParcel: id, errorCode, errorExtra, then sessionId.
            GetSmsResult result = new GetSmsResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.sessionId = source.readString();
            return result;
        }

        @Override
        public GetSmsResult[] newArray(int size) {
            return new GetSmsResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorExtra);
        dest.writeString(this.sessionId);
    }

    /**
     * Field mapping from JSON is handled by JsonUtils for this class.
     */
    public static GetSmsResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, GetSmsResult.class);
    }
}
