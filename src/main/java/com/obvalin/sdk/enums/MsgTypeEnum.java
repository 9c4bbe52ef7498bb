/*
 * Message types with fixed integer codes read through getCode: text 1, image 2, audio 3.
 */
package com.obvalin.sdk.enums;

/**
 * 消息类型
 */
public enum MsgTypeEnum {
	
	/**
	 * 文本消息
	 */
	Text(1),
	
	/**
	 * 图片消息
	 */
	Image(2),
	
	/**
	 * 语音消息
	 */
	Audio(3);

	private int code;

	MsgTypeEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

}
