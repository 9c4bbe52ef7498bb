/*
 * Holds fixed column indexes for reading a combined SMS/MMS cursor; MessageItem reads each field
 * at the index stored here.
 */
package com.obvalin.rongtalk.message;

/**
 * Column positions of the SMS/MMS rows in the chat's message cursor. They follow the projection
 * that WorkingConversation builds for the SMS segment: _id, transport_type, thread_id, then the
 * SMS columns, then the MMS columns, and sub_id last when two SIM cards are in use.
 */
public class ColumnsMap {
    public int mColumnMsgId = 0;
    public int mColumnMsgType = 1;

    public int mColumnSmsAddress = 3;
    public int mColumnSmsBody = 4;
    public int mColumnSmsDate = 5;
    public int mColumnSmsType = 8;
    public int mColumnSmsStatus = 9;
    public int mColumnSmsErrorCode = 11;

    public int mColumnMmsSubject = 12;
    public int mColumnMmsDate = 14;
    public int mColumnMmsMessageType = 17;
    public int mColumnMmsMessageBox = 18;
    public int mColumnMmsErrorType = 21;
    public int mColumnMmsStatus = 23;

    /**
     * MessageItem reads this column only when the cursor has more than 25 columns, so a cursor
     * without it leaves the subscription at -1.
     */
    public int mColumnSubId = 25;
}
