/*
 * Pairs three statuses with the codes 1 to 3; fromInt returns null for any other code instead of
 * throwing.
 */
package com.quavora.ucp.data;

public enum OppsiteStatus {
	NONE(1), ONLINE(2), OFFLINE(3);

	private int value;

	OppsiteStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public static OppsiteStatus fromInt(int value) {
		switch (value) {
			case 1:
				return NONE;
			case 2:
				return ONLINE;
			case 3:
				return OFFLINE;
			default:
				return null;
		}

	}

	/**
	 * Prints the numeric code, such as "2" for ONLINE, not the constant name.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
