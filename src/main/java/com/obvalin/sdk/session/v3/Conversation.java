/*
 * Holds a conversation id and its base sequence id. It is passed between components either through
 * an Android Parcel or by parsing JSON with fromJson. Writing and reading the Parcel use the same
 * field order.
 */
package com.obvalin.sdk.session.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class Conversation implements Parcelable, Serializable {

	/** 会话Id */
	public String convId;

	/** 单序号基点 */
	public String maxSoleId;

	public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {

		@Override
		public Conversation[] newArray(int arg0) {
			return new Conversation[arg0];
		}

		@Override
		public Conversation createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel wrote them, convId then maxSoleId.
			// Reordering either side alone would silently swap the two strings.
			Conversation cv = new Conversation();
			cv.convId = in.readString();
			cv.maxSoleId = in.readString();
			return cv;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(convId);
		dest.writeString(maxSoleId);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Conversation{");
		sb.append("convId='").append(convId).append('\'');
		sb.append(", maxSoleId='").append(maxSoleId).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static Conversation fromJson(String json){
		return JsonUtils.fromJson(json, Conversation.class);
	}
}
