/*
 * Builds the fixed emoji list for this category. init creates one Emojicon per Unicode code point,
 * paired with the drawable whose name repeats that code point in lowercase hex. It passes each one
 * through EmojiconResourceTable.putEmojicon and stores what that call returns. DATA stays null
 * until init runs, so init must be called before anything reads the array. The array holds 85
 * entries in the order written here, and the resource table receives them in that same order.
 */
package com.obvalin.rongtalk.ui.emoji.data;

import com.obvalin.rongtalk.ui.emoji.Emojicon;
import com.obvalin.rongtalk.ui.emoji.EmojiconResourceTable;
import com.jalvezo.rongxin.R;

public class People {
	/**
	 * Public, mutable static array that any caller can read or replace. It is null before init and
	 * holds the 85 built entries after it. Nothing in this class runs init by itself, so code that
	 * iterates DATA has to allow for null.
	 */
	public static Emojicon[] DATA = null;

	/**
	 * Each call builds a new array and calls putEmojicon again for every entry, so a second call
	 * hands all 85 to the table once more; what the table does with a repeat is decided there.
	 * Java evaluates the whole initializer before the assignment, so DATA changes only after every
	 * putEmojicon call has returned. If one of them throws, DATA keeps its previous value.
	 */
	public static void init() {
		// A Java char holds values only up to 0xFFFF. The six values that fit in one char (0x261D,
		// 0x263A, 0x270A, 0x270B, 0x270C, 0x2728) use fromChar with a char literal, and the other
		// 79, all above 0xFFFF, use fromCodePoint with an int. Each drawable name is emoji_
		// followed by the same hex digits in lowercase, for example 0x1F60A with
		// R.drawable.emoji_1f60a. A new entry must keep the two in step, because nothing here
		// checks that they agree.
		DATA = new Emojicon[] {
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F604, R.drawable.emoji_1f604)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F603, R.drawable.emoji_1f603)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F60A, R.drawable.emoji_1f60a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u263a', R.drawable.emoji_263a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F609, R.drawable.emoji_1f609)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F60D, R.drawable.emoji_1f60d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F618, R.drawable.emoji_1f618)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F61A, R.drawable.emoji_1f61a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F61C, R.drawable.emoji_1f61c)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F61D, R.drawable.emoji_1f61d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F633, R.drawable.emoji_1f633)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F601, R.drawable.emoji_1f601)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F614, R.drawable.emoji_1f614)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F60C, R.drawable.emoji_1f60c)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F612, R.drawable.emoji_1f612)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F61E, R.drawable.emoji_1f61e)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F623, R.drawable.emoji_1f623)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F622, R.drawable.emoji_1f622)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F602, R.drawable.emoji_1f602)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F62D, R.drawable.emoji_1f62d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F62A, R.drawable.emoji_1f62a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F625, R.drawable.emoji_1f625)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F630, R.drawable.emoji_1f630)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F605, R.drawable.emoji_1f605)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F613, R.drawable.emoji_1f613)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F628, R.drawable.emoji_1f628)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F631, R.drawable.emoji_1f631)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F620, R.drawable.emoji_1f620)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F621, R.drawable.emoji_1f621)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F624, R.drawable.emoji_1f624)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F616, R.drawable.emoji_1f616)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F606, R.drawable.emoji_1f606)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F637, R.drawable.emoji_1f637)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F60E, R.drawable.emoji_1f60e)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F634, R.drawable.emoji_1f634)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F47F, R.drawable.emoji_1f47f)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F607, R.drawable.emoji_1f607)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F60F, R.drawable.emoji_1f60f)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F480, R.drawable.emoji_1f480)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F47D, R.drawable.emoji_1f47d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A9, R.drawable.emoji_1f4a9)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F525, R.drawable.emoji_1f525)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u2728', R.drawable.emoji_2728)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F31F, R.drawable.emoji_1f31f)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4AB, R.drawable.emoji_1f4ab)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A5, R.drawable.emoji_1f4a5)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A2, R.drawable.emoji_1f4a2)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A6, R.drawable.emoji_1f4a6)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A7, R.drawable.emoji_1f4a7)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A4, R.drawable.emoji_1f4a4)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4A8, R.drawable.emoji_1f4a8)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F442, R.drawable.emoji_1f442)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F440, R.drawable.emoji_1f440)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F443, R.drawable.emoji_1f443)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F445, R.drawable.emoji_1f445)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F444, R.drawable.emoji_1f444)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44D, R.drawable.emoji_1f44d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44E, R.drawable.emoji_1f44e)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44C, R.drawable.emoji_1f44c)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44A, R.drawable.emoji_1f44a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u270a', R.drawable.emoji_270a)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u270c', R.drawable.emoji_270c)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44B, R.drawable.emoji_1f44b)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u270b', R.drawable.emoji_270b)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F450, R.drawable.emoji_1f450)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F446, R.drawable.emoji_1f446)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F447, R.drawable.emoji_1f447)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F449, R.drawable.emoji_1f449)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F448, R.drawable.emoji_1f448)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F64C, R.drawable.emoji_1f64c)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F64F, R.drawable.emoji_1f64f)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromChar('\u261d', R.drawable.emoji_261d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F44F, R.drawable.emoji_1f44f)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F4AA, R.drawable.emoji_1f4aa)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F646, R.drawable.emoji_1f646)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F645, R.drawable.emoji_1f645)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F481, R.drawable.emoji_1f481)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F64B, R.drawable.emoji_1f64b)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F486, R.drawable.emoji_1f486)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F487, R.drawable.emoji_1f487)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F485, R.drawable.emoji_1f485)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F470, R.drawable.emoji_1f470)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F64E, R.drawable.emoji_1f64e)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F64D, R.drawable.emoji_1f64d)),
				EmojiconResourceTable.putEmojicon(Emojicon.fromCodePoint(0x1F48D, R.drawable.emoji_1f48d))
		};
	}
}
