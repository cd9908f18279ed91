package com.vector.licensing.client.model;

/**
 * Unchecked, so methods may throw it without declaring it.
 */
public class NotActivatableException extends RuntimeException {

  /**
   * Constructor
   *
   * @param message String containing the reason why activation is not possible
   */
  public NotActivatableException(final String message) {
    super(message);
  }
}
