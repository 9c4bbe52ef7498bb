/*
 * Group states paired with the integers 1 to 7 that Groups writes into and reads from the groups
 * table's STATE column.
 */
package com.quavora.ucp.data;

public enum GroupStatus {

    INVITED(1),
    INITIATED(2),
    STARTED(3),
    TERMINATED(4),
    CLOSED_BY_USER(5),
    ABORTED(6),
    FAILED(7);

    private final int value;

    GroupStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverse lookup by stored integer. Any value outside 1 to 7 returns null, which
     * Groups.readEntity passes into the state field unchanged.
     */
    public static GroupStatus valueOf(int value) {
        switch (value) {
            case 1:
                return INVITED;
            case 2:
                return INITIATED;
            case 3:
                return STARTED;
            case 4:
                return TERMINATED;
            case 5:
                return CLOSED_BY_USER;
            case 6:
                return ABORTED;
            case 7:
                return FAILED;
            default:
                return null;
        }
    }


}
