/*
 * Maps user info lookup outcomes to the numeric codes 200, 404 and 500. value() and toString()
 * return the code, and fromInt() maps a code back to its constant.
 */
package com.obvalin.sdk.session.v3;

public enum UserInfoStates {

    OK (200),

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
     * @return {@link UserInfoStates}
     */
    public static UserInfoStates fromInt(int value) {
        // An unmatched code, for example 403, returns null rather than throwing.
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

    private UserInfoStates(int stateCode) {
        this.statusCode = stateCode;
    }

    private int statusCode = 0;

    @Override
    public String toString() {
        return String.valueOf(statusCode);
    }
}
