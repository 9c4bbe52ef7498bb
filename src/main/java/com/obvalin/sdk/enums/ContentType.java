/*
 * Maps message content types to the integer codes stored in the database. fromInt walks values()
 * in order, so a code with no constant, such as 14, yields null, and callers must check for that
 * before switching on the result.
 */
package com.obvalin.sdk.enums;

/**
 * 消息内容类型，数值存入UCP数据库的CONTENT_TYPE列，会话描述触发器按它取值
 */
public enum ContentType {

	TEXT(1),
	PICTURE(2),
	AUDIO(3),
	LOCATION(4),
	//群通知等本地提示
	NOTIFICATION(5),
	//其他文件
	OTHER(6),
	VCARD(7),
	VIDEO(8),
	//动态表情
	VEMOTICON(9),
	//彩云文件
	CLOUDFILE(10),
	//公众号消息
	PUBLICMSG(11),
	//红包
	REDBAG(12),
	//卡片消息
	CARD(13),
	;

	private int code;

	ContentType(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static ContentType fromInt(int code) {
		for (ContentType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
