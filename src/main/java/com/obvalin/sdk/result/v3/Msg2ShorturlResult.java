/*
 * Result of turning a message into a short link, sent as a Parcel or parsed from JSON. Both
 * strings follow the shared header in the order imdnId, then shorturl. CREATOR must read them in
 * the same order because readString carries no field names.
 */
package com.obvalin.sdk.result.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 短链接的回调，imdnId为请求时传入的消息id
 */
public class Msg2ShorturlResult extends ActionResult implements Parcelable, Serializable {
    /**
     * Ties this result back to the message the request was made for.
     */
    public String imdnId;
    public String shorturl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(errorCode);
        dest.writeString(errorExtra);
        dest.writeString(imdnId);
        // A null shorturl is written as a null string and reads back as null.
        dest.writeString(shorturl);
    }

    public static final Parcelable.Creator<Msg2ShorturlResult> CREATOR = new Parcelable.Creator<Msg2ShorturlResult>() {

        @Override
        public Msg2ShorturlResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            Msg2ShorturlResult result = new Msg2ShorturlResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.imdnId = source.readString();
            result.shorturl = source.readString();
            return result;
        }

        @Override
        public Msg2ShorturlResult[] newArray(int size) {
            return new Msg2ShorturlResult[size];
        }
    };

    public static Msg2ShorturlResult fromJson(String json) {
        return JsonUtils.fromJson(json, Msg2ShorturlResult.class);
    }
}
