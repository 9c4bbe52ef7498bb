/*
 * Two member roles paired with the integers stored in the ROLE column; valueOf(int) maps 1 and 2
 * back and returns null for anything else.
 */
package com.quavora.ucp.data;

public enum GroupRole {

    CHAIRMAN(1), PARTICIPANT(2);

    private final int value;

    GroupRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GroupRole valueOf(int value) {
        switch (value) {
            case 1:
                return CHAIRMAN;
            case 2:
                return PARTICIPANT;
            default:
                return null;
        }
    }


}
