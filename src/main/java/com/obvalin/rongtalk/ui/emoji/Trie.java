/*
 * Stores objects under char sequences in a tree where each node is reached from its parent by one
 * char, kept in a SparseArray. put descends one node per char, creating missing nodes, and sets
 * the content on the node of the key's last char, replacing any earlier value. match descends as
 * far as the key's chars allow and returns the deepest content met on that path. The dump methods
 * cast content to Emojicon, so they need every stored value to be one.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.text.TextUtils;
import android.util.SparseArray;

import com.obvalin.ngcc.utils.NLog;

/**
 * Character trie used to look up emoji by their character sequence.
 */
public class Trie {
	char character;
	SparseArray<Trie> children;
	Object content = null;

	public Trie(char c) {
		this.character = c;
		children = new SparseArray<>();
	}

	public void put(String key, Object content) {
		put(key, 0, content);
	}

	public void put(String key, int index, Object content) {
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key cannot be null or empty");
		}
		if (index >= key.length()) {
			throw new IllegalArgumentException("index cannot be larger than the length of string");
		}

		char c = key.charAt(index);
		Trie child = children.get(c);
		if (child == null) {
			child = new Trie(c);
			children.put(c, child);
		}
		if (index == key.length() - 1) {
			child.content = content;
		} else {
			child.put(key, index + 1, content);
		}
	}

	/**
	 * Returns the content for the longest stored prefix of key starting at index, or null if none.
	 * Example: after put("ab", X), match("abc", 0) reaches node b, finds no 'c' child and returns
	 * X. match("a", 0) finds node a without content and falls back to the root's content, which
	 * put never sets.
	 */
	public Object match(CharSequence key, int index) {
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key cannot be null or empty");
		}
		if (index >= key.length()) {
			throw new IllegalArgumentException("index cannot be larger than the length of string");
		}

		char c = key.charAt(index);
		Trie child = children.get(c);
		if (child != null) {
			if (index == key.length() - 1) {
				return child.content != null ? child.content : this.content;
			} else {
				Object found = child.match(key, index + 1);
				return found != null ? found : this.content;
			}
		} else {
			return this.content;
		}
	}

	public void dumpAll(int l) {
		String indent = "";
		for (int i = 0; i < l; i++) {
			indent += "\t";
		}
		String ct = "null";
		if (content != null) {
			ct = ((Emojicon) content).getEmoji();
		}

		NLog.d("Trie", indent + "c is " + character + "," + (int) character + " content is " + ct);
		int size = children.size();
		for (int i = 0; i < size; i++) {
			int key = children.keyAt(i);
			Trie child = children.get(key);
			child.dumpAll(l + 1);
		}
	}

	public void dumpSelf() {
		String ct = "null";
		if (content != null) {
			ct = ((Emojicon) content).getEmoji();
		}
		NLog.d("Trie", "c is " + character + "," + (int) character + " content is " + ct);
	}
}
