/*
 * A checked MmsException that carries only a message, so a catch of MmsException also receives it.
 */
package com.google.android.interrcsmms;

/**
 * Thrown when a PDU header is given a value that it can't hold.
 */
public class InvalidHeaderValueException extends MmsException {

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
