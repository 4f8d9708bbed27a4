package com.talvazo.enterprise.cert.exception;

/**
 * Unchecked failure of a command, so it can leave methods that declare nothing.
 */
public class CommandException extends RuntimeException {

	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
