/*
 * Describes one history message: imdnId, sender, recipient, a content type code, the content and
 * the send time. It is parcelled as three strings, an int, a string and an int, and CREATOR reads
 * them back in that order. fromJson builds it from JSON through JsonUtils. toString prints every
 * field, including the full content.
 */
package com.obvalin.sdk.session.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 历史消息
 */
public class MessageInfo implements Parcelable, Serializable {
    public String imdnId;
    public String from;
    public String to;
    public int contentType;
    public String content;
    public int sendTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and ints alternate here, so the read side must use the same type at each
        // position, not just the same field order.
        dest.writeString(imdnId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(contentType);
        dest.writeString(content);
        dest.writeInt(sendTime);
    }

    public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>() {

        @Override
        public MessageInfo createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            MessageInfo result = new MessageInfo();
            result.imdnId = source.readString();
            result.from = source.readString();
            result.to = source.readString();
            result.contentType = source.readInt();
            result.content = source.readString();
            result.sendTime = source.readInt();
            return result;
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    @Override
    public String toString() {
        // content is printed in full, however long it is.
        return "MessageInfo{" + "imdnId=" + imdnId + ", " + "from=" + from + ", " + "to=" + to + ", " + "contentType=" + contentType + ", " + "content=" + content + ", " + "sendTime=" + sendTime + "}";
    }

    public static MessageInfo fromJson(String json) {
        return JsonUtils.fromJson(json, MessageInfo.class);
    }
}
