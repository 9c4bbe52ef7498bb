/*
 * Login state changes with their integer codes. fromInt looks up the constant by its code and
 * returns null for an unknown value, so a switch on the result needs a null check first.
 */
package com.obvalin.sdk.enums;

/**
 * 登录状态变化，见LoginStateSession.type
 */
public enum LoginStates {

	//已连接
	CONNECTED(1),
	//连接断开
	DISCONNECTED(2),
	//被迫下线，需重新登录
	FORCEOFFLINE(3),
	//账号在别处登录
	REPEATLOGIN(4),
	;

	private int code;

	LoginStates(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static LoginStates fromInt(int code) {
		for (LoginStates type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
