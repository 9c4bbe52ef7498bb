/*
 * Pairs each notification status with its stored integer code; valueOf(int) decodes a code back
 * and throws on anything but 0, 1 or 2.
 */
package com.quavora.ucp.data;

public enum NotifyMsgStatus {
	DEFAULT(0), ACCEPTED(1), REJECTED(2);

	private int value;

	NotifyMsgStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NotifyMsgStatus valueOf(int value) {
		switch (value) {
			case 0:
				return DEFAULT;
			case 1:
				return ACCEPTED;
			case 2:
				return REJECTED;
			default:
				throw new IllegalArgumentException("Unknown type:" + value);
		}
	}
}
