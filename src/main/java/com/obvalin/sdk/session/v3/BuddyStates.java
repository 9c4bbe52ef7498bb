/*
 * Maps buddy lookup outcomes to numeric codes in both directions. value() and toString() give the
 * code, and fromInt() turns a code back into a constant.
 */
package com.obvalin.sdk.session.v3;

public enum BuddyStates {

    OK (200),

    // Not exists
    NotExist (404),

    Failed (500);

    /**
     * enum to int
     *
     * @return int
     */
    public int value() {
        return statusCode;
    }

    /**
     * int to enum
     *
     * @param value
     * @return {@link BuddyStates}
     */
    public static BuddyStates fromInt(int value) {
        // Only 200, 404 and 500 match. Any other code, such as 302, falls through and returns
        // null, so callers must check the result before using it.
        switch (value) {
            case 200:
                return OK;
            case 404:
                return NotExist;
            case 500:
                return Failed;
        }
        return null;
    }

    private BuddyStates(int stateCode) {
        this.statusCode = stateCode;
    }

    private int statusCode = 0;

    @Override
    public String toString() {
        return String.valueOf(statusCode);
    }
}
