/*
 * Unchecked exception whose package-private constructor limits creation to this package.
 */
package com.vector.licensing.client.codemeter;

/**
 * InvalidVLALFormatException
 *
 */
public class InvalidVlalFormatException extends RuntimeException {

    InvalidVlalFormatException(String message) {
        super(message);
    }

}
