/*
 * Lists message states with the integer codes stored in the database.
 */
package com.quavora.ucp.data;

/**
 * 消息状态
 */
public enum Status {
    sending(1),
    draft(6),
    received(3),
    sent(2),
    failed(4),
    pending(5);

    private final int mValue;

    Status(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Maps a stored code back; codes outside 1 to 6 return null, and declaration order differs
     * from the codes, so ordinal() is not the stored value.
     */
    public static Status valueOf(int n) {
        switch (n) {
            case 1:
                return sending;
            case 2:
                return sent;
            case 3:
                return received;
            case 4:
                return failed;
            case 5:
                return pending;
            case 6:
                return draft;
            default:
                return null;
        }
    }
}
