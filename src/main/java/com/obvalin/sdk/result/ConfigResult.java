/*
 * Carries the result of a configuration request: the id, errorCode and errorExtra inherited from
 * ActionResult plus eleven string settings. It can be built from a JSON string with fromJson,
 * passed across processes as a Parcel, or serialized. The Creator and writeToParcel walk the same
 * fourteen values in the same order, inherited ones first, so both must be edited together.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class ConfigResult extends ActionResult implements Parcelable, Serializable {
    public String number;
    public String impi;
    public String token;
    public String version;
    /**
     * Like every setting here this is a string, so any numeric use needs parsing by the caller,
     * who must also handle null.
     */
    public String validity;
    public String maxGroupSize;
    public String maxSizeFt;
    public String profileAddress;
    public String qrcodeAddress;
    public String publicaccountAddress;
    public String messagestoreAddress;

    public static final Parcelable.Creator<ConfigResult> CREATOR = new Parcelable.Creator<ConfigResult>() {
        @Override
        public ConfigResult createFromParcel(Parcel source) {
            // Builds through the no-arg constructor and sets public fields directly, reading two
            // ints then twelve strings in writeToParcel order; one misplaced read shifts every
            // later value.
            ConfigResult result = new ConfigResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.number = source.readString();
            result.impi = source.readString();
            result.token = source.readString();
            result.version = source.readString();
            result.validity = source.readString();
            result.maxGroupSize = source.readString();
            result.maxSizeFt = source.readString();
            result.profileAddress = source.readString();
            result.qrcodeAddress = source.readString();
            result.publicaccountAddress = source.readString();
            result.messagestoreAddress = source.readString();
            return result;
        }

        @Override
        public ConfigResult[] newArray(int size) {
            return new ConfigResult[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited id, errorCode and errorExtra come first, the same leading layout every
        // result class here uses.
        dest.writeInt(this.id);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorExtra);
        dest.writeString(this.number);
        dest.writeString(this.impi);
        dest.writeString(this.token);
        dest.writeString(this.version);
        dest.writeString(this.validity);
        dest.writeString(this.maxGroupSize);
        dest.writeString(this.maxSizeFt);
        dest.writeString(this.profileAddress);
        dest.writeString(this.qrcodeAddress);
        dest.writeString(this.publicaccountAddress);
        dest.writeString(this.messagestoreAddress);
    }

    /**
     * Which JSON keys fill which fields is left to JsonUtils with this class token; the parcel
     * code plays no part.
     */
    public static ConfigResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, ConfigResult.class);
    }

}
