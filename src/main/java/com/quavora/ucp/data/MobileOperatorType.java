/*
 * Operator kinds numbered 1 to 4. fromInt maps those integers back and returns null otherwise, and
 * toString gives the number as text, for example "2" for MOBILE.
 */
package com.quavora.ucp.data;

public enum MobileOperatorType {

    NONE(1),
    MOBILE(2),
    UNICOM(3),
    TELECOM(4);

    private int value;

    MobileOperatorType(int val){
        value = val;
    }

    public int value(){
        return value;
    }

    public static MobileOperatorType fromInt(int value){
        switch (value){
            case 1:
                return NONE;
            case 2:
                return MOBILE;
            case 3:
                return UNICOM;
            case 4:
                return TELECOM;
            default:
                return null;
        }
    }

    @Override
    public String toString(){
        return String.valueOf(value);
    }
}
