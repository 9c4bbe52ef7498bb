/*
 * Result of a group operation holding groupUri, conversationId, subject and an int op beside the
 * inherited id, errorCode and errorExtra. The parcel layout is two ints, four strings, then op as
 * a final int, and the Creator reads it back in that order; fromJson leaves decoding to JsonUtils.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class GroupOpResult extends ActionResult implements Parcelable, Serializable {
    public String groupUri;
    public String conversationId;
    public String subject;
    /**
     * A new instance starts with op 0, so a 0 here cannot be told apart from a value that was
     * never set.
     */
    public int op;

    public static final Parcelable.Creator<GroupOpResult> CREATOR = new Parcelable.Creator<GroupOpResult>() {

        @Override
        public GroupOpResult createFromParcel(Parcel source) {
            GroupOpResult groupOpResult = new GroupOpResult();
            groupOpResult.id = source.readInt();
            groupOpResult.errorCode = source.readInt();
            groupOpResult.errorExtra = source.readString();
            groupOpResult.groupUri = source.readString();
            groupOpResult.conversationId = source.readString();
            groupOpResult.subject = source.readString();
            // op is read last as an int, matching its final writeInt; reading it earlier or as a
            // string would misalign the stream.
            groupOpResult.op = source.readInt();
            return groupOpResult;
        }

        @Override
        public GroupOpResult[] newArray(int size) {
            return new GroupOpResult[size];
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
        dest.writeString(this.conversationId);
        dest.writeString(this.subject);
        dest.writeInt(this.op);
    }

    /**
     * Returns whatever JsonUtils produces for this class without further checks.
     */
    public static GroupOpResult fromJson(String jsonStr) {
        GroupOpResult groupOpResult = JsonUtils.fromJson(jsonStr, GroupOpResult.class);
        return groupOpResult;
    }
}
