/*
 * Carries an integer event code, such as the EVENT_ constants below, together with string
 * arguments in extras. The single-string constructors wrap their value in a one-element array, and
 * toString prints the event number and the array contents.
 */
package com.quavora.ucp.data;

import java.util.Arrays;

/**
 * Notification消息对象
 */
public class NotificationMessage {
    public static final int EVENT_NONE = 1;
    public static final int EVENT_REMOVE_MEMBER_FROM_BROADCAST_LIST = 2;
    public static final int EVENT_ADD_MEMBER_TO_BROADCAST_LIST = 3;
    public static final int EVENT_CHANGE_GROUP_OWNER = 4;
    public static final int EVENT_ADD_MEMBER_TO_GROUP = 5;
    public static final int EVENT_REMOVE_MEMBER_FROM_GROUP = 6;
    public static final int EVENT_SOMEBODY_IS_REMOVED_FROM_GROUP = 7;
    public static final int EVENT_INVITING_SOMEBODY = 8;
    
    
    public int event;

    /**
     * Tags the message EVENT_NONE.
     */
    public NotificationMessage(String extra) {
        this.event = EVENT_NONE;
        this.extras = new String[1];
        this.extras[0] = extra;
    }
    public NotificationMessage(int _event ,String _extras) {
        this.event = _event;
        this.extras = new String[1];
        this.extras[0] = _extras;
    }
    
    /**
     * Keeps the caller's array itself, so later changes to it show through; a null array prints as
     * null in toString.
     */
    public NotificationMessage( int _event ,String[] _extras) {
        this.event = _event;
        this.extras = _extras;
    }


    public String[] extras;
    

    @Override
    public String toString() {
        return "NotificationMessage{" +
                "event=" + event +
                ", extras=" + Arrays.toString(extras) +
                '}';
    }
}
