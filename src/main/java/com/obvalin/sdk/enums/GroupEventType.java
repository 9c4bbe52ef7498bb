/*
 * Group event kinds with their integer codes. fromInt finds the constant by its code and returns
 * null for anything unmatched, such as 0.
 */
package com.obvalin.sdk.enums;

/**
 * 群事件，见GroupEventSession.eventType
 */
public enum GroupEventType {

	//被邀请入群
	INVITED(1),
	//被踢出群
	BOOTED(2),
	//群被解散
	DISMISSED(3),
	;

	private int code;

	GroupEventType(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static GroupEventType fromInt(int code) {
		for (GroupEventType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
