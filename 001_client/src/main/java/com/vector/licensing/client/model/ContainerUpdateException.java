/*
 * Checked exception that carries the container whose update failed and a context string, besides
 * the message and an optional cause.
 */
package com.vector.licensing.client.model;

public class ContainerUpdateException extends Exception {

  private static final long serialVersionUID = 421039131021666603L;

  private final IContainer container;
  private final String context;

  public ContainerUpdateException(String msg, IContainer container, String context) {
    super(msg);
    this.context = context;
    this.container = container;
  }

  public ContainerUpdateException(
      String msg, Throwable cause, IContainer container, String context) {
    super(msg, cause);
    this.context = context;
    this.container = container;
  }

  public String getContext() {
    // Returns an empty string instead of null, so callers can print or join the context without a
    // null check.
    return context == null ? "" : context;
  }

  public IContainer getContainer() {
    return this.container;
  }
}
