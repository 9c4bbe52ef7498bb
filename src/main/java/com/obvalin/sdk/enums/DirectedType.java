/*
 * Maps push-direction modes to integer codes; toString gives the code as text.
 */
package com.obvalin.sdk.enums;

public enum DirectedType {

	//静默推送
	NONE(0),

	//单独推送
	OTHER(1),

	//pc在线时pc接收，pc不在线时移动端接收
	PC(2),
	
	;

	private int code;

	DirectedType(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}
	
	
	public static DirectedType fromInt(int code) {
		DirectedType status = null;
		switch (code) {
		case 0:
			status = DirectedType.NONE;
			break;
		case 1:
			status = DirectedType.OTHER;
			break;
		case 2:
			status = DirectedType.PC;
			break;
		// Unknown codes fall back to NONE, so fromInt(7) returns NONE rather than null.
		default:
			status = DirectedType.NONE;
			break;
		}
		return status;
	}

	@Override
	public String toString() {
		return String.valueOf(this.code);
	}
	
}
