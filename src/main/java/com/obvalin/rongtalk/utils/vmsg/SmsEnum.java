/*
 * Three enums give integer codes for a message's lock state, read state and box. Each constant
 * keeps its code for value(), and the int overload of valueOf maps a code back to its constant.
 */
package com.obvalin.rongtalk.utils.vmsg;

public class SmsEnum {

  public enum smsLock {

    // 短信不锁定
    UNLOCKED(0),
    // 短信锁定
    LOCKED(1);

    private smsLock(int localVal) {
      this.code = localVal;
    }

    private int code;

    /**
     * Returns null for any code other than 0 or 1, e.g. valueOf(2). This overload sits next to the
     * generated valueOf(String).
     */
    public static smsLock valueOf(int localVal) {
      switch (localVal) {
        case 0:
          return UNLOCKED;
        case 1:
          return LOCKED;
      }
      return null;
    }

    public int value() {
      return code;
    }
  }

  public enum smsRead {

    // 短信未读
    UNREAD(0),
    // 短信已读
    READ(1);

    private smsRead(int localVal) {
      this.code = localVal;
    }

    private int code;

    /**
     * Same mapping as smsLock: 0 and 1 map to constants, and any other code gives null.
     */
    public static smsRead valueOf(int localVal) {
      switch (localVal) {
        case 0:
          return UNREAD;
        case 1:
          return READ;
      }
      return null;
    }

    public int value() {
      return code;
    }
  }

  public enum smsType {

    ALL(0), // all messages
    INBOX(1), // received messages
    SENT(2), // sent messages
    DRAFT(3), // drafts
    OUTBOX(4), // outbox
    FAILED(5), // failed outgoing messages
    QUEUED(6); // queued to send

    private smsType(int localVal) {
      this.code = localVal;
    }

    private int code;

    /**
     * Codes 0 to 6 map in order to the constants; anything else, e.g. 7, gives null.
     */
    public static smsType valueOf(int localVal) {
      switch (localVal) {
        case 0:
          return ALL;
        case 1:
          return INBOX;
        case 2:
          return SENT;
        case 3:
          return DRAFT;
        case 4:
          return OUTBOX;
        case 5:
          return FAILED;
        case 6:
          return QUEUED;
      }
      return null;
    }

    public int value() {
      return code;
    }
  }
}
