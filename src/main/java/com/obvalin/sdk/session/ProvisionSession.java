/*
 * Reports provision progress: an id, the number being provisioned, a state code and two success
 * flags. The flags are parcelled as one-element boolean arrays, and CREATOR unpacks them in the
 * order they were written. The object can also be parsed from JSON.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * provision进度，statenum为ProvisionStates的值
 */
public class ProvisionSession implements Parcelable, Serializable {
    public int id;
    public String number;
    public int statenum;
    public boolean isSmsCodeOK;
    public boolean isProvisionOK;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(number);
        dest.writeInt(statenum);
        // Each boolean is wrapped in a one-element array, and the read side expects exactly that
        // length for each.
        dest.writeBooleanArray(new boolean[]{isSmsCodeOK});
        dest.writeBooleanArray(new boolean[]{isProvisionOK});
    }

    public static final Parcelable.Creator<ProvisionSession> CREATOR = new Parcelable.Creator<ProvisionSession>() {

        @Override
        public ProvisionSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            ProvisionSession result = new ProvisionSession();
            // One buffer serves both flag reads. The first value is copied out before the second
            // read overwrites it. The buffer's length must stay 1, because Parcel.readBooleanArray
            // rejects a stored array of any other length.
            boolean[] booleanArray = new boolean[1];
            result.id = source.readInt();
            result.number = source.readString();
            result.statenum = source.readInt();
            source.readBooleanArray(booleanArray);
            result.isSmsCodeOK = booleanArray[0];
            source.readBooleanArray(booleanArray);
            result.isProvisionOK = booleanArray[0];
            return result;
        }

        @Override
        public ProvisionSession[] newArray(int size) {
            return new ProvisionSession[size];
        }
    };

    public static ProvisionSession fromJson(String json) {
        return JsonUtils.fromJson(json, ProvisionSession.class);
    }
}
