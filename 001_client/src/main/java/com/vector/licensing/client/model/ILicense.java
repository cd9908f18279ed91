/*
 * Declares read access to one license. It covers the product code and version range, expiry and
 * borrow dates, quantity, scope and binding, and owner data. It has checks of whether the license
 * may be activated, reactivated or borrowed on a given kind of device or container. It also gives
 * the transit histories as CodeMeter library entries. setLicenseId is its only mutator.
 */
package com.vector.licensing.client.model;

import com.wibu.CodeMeter.CodeMeter;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.function.Consumer;

public interface ILicense {

  /**
   * Hands the license handle to the consumer as a Long instead of returning it.
   */
  void withHandle(final Consumer<Long> consumer);

  long getProductCode();

  Version getMinVersion();

  Version getMaxVersion();

  String getText();

  LocalDateTime getFinalExpirationDate();

  LocalDateTime getExpirationDate();

  LocalDateTime getBorrowedUntilDate();

  int getReactivationPeriod();

  long getVectorLicenseId();

  long getLicenseId();

  void setLicenseId(final long id);

  long getQuantity();

  String getScope();

  long getNoOfCommitter();

  String getLicenseRestriction();

  String getLicenseType();

  LicenseBinding getLicenseBinding();

  boolean isActive();

  boolean isBorrowed();

  String getOwner();

  String getUserName();

  long getNameListId();

  boolean isPerpetual();

  boolean isMigration();

  boolean isActivatable();

  boolean isReactivateable();

  boolean isAllowedToActivate();

  /**
   * Container-specific form of isAllowedToActivate, checked against the given container.
   */
  boolean isAllowedToActivate(IContainer container);

  void requiredActivationAllowed(IContainer container);

  boolean isActivatableInVM();

  boolean isActivatableOnDongle();

  boolean isActivatableOnPC();

  boolean isActivatableOnVNI();

  boolean isBorrowable();

  boolean isAssignedToDevice(IContainer container);

  boolean isBorrowExpired();

  boolean isBorrowRepairRequired();

  /**
   * Entries use the CodeMeter library's CMLTHISTORY type directly, so callers depend on that
   * library too.
   */
  Collection<CodeMeter.CMLTHISTORY> getInPushTransit();

  Collection<CodeMeter.CMLTHISTORY> getInReturnTransit();
}
