package com.vector.licensing.client.codemeter;

/**
 * <p>
 * Exception to be thrown when the remote access code is incorrect or when the container is not
 * accessible.
 * </p>
 *
 */

public class RemoteAccessFailedException extends RuntimeException {
}
