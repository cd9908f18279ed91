/*
 * Checked exception raised when a JSON reply cannot be mapped into the expected response type.
 */
package com.vector.licensing.client.com.rest;

public class ParseException extends Exception {
    private static final long serialVersionUID = -202158131809781652L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
