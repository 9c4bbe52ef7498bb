/*
 * Group operations and their integer codes. fromInt returns the matching constant, or null for a
 * code such as 4 or 0.
 */
package com.obvalin.sdk.enums;

/**
 * 群操作，见GroupOpResult.op
 */
public enum GroupOpEnum {

	CREATE_GROUP(1),
	JOIN_GROUP(2),
	EXIT_GROUP(3),
	;

	private int code;

	GroupOpEnum(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static GroupOpEnum fromInt(int code) {
		for (GroupOpEnum type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
