package com.android.mms.transaction;

import com.google.android.interrcsmms.MmsException;

/**
 * Sends one prepared message (SMS, MMS or RCS); token is the sender's thread or message id.
 */
public interface MessageSender {
    boolean sendMessage(long token) throws MmsException;
}
