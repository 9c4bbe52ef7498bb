/*
 * Describes one terminal logged in to the same account, using three strings and no shared header.
 * writeToParcel and CREATOR use the order epid, clientType, clientVersion. Since all three are
 * strings, a mismatch would not fail; it would silently swap values.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 登录同一账号的终端
 */
public class EndPoint implements Parcelable, Serializable {
    public String epid;
    public String clientType;
    public String clientVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(epid);
        dest.writeString(clientType);
        dest.writeString(clientVersion);
    }

    public static final Parcelable.Creator<EndPoint> CREATOR = new Parcelable.Creator<EndPoint>() {

        @Override
        public EndPoint createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            EndPoint result = new EndPoint();
            // Any of the three may be null; readString returns null where writeString wrote a
            // null.
            result.epid = source.readString();
            result.clientType = source.readString();
            result.clientVersion = source.readString();
            return result;
        }

        @Override
        public EndPoint[] newArray(int size) {
            return new EndPoint[size];
        }
    };

    @Override
    public String toString() {
        // Null fields print as "null" through string concatenation.
        return "EndPoint{" + "epid=" + epid + ", " + "clientType=" + clientType + ", " + "clientVersion=" + clientVersion + "}";
    }

    /**
     * Builds a single endpoint from JSON through JsonUtils.
     */
    public static EndPoint fromJson(String json) {
        return JsonUtils.fromJson(json, EndPoint.class);
    }
}
