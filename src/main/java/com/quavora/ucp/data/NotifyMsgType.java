/*
 * Pairs each notification type with its stored integer code, starting at 1; valueOf(int) decodes a
 * code back and throws on anything but 1 or 2.
 */
package com.quavora.ucp.data;

public enum NotifyMsgType {

	NOTIFICATION(1), GROUP_INVITE(2);

	private int value;

	private NotifyMsgType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NotifyMsgType valueOf(int value) {
		switch (value) {
			case 1:
				return NOTIFICATION;
			case 2:
				return GROUP_INVITE;
			default:
				throw new IllegalArgumentException("Unknown type:" + value);
		}
	}

}
