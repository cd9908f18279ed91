package com.vector.licensing.client.model;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/** Scope types for {@link ILicense} */
public enum LicenseScopeType {
  DEVICE_LOCKED("DeviceLocked"),
  NAMED_USER("NamedUser"),
  DEVICE_LOCKED_ASSIGNED("DeviceLockedAssigned"),
  UNDEFINED("Undefined");

  private final String name;

  /**
   * Keyed by the text name, such as "DeviceLocked", not the constant name. Duplicate names would
   * make the enum fail to load.
   */
  private static final Map<String, LicenseScopeType> nameMap =
      Arrays.stream(LicenseScopeType.values())
          .collect(Collectors.toMap(LicenseScopeType::getName, t -> t));

  /**
   * Constructor
   *
   * @param name String containing the name
   */
  LicenseScopeType(final String name) {
    this.name = name;
  }

  /**
   * Return the name associated with this type
   *
   * @return name associated with this type
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the LicenseScopeType with the given name. If the name does not associate with any known
   * LicenseScopeType type, UNDEFINED will be returned. I.e. this method guarantees to never return
   * null.
   *
   * @param name The name associated with a type
   * @return LicenseScopeType associated with name
   */
  public static LicenseScopeType byName(final String name) {
    // The match is case-sensitive, so "deviceLocked" gives UNDEFINED, the same result as the real
    // "Undefined".
    return nameMap.getOrDefault(name, LicenseScopeType.UNDEFINED);
  }
}
