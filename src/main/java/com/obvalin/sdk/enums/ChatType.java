/*
 * Maps conversation types to the integer codes stored in the database. fromInt scans values() and
 * returns null for a code with no match, such as 7.
 */
package com.obvalin.sdk.enums;

/**
 * 会话类型，数值存入UCP数据库的CHAT_TYPE列
 */
public enum ChatType {

	//一对一
	SINGLE(1),
	//群聊
	GROUP(2),
	//群发
	BROADCAST(3),
	//公众号
	PUBLICACCOUNT(4),
	//定向推送给自己的其他终端
	DIRECTED(5),
	//投诉
	COMPLAINT(6),
	;

	private int code;

	ChatType(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static ChatType fromInt(int code) {
		for (ChatType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
