/*
 * Holds a major and minor number as shorts and parses them from "major.minor" text. Versions
 * compare by value, so equal versions match in hash-based collections.
 */
package com.vector.licensing.client.model;

/** Wibu version number */
public class Version {

  /**
   * The whole string must be digits, a dot and digits. For example "6.90" passes, while "6",
   * "6.9.1" and "-1.0" fail.
   */
  private static final String PATTERN = "[1-9]*[0-9]+\\.[0-9]+";

  private final short major;
  private final short minor;

  /**
   * Constructor
   *
   * @param major Major-version
   * @param minor Minor-version
   */
  public Version(final short major, final short minor) {
    this.major = major;
    this.minor = minor;
  }

  public short getMinor() {
    return minor;
  }

  public short getMajor() {
    return major;
  }

  /**
   * Create a {@link Version} from a version string
   *
   * @param versionString String containing the version
   * @return {@link Version} object for the given version string
   */
  public static Version of(final String versionString) {
    // The null test comes first so matches is never called on null.
    if (versionString == null || !versionString.matches(PATTERN)) {
      throw new IllegalArgumentException("Illegal format.");
    } else {
      try {
        // split takes a regular expression, so the dot is escaped to split on a literal dot.
        final String[] majorMinor = versionString.split("\\.");
        final short major = Short.parseShort(majorMinor[0]);
        final short minor = Short.parseShort(majorMinor[1]);

        if (major < 0 || minor < 0) {
          return null;
        }

        return new Version(major, minor);
      } catch (final Exception e) {
        // Numbers above Short.MAX_VALUE, such as "40000.1", pass the pattern but make parseShort
        // throw, which ends up here.
        throw new IllegalArgumentException("Illegal format.", e);
      }
    }
  }

  @Override
  public String toString() {
    // Leading zeros are dropped: "06.07" parses to 6 and 7 and prints as "6.7", equal to
    // Version.of("6.7").
    return String.format("%d.%d", getMajor(), getMinor());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // For 6.9 this gives 31 * (31 * 1 + 6) + 9 = 1156.
    result = prime * result + getMajor();
    result = prime * result + getMinor();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // getClass is used instead of instanceof, so an instance of a subclass never equals a plain
    // Version.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Version other = (Version) obj;
    if (getMajor() != other.getMajor()) {
      return false;
    }
    if (getMinor() != other.getMinor()) {
      return false;
    }
    return true;
  }

}
