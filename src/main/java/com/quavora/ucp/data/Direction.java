/*
 * Maps a message direction to the int that is stored for it, and back.
 */
package com.quavora.ucp.data;

/**
 * 消息方向。数值存入DIRECTION列，列的默认值2即Out。
 */
public enum Direction {
    /** 收到的 */
    In(1),
    /** 自己发出的 */
    Out(2);

    private final int mValue;

    Direction(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Reverse of getValue(). Unknown numbers give null.
     */
    public static Direction valueOf(int n) {
        // Overloads the enum's valueOf(String). Any int other than 1 or 2, such as 0, gives null,
        // so callers must handle it.
        switch (n) {
            case 1:
                return In;
            case 2:
                return Out;
            default:
                return null;
        }
    }
}
