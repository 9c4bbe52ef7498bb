/*
 * Checked exception type whose constructors pass a message, a cause, or both straight to
 * Exception.
 */
package com.obvalin.sdk.dapi;

public class UWSException extends Exception {

	public UWSException() {
		super();
	}

	public UWSException(String message) {
		super(message);
	}

	public UWSException(String message, Throwable cause) {
		super(message, cause);
	}

	public UWSException(Exception ex) {
		super(ex);
	}

}
