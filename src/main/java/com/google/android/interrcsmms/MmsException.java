/*
 * Keeps only a message and no cause; PduPersister appends the cause's text to the message instead.
 */
package com.google.android.interrcsmms;

/**
 * Thrown when a multimedia message can't be built, stored or sent.
 */
public class MmsException extends Exception {

    public MmsException(String message) {
        super(message);
    }
}
