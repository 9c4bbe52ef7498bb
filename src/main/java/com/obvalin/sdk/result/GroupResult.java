/*
 * Group operation result with only groupUri and the int op beyond the inherited id, errorCode and
 * errorExtra. Its parcel holds two ints, two strings and a final int, written and read in the same
 * order, and fromJson hands decoding to JsonUtils.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 群操作的回调，{@link #op} 为操作类型
 */
public class GroupResult extends ActionResult implements Parcelable, Serializable {
    public String groupUri;
    /**
     * Defaults to 0 on a new instance, so 0 also covers the unset case.
     */
    public int op;

    public static final Parcelable.Creator<GroupResult> CREATOR = new Parcelable.Creator<GroupResult>() {
        @Override
        public GroupResult createFromParcel(Parcel source) {
            GroupResult groupResult = new GroupResult();
            groupResult.id = source.readInt();
            groupResult.errorCode = source.readInt();
            groupResult.errorExtra = source.readString();
            groupResult.groupUri = source.readString();
            // op closes the layout as an int, matching the last writeInt in writeToParcel.
            groupResult.op = source.readInt();
            return groupResult;
        }

        @Override
        public GroupResult[] newArray(int size) {
            return new GroupResult[size];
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
        dest.writeString(this.groupUri);
        dest.writeInt(this.op);
    }

    public static GroupResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, GroupResult.class);
    }
}
