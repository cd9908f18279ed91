package com.vector.licensing.client.model;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** License binding types for {@link ILicense} */
public enum LicenseBinding {
  UNKNOWN(-1),
  DEVICE(0),
  USER(1);

  private final long id;

  /**
   * Maps the numeric id to its constant. Ids must stay unique, or toMap fails when the class
   * loads.
   */
  private static final Map<Long, LicenseBinding> idMap =
      Stream.of(values()).collect(Collectors.toMap(b -> b.id, b -> b));

  LicenseBinding(final long id) {
    this.id = id;
  }

  /**
   * Return the LicenseBinding associated with the long id.
   *
   * @param id Long id to search
   * @return LicenseBinding associated with id, LicenseBinding.UNKNOWN if no license binding is
   *     associated with id
   */
  public static LicenseBinding fromLong(final long id) {
    // Example: 5 gives UNKNOWN. -1 gives UNKNOWN too, so an unmatched id cannot be told apart from
    // UNKNOWN's own id.
    return idMap.getOrDefault(id, UNKNOWN);
  }

  /**
   * Returns the LicenseBinding type associated with the name "DEVICE" or "USER". If the name is
   * unknown, LicenseBinding.UNKNOWN will be returned.
   *
   * @param name Binding name
   * @return LicenseBinding type for name
   */
  public static LicenseBinding byName(final String name) {
    // A switch on a null String throws NullPointerException. The match is case-sensitive, so
    // "device" gives UNKNOWN.
    switch (name) {
      case "DEVICE":
        return LicenseBinding.DEVICE;
      case "USER":
        return LicenseBinding.USER;
      default:
        return LicenseBinding.UNKNOWN;
    }
  }
}
