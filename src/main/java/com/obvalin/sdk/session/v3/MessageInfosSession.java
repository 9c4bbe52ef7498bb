/*
 * Wraps an array of history messages so it can pass through an Android Parcel or be built from
 * JSON with fromJson. The Creator rebuilds the array that writeToParcel wrote.
 */
package com.obvalin.sdk.session.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

public class MessageInfosSession implements Parcelable, Serializable {

	/** 历史消息 */
	public MessageInfo[] messages;

	public static final Creator<MessageInfosSession> CREATOR = new Creator<MessageInfosSession>() {

		@Override
		public MessageInfosSession[] newArray(int arg0) {
			return new MessageInfosSession[arg0];
		}

		@Override
		public MessageInfosSession createFromParcel(Parcel in) {
			MessageInfosSession mr = new MessageInfosSession();
			// The generic read returns Parcelable[], so Arrays.copyOf converts it into a typed
			// MessageInfo[] of the same length. When the read yields null, messages stays null
			// instead of becoming an empty array.
			Parcelable[] datas = in.readParcelableArray(MessageInfo.class
					.getClassLoader());

			if (datas != null) {
				mr.messages = Arrays.copyOf(datas, datas.length,
						MessageInfo[].class);
			}
			return mr;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(messages, 0);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MessageInfosSession{");
		sb.append(", messages='").append(messages).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static MessageInfosSession fromJson(String json){
		return JsonUtils.fromJson(json, MessageInfosSession.class);
	}
}
