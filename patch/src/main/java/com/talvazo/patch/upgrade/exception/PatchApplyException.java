/*
 * Checked IOException subtype raised when applying a patch fails, so it travels through the same
 * throws IOException paths as ordinary file errors.
 */
package com.talvazo.patch.upgrade.exception;

import java.io.IOException;

/**
 * 用来表示打补丁的过程中(不是运行或者启动补丁)发生的问题，具体来说是BeanSuiteServer
 * 在apply补丁的过程中遇到的问题
 * 
 */
public class PatchApplyException extends IOException{

	public PatchApplyException() {
		super();
	}

	public PatchApplyException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchApplyException(String s) {
		super(s);
	}

	public PatchApplyException(Throwable cause) {
		super(cause);
	}

}
