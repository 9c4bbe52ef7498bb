/*
 * Prefix trie over keypad digits 2 to 9 that stores the index given with a key at every node along
 * that key's path. insert walks or creates one child per digit and records the index on each node
 * it passes. search then only has to reach the node for the typed digits and return its list,
 * which yields every index whose key starts with those digits. clear releases the whole subtree
 * and leaves the node usable as an empty root.
 */
package com.quavora.ucp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class T9Node {

    /**
     * The digit this node stands for; 0 marks a root, which is never matched and holds no indices
     * of its own.
     */
    private byte digit;
    /**
     * One slot per keypad digit 2..9; 0, 1 and other characters have no slot, so getChild and
     * createChild return null for them.
     */
    private T9Node child2, child3, child4, child5, child6, child7,
            child8, child9;
    /**
     * Indices of all keys that pass through this node; null until the first one is added.
     */
    private List<Integer> indices;
    private static int maxDepth = 3;

    public static T9Node createNode() {
        return new T9Node();
    }

    private T9Node() {
        this((byte) 0);
    }

    private T9Node(byte digit) {
        this.digit = digit;
    }

    private T9Node getChild(int digit) {
        T9Node node;
        switch (digit) {
            case 2:
                node = child2;
                break;
            case 3:
                node = child3;
                break;
            case 4:
                node = child4;
                break;
            case 5:
                node = child5;
                break;
            case 6:
                node = child6;
                break;
            case 7:
                node = child7;
                break;
            case 8:
                node = child8;
                break;
            case 9:
                node = child9;
                break;
            default:
                node = null;
        }
        return node;
    }

    private T9Node createChild(int digit) {
        T9Node node;
        switch (digit) {
            case 2:
                child2 = new T9Node((byte) digit);
                node = child2;
                break;
            case 3:
                child3 = new T9Node((byte) digit);
                node = child3;
                break;
            case 4:
                child4 = new T9Node((byte) digit);
                node = child4;
                break;
            case 5:
                child5 = new T9Node((byte) digit);
                node = child5;
                break;
            case 6:
                child6 = new T9Node((byte) digit);
                node = child6;
                break;
            case 7:
                child7 = new T9Node((byte) digit);
                node = child7;
                break;
            case 8:
                child8 = new T9Node((byte) digit);
                node = child8;
                break;
            case 9:
                child9 = new T9Node((byte) digit);
                node = child9;
                break;
            default:
                node = null;
        }
        return node;
    }

    /**
     * Skips an index equal to the last one added, so several keys of one entry inserted back to
     * back record it once. A repeat that is not the last is still added, and search's set removes
     * it.
     */
    private void addIndex(int index) {
        if (null == indices) {
            indices = new ArrayList<Integer>();
            indices.add(index);
        } else {
            int lastIndex = indices.get(indices.size() - 1);
            if (lastIndex != index) {
                indices.add(index);
            }
        }
    }

    /**
     * Records the index here when this non-root node stands for digit, which tells insertAt that
     * this node has consumed the current character.
     */
    private boolean tryAddIndex(long digit, int index) {

        boolean added = false;
        if (this.digit != 0 && this.digit == digit) {
            addIndex(index);
            added = true;
        }

        return added;
    }

    private void clearChildren() {

        if (null != child2) {
            child2.clear();
            child2 = null;
        }

        if (null != child3) {
            child3.clear();
            child3 = null;
        }

        if (null != child4) {
            child4.clear();
            child4 = null;
        }

        if (null != child5) {
            child5.clear();
            child5 = null;
        }

        if (null != child6) {
            child6.clear();
            child6 = null;
        }

        if (null != child7) {
            child7.clear();
            child7 = null;
        }

        if (null != child8) {
            child8.clear();
            child8 = null;
        }

        if (null != child9) {
            child9.clear();
            child9 = null;
        }
    }

    /**
     * Resetting digit to 0 makes any cleared node behave as a root.
     */
    public void clear() {

        if (null != indices) {
            indices.clear();
            indices = null;
        }
        clearChildren();
        digit = 0;
    }

    /**
     * A null or empty key adds nothing.
     */
    public void insert(String key, int index) {

        if (TextUtils.isEmpty(key)) {
            return;
        }

        int length = key.length();
        insertAt(key, length,
                0, index);
    }

    /**
     * Each call runs on the node for the previous digit, with depth still pointing at that digit.
     * Inserting "23" with index 5 from the root: the root cannot take '2', so it enters child2 at
     * depth 0. child2 matches '2', adds 5, steps to '3' and enters its child3 at depth 1, which is
     * the last character, matches and adds 5. A '0', '1' or non-digit has no child, so insertion
     * stops there and the earlier digits keep the index.
     */
    private void insertAt(String key, int length, int depth, int index) {

        if (depth < length) {
            T9Node node;
            int mi;
            if (depth == length - 1) {
                mi = key.charAt(depth) - '0';
                if (!tryAddIndex(mi, index)) {
                    node = getChild(mi);
                    if (null == node) {
                        node = createChild(mi);
                    }

                    if (null != node) {
                        node.addIndex(index);
                    }
                }
            } else {
                mi = key.charAt(depth) - '0';
                if (tryAddIndex(mi, index)) {
                    depth++;
                    mi = key.charAt(depth) - '0';
                }

                node = getChild(mi);
                if (null == node) {
                    node = createChild(mi);
                }

                if (null != node) {
                    node.insertAt(key, length, depth, index);
                }
            }
        }
    }

    /*
     * Search the exact keys
     */
    public Collection<Integer> search(String keys, T9Node root) {

        // LinkedHashSet keeps insertion order and drops repeats. Searching "23" from the root
        // reaches child2, which matches '2' and moves to its child3. At the last digit that node
        // matches and adds its whole list, i.e. every index inserted with a key starting with
        // "23".
        Collection<Integer> indices = new LinkedHashSet<Integer>();
        if (TextUtils.isEmpty(keys)) {
            return indices;
        }

        int length = keys.length();
        searchFromNodes(indices, keys, length, 0, maxDepth, root);

        return indices;
    }

    /**
     * Mirrors insertAt: a node consumes the current digit only when it stands for it and then
     * hands the next offset to the matching child; otherwise the child receives the same offset. A
     * digit with no child ends the walk, and nothing is added for that path.
     */
    private void searchFromNodes(Collection<Integer> indices,
                                  String keys, int length, int offset, int depth,
                                  T9Node root) {

        if (offset < length) {
            int mi;
            T9Node node;
            if (offset == length - 1) {
                mi = keys.charAt(offset) - '0';
                if (mi == digit && digit != 0) {
                    indices.addAll(this.indices);
                } else {
                    node = getChild(mi);
                    if (null != node) {
                        indices.addAll(node.indices);
                    }
                }
            } else {
                mi = keys.charAt(offset) - '0';
                if (mi == digit && digit != 0) {
                    mi = keys.charAt(offset+1) - '0';
                    node = getChild(mi);
                    if (null != node) {
                        node.searchFromNodes(indices, keys, length, offset + 1, maxDepth, root);
                    }
                } else {
                    node = getChild(mi);
                    if (null != node) {
                        node.searchFromNodes(indices, keys, length, offset, maxDepth, root);
                    }
                }
            }
        }
    }
}
