/*
 * Push media kinds keyed by codes 51 to 53; fromInt converts a code back and toString gives the
 * code as text.
 */
package com.obvalin.sdk.enums;

/**
 * 公众号推送消息类型
 * 
 */
public enum PubMediaTypeEnum {

	//单图文消息
	SINGLEMIX(51),
	//多图文消息
	MULTIMIX(52),
	//卡片消息
	CARD(53),
	
	;

	private int code;

	PubMediaTypeEnum(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static PubMediaTypeEnum fromInt(int code) {
		PubMediaTypeEnum data = null;
		switch (code) {
		case 51:
			data = PubMediaTypeEnum.SINGLEMIX;
			break;
		case 52:
			data = PubMediaTypeEnum.MULTIMIX;
			break;
		case 53:
			data = PubMediaTypeEnum.CARD;
			break;
		// Unknown codes leave data null, so fromInt(50) returns null and callers must check for
		// it.
		default:
			break;
		}
		return data;
	}
	
	@Override
	public String toString() {
		return String.valueOf(this.code);
	}
	
}
