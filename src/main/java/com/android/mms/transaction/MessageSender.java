/*
 * Implemented by SmsMessageSender and MmsMessageSender, both of which return true or throw, so
 * failure comes only as MmsException.
 */
package com.android.mms.transaction;

import com.google.android.interrcsmms.MmsException;

/**
 * Sends the messages that wait in the stores; true when a send was started.
 */
public interface MessageSender {
    boolean sendMessage(long token) throws MmsException;
}
