/*
 * Result of sending a message: the inherited id, errorCode and errorExtra plus the local imdnId
 * and a returned file path. It has the same five-value parcel layout as the fetch-file result,
 * read and written in one order, and fromJson leaves decoding to JsonUtils.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 
 * 发送消息的回调
 */
public class MessageResult extends ActionResult implements Parcelable, Serializable {
    public static final Parcelable.Creator<MessageResult> CREATOR = new Parcelable.Creator<MessageResult>() {
        @Override
        public MessageResult createFromParcel(Parcel source) {
            // Two ints then three strings, in writeToParcel order; a null filePath, as for
            // messages without a file, reads back as null.
            MessageResult result = new MessageResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.imdnId = source.readString();
            result.filePath = source.readString();
            return result;
        }

        @Override
        public MessageResult[] newArray(int size) {
            return new MessageResult[size];
        }

    };
    /** 本地imdnId， id字段为本次callback的id */
    public String imdnId;
    /** 发送图片/表情成功后返回的uuid文件地址 */
    public String filePath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorExtra);
        // imdnId before filePath, matching the Creator; keep both sides in step when adding
        // fields.
        dest.writeString(this.imdnId);
        dest.writeString(this.filePath);
    }

    public static MessageResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, MessageResult.class);
    }

}
