/*
 * Holds this category's emoji array, which this class leaves null.
 */
package com.obvalin.rongtalk.ui.emoji.data;

import com.obvalin.rongtalk.ui.emoji.Emojicon;

public class Nature {
	public static Emojicon[] DATA = null;
}
