/*
 * Unchecked exception with no state of its own; all four constructors pass message and cause
 * straight to RuntimeException.
 */
package com.talvazo.patch.upgrade.exception;

public class PatchNameException extends RuntimeException{

	public PatchNameException() {
		super();
	}

	public PatchNameException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchNameException(String s) {
		super(s);
	}

	public PatchNameException(Throwable cause) {
		super(cause);
	}
}
