/*
 * Lists license actions, each tied to a display name, and looks an action up from such a name.
 */
package com.vector.licensing.client.model;

public enum ELicenseAction {
  ACTIVATE("Activate"),
  DEACTIVATE("Deactivate"),
  REPAIR("Repair"),
  REACTIVATE("Reactivate"),
  RECEIPT("Receipt"),
  LIST("List"),
  UPDATE("Update"),
  MIGRATE("Migrate"),
  /**
   * The display name differs from the constant name, so lookups must use "MigrationConfirm".
   */
  MIGRATE_CONFIRM("MigrationConfirm"),
  UNKNOWN("Unknown");

  private final String name;

  ELicenseAction(String name) {
    this.name = name;
  }

  /**
   * Get Name
   *
   * @return Name
   */
  public String getName() {
    return name;
  }

  public static ELicenseAction getLicenseAction(final String name) {
    ELicenseAction result = ELicenseAction.UNKNOWN;

    if (name != null) {
      for (ELicenseAction action : values()) {
        // Compares against display names, ignoring case. For example "migrationconfirm" gives
        // MIGRATE_CONFIRM, but "MIGRATE_CONFIRM" or null gives UNKNOWN.
        if (action.getName().equalsIgnoreCase(name)) {
          result = action;
          break;
        }
      }
    }

    return result;
  }
}
