package com.vector.licensing.client.model;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/** Container types for {@link IContainer} */
public enum ContainerType {

  /** CmContainer with containertype Local */
  LOCAL("Local"),

  /** CmContainer with containertype Dongle */
  DONGLE("Dongle");

  private final String name;

  /**
   * Built once at class load. Duplicate names would make toMap throw and the enum would fail to
   * load.
   */
  private static final Map<String, ContainerType> nameMap =
      Arrays.stream(ContainerType.values())
          .collect(Collectors.toMap(ContainerType::getName, t -> t));

  /**
   * Constructor
   *
   * @param name String containing the name
   */
  ContainerType(final String name) {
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
   * Returns the ContainerType with the given name. If the name does not associate with any known
   * ContainerType type, Local will be returned. I.e. this method guarantees to never return null.
   *
   * @param name The name associated with a type
   * @return ContainerType associated with name
   */
  @SuppressWarnings("unused")
  public static ContainerType byName(final String name) {
    // The match is case-sensitive. "dongle" gives LOCAL, not DONGLE, because any unmatched name
    // falls back to LOCAL.
    return nameMap.getOrDefault(name, ContainerType.LOCAL);
  }
}
