/*
 * Reports the outcome of fetching a multimedia attachment: the inherited id, errorCode and
 * errorExtra plus the local imdnId and the saved file path. It is built from JSON, passed as a
 * Parcel or serialized, and the Creator and writeToParcel share one five-value order.
 */
package com.obvalin.sdk.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 获取多媒体消息附件的回调
 * 
 * @see #filePath
 */
public class FetchFileResult extends ActionResult implements Parcelable, Serializable {
    public static final Parcelable.Creator<FetchFileResult> CREATOR = new Parcelable.Creator<FetchFileResult>() {
        @Override
        public FetchFileResult createFromParcel(Parcel source) {
            // Two ints then three strings, matching writeToParcel; a filePath written as null, as
            // after a failed fetch, reads back as null.
            FetchFileResult result = new FetchFileResult();
            result.id = source.readInt();
            result.errorCode = source.readInt();
            result.errorExtra = source.readString();
            result.imdnId = source.readString();
            result.filePath = source.readString();
            return result;
        }

        @Override
        public FetchFileResult[] newArray(int size) {
            return new FetchFileResult[size];
        }

    };
    /** 本地imdnId，{@link #id} 字段为本次callback的id */
    public String imdnId;
    /** 获取成功时候取得文件本地地址 */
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
        // imdnId precedes filePath here and in the Creator; keep the pair in the same order on
        // both sides.
        dest.writeString(this.imdnId);
        dest.writeString(this.filePath);
    }

    /**
     * Decoding from JSON is done entirely by JsonUtils.
     */
    public static FetchFileResult fromJson(String jsonStr) {
        return JsonUtils.fromJson(jsonStr, FetchFileResult.class);
    }
}
