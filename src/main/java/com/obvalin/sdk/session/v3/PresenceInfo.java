/*
 * Carries one client's presence: a presence value, the client type, the client id and the client
 * version. It travels through Android Parcels using writeToParcel and the Creator, or is parsed
 * from JSON by fromJson.
 */
package com.obvalin.sdk.session.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class PresenceInfo implements Parcelable, Serializable {

	/** 输入状态 */
	public int presence;

	/** 客户端类型 */
	public int clientType;

	/** 客户端Id */
	public String clientId;

	/** 客户端版本 */
	public String clientVersion;

	public static final Creator<PresenceInfo> CREATOR = new Creator<PresenceInfo>() {

		@Override
		public PresenceInfo[] newArray(int arg0) {
			return new PresenceInfo[arg0];
		}

		@Override
		public PresenceInfo createFromParcel(Parcel in) {
			PresenceInfo mb = new PresenceInfo();
			// Reads must mirror writeToParcel exactly: clientId, presence, clientType,
			// clientVersion. The two ints sit back to back, so swapping their reads would silently
			// exchange presence and clientType rather than fail.
			mb.clientId = in.readString();
			mb.presence = in.readInt();
			mb.clientType = in.readInt();
			mb.clientVersion = in.readString();
			return mb;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order fixes the layout the Creator expects, so both must change together.
		dest.writeString(clientId);
		dest.writeInt(presence);
		dest.writeInt(clientType);
		dest.writeString(clientVersion);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PresenceInfo{");
		sb.append(", clientId='").append(clientId).append('\'');
		sb.append(", clientType='").append(clientType).append('\'');
		sb.append(", clientVersion='").append(clientVersion).append('\'');
		sb.append(", presence='").append(presence).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static PresenceInfo fromJson(String json){
		return JsonUtils.fromJson(json, PresenceInfo.class);
	}
}
