/*
 * Message transport kinds, each tied to an integer. fromInt maps -1 and 1 to 6 back to a constant
 * and returns null for anything else. toString returns that integer as text, so concatenation
 * yields "3" for RCSIP rather than the constant name.
 */
package com.quavora.ucp.data;

public enum MessageType {

    NONE(-1),
    V3IP(1),
    V3FREESMS(2),
    RCSIP(3),
    RCSFREESMS(4),
    ONEPERCENT(5),
    V3TORCSSMS(6);


    private int value;

    MessageType(int val){
        value = val;
    }

    public int value(){
        return value;
    }

    public static MessageType fromInt(int value){
        switch (value){
            case -1:
                return NONE;
            case 1:
                return V3IP;
            case 2:
                return V3FREESMS;
            case 3:
                return RCSIP;
            case 4:
                return RCSFREESMS;
            case 5:
                return ONEPERCENT;
            case 6:
                return V3TORCSSMS;
            default:
                return null;
        }
    }

    @Override
    public String toString(){
        return String.valueOf(value);
    }
}
