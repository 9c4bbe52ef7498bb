/*
 * Reports the result of a sync as a status code plus a failure reason. It can be passed as an
 * Android Parcel or parsed from JSON through fromJson.
 */
package com.obvalin.sdk.session.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class SyncSession implements Parcelable, Serializable {

	/** 状态码 */
	public int statusCode;

	/** 失败原因 */
	public String reason;

	public static final Creator<SyncSession> CREATOR = new Creator<SyncSession>() {

		@Override
		public SyncSession[] newArray(int arg0) {
			return new SyncSession[arg0];
		}

		@Override
		public SyncSession createFromParcel(Parcel in) {
			SyncSession mb = new SyncSession();
			// The int is read before the string because writeToParcel writes statusCode first.
			// Both sides must change together, or the values will be misread.
			mb.statusCode = in.readInt();
			mb.reason = in.readString();
			return mb;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(statusCode);
		dest.writeString(reason);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SyncSession{");
		sb.append("statusCode='").append(statusCode).append('\'');
		sb.append(", reason='").append(reason).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static SyncSession fromJson(String json){
		return JsonUtils.fromJson(json, SyncSession.class);
	}
}
