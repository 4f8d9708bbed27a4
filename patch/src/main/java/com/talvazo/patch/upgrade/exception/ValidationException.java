package com.talvazo.patch.upgrade.exception;

/**
 * A patch file or directory given to apply that fails validation, found before any patch is
 * applied.
 */
public class ValidationException extends Exception {

	public ValidationException(String s) {
		super(s);
	}

}
