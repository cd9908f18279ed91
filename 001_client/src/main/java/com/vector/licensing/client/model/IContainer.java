/*
 * Declares a license container: handle access through callbacks, its licenses, identity data such
 * as serial, firmcode and version, a firmware-style update from a file, and its container type.
 */
package com.vector.licensing.client.model;

import java.util.Collection;
import java.util.function.Consumer;

public interface IContainer {

  void withHandle(final Consumer<Long> consumer);

  void withBoxHandle(final Consumer<Long> consumer);

  Collection<ILicense> getLicenses();

  Collection<ILicense> getLicenses(boolean force);

  String getName();

  String getDeviceName();

  default String getDisplayName() {
    // For a DONGLE container with device name "abc" this gives "Dongle (abc)". A null getType()
    // result would throw NullPointerException here.
    return String.format("%s (%s)", getType().getName(), getDeviceName());
  }

  long getSerialNumber();

  void addLicense(ILicense license);

  boolean contains(ILicense license);

  Version getVersion();

  String getSerial();

  long getFirmcode();

  String serializeAsString();

  /**
   * Failures are reported as the checked ContainerUpdateException, which names this container.
   */
  void update(final String updateFile) throws ContainerUpdateException;

  ContainerType getType();

  boolean isVirtualMachine();
}
