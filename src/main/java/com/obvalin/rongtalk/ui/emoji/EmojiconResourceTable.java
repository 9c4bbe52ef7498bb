/*
 * Holds a static trie keyed by emoji strings; EmojiconUtils queries it at each text offset and
 * treats a null result as no match.
 */
package com.obvalin.rongtalk.ui.emoji;

/**
 * 管理 emoji 与 资源的关系表 and etc
 */
public final class EmojiconResourceTable {

	public final static Trie trie = new Trie('\0');

	public static Emojicon putEmojicon(Emojicon emojicon) {
		trie.put(emojicon.getEmoji(), emojicon);
		return emojicon;
	}

	public static Emojicon search(CharSequence seq, int offset) {
		return (Emojicon) trie.match(seq, offset);
	}
}
