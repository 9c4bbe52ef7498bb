/*
 * Result of provisioning, holding the assigned userId and a nested UserInfo. It is carried in a
 * Parcel or parsed from JSON, and the writer and CREATOR share one field order: the header, then
 * userId, then userinfo.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.result.v3.UserInfo;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * provision的回调
 */
public class ProvisionResult extends ActionResult implements Parcelable, Serializable {
    public int userId;
    public UserInfo userinfo;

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
        // writeParcelable records the object's class name ahead of its fields, or writes a null
        // marker, so a null userinfo reads back as null.
        dest.writeParcelable(userinfo, flags);
    }

    public static final Parcelable.Creator<ProvisionResult> CREATOR = new Parcelable.Creator<ProvisionResult>() {

        @Override
        public ProvisionResult createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            ProvisionResult result = new ProvisionResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.userId = source.readInt();
            // UserInfo's class loader lets the reader resolve the class name that was written
            // ahead of the nested fields.
            result.userinfo = source.readParcelable(UserInfo.class.getClassLoader());
            return result;
        }

        @Override
        public ProvisionResult[] newArray(int size) {
            return new ProvisionResult[size];
        }
    };

    public static ProvisionResult fromJson(String json) {
        return JsonUtils.fromJson(json, ProvisionResult.class);
    }
}
