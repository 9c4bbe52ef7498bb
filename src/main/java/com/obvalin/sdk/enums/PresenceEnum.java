/*
 * Presence states with their integer codes; unlike the other code enums, fromInt here never
 * returns null.
 */
package com.obvalin.sdk.enums;

/**
 * V3用户在线状态，见GetPresenceResult.presence
 */
public enum PresenceEnum {

	OFFLINE(0),
	ONLINE(1),
	;

	private int code;

	PresenceEnum(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static PresenceEnum fromInt(int code) {
		for (PresenceEnum type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		// An unknown code, such as 2 or -1, falls back to OFFLINE rather than null.
		return PresenceEnum.OFFLINE;
	}

}
