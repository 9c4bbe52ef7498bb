/*
 * Holds a set of string settings plus one native flag, and carries them across Android Parcel
 * boundaries. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads
 * them back in that same order, so the two must change together. The CREATOR object is how Android
 * rebuilds instances: createFromParcel goes to the Parcel constructor and newArray to createArray.
 */
package com.obvalin.sdk.dapi;

import android.os.Parcel;
import android.os.Parcelable;

public class UserConfig implements Parcelable {

	/**
	 * Android looks up this public static field by name when unparceling; the anonymous creator is
	 * raw-typed, so its overrides return Object and hand off to the typed helpers.
	 */
	public static final Parcelable.Creator<UserConfig> CREATOR = new Parcelable.Creator() {
		public UserConfig[] createArray(int size) {
			return new UserConfig[size];
		}

		public UserConfig readConfig(Parcel source) {
			return new UserConfig(source);
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return readConfig(source);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

	private String imsi;

	private String imei;

	private String storage;

	private boolean isNative;

	private String clientVendor;

	private String clientVersion;

	private String sysPath;

	private String appId;

	public UserConfig() {
	}

	/**
	 * The four trailing fields (clientVendor, clientVersion, sysPath, appId) stay null with this
	 * constructor and are written to the parcel as null.
	 */
	public UserConfig(String imsi, String imei, String storage,
			boolean isNative) {
		this.imsi = imsi;
		this.imei = imei;
		this.storage = storage;
		this.isNative = isNative;
	}

	public UserConfig(String imsi, String imei, String storage,
			boolean isNative, String clientVendor, String clientVersion,
			String sysPath, String appId) {
		this.imsi = imsi;
		this.imei = imei;
		this.storage = storage;
		this.isNative = isNative;
		this.clientVendor = clientVendor;
		this.clientVersion = clientVersion;
		this.sysPath = sysPath;
		this.appId = appId;
	}

	protected UserConfig(Parcel in) {
		this.imsi = in.readString();
		this.imei = in.readString();
		this.storage = in.readString();
		// The flag travels as one byte, 1 for true and 0 for false, so any nonzero value reads
		// back as true.
		this.isNative = in.readByte() != 0;
		this.clientVendor = in.readString();
		this.clientVersion = in.readString();
		this.sysPath = in.readString();
		this.appId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.imsi);
		dest.writeString(this.imei);
		dest.writeString(this.storage);
		dest.writeByte((byte) (this.isNative ? 1 : 0));
		dest.writeString(this.clientVendor);
		dest.writeString(this.clientVersion);
		dest.writeString(this.sysPath);
		dest.writeString(this.appId);
	}

	@Override
	public int describeContents() {
		// Returns 0 because only strings and a byte are written, with no file descriptors.
		return 0;
	}

	@Override
	public String toString() {
		// Only the first four fields are printed; the later four are left out.
		return "UserConfig{" + "imsi='" + imsi + '\'' + ", imei='" + imei
				+ '\'' + ", storage='" + storage + '\'' + ", isNative="
				+ isNative + '}';
	}

	public String getImsi() {
		return imsi;
	}

	public String getImei() {
		return imei;
	}

	public String getStorage() {
		return storage;
	}

	public boolean isNative() {
		return isNative;
	}

	public String getClientVendor() {
		return clientVendor;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getSysPath() {
		return sysPath;
	}

	public String getAppId() {
		return appId;
	}

}
