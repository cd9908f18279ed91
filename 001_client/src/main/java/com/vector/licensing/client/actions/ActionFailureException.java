package com.vector.licensing.client.actions;

/**
 * Checked failure of an action; the optional cause keeps the underlying error.
 */
public class ActionFailureException extends Exception {
	private static final long serialVersionUID = 4110189370859983814L;

	public ActionFailureException(String msg) {
		super(msg);
	}
	
	public ActionFailureException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
