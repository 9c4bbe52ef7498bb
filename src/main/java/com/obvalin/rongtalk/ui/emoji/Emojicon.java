/*
 * Pairs an emoji string with a drawable resource id, built only through three static factories; it
 * is the item type of the grids and the value stored in the resource table.
 */
package com.obvalin.rongtalk.ui.emoji;

import java.io.Serializable;

public class Emojicon implements Serializable {

	private static final long serialVersionUID = 1L;
	private String emoji;
	private int resourceId;
	/**
	 * Zero means not yet known; getCodePoint fills it in on first call.
	 */
	private int codePoint = 0;

	/**
	 * 使用其构造方式, 或者{@link #fromCodePoint(int, int)}, {@link #fromChar(char, int)}, {@link #fromChars(String, int)} 来制定 这个表情对象的 emoji, resourceId
	 */
	private Emojicon() {
	}

	public static Emojicon fromCodePoint(int emojicon, int resourceId) {
		Emojicon e = new Emojicon();
		e.emoji = newString(emojicon);
		e.codePoint = emojicon;
		e.resourceId = resourceId;
		return e;
	}

	public static Emojicon fromChar(char emojicon, int resourceId) {
		Emojicon e = new Emojicon();
		e.emoji = Character.toString(emojicon);
		e.codePoint = emojicon;
		e.resourceId = resourceId;
		return e;
	}

	/**
	 * Leaves codePoint at zero, so getCodePoint derives it from the string later.
	 */
	public static Emojicon fromChars(String emojicon, int resourceId) {
		Emojicon e = new Emojicon();
		e.emoji = emojicon;
		e.resourceId = resourceId;
		return e;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getEmoji() {
		return emoji;
	}

	public int getCodePoint() {
		// For a fromChars string longer than two chars this gives -1; otherwise the first code
		// point is kept only if it needs a surrogate pair, so a two-char U+1F604 string gives
		// 0x1F604 and a one-char U+263A string gives -1.
		if (this.codePoint == 0) {
			if (this.emoji.length() > 2) {
				this.codePoint = -1;
			} else {
				this.codePoint = this.emoji.codePointAt(0);
				if (this.codePoint < 0x10000) {
					this.codePoint = -1;
				}
			}
		}
		return this.codePoint;
	}

	public static final String newString(int emojicon) {
		// A code point up to 0xFFFF fits one char; above that toChars returns its two-char
		// surrogate pair.
		if (Character.charCount(emojicon) == 1) {
			return String.valueOf((char) emojicon);
		} else {
			return new String(Character.toChars(emojicon));
		}
	}
}
