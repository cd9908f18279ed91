/*
 * Lists activation types, each with a display name, and maps a name back to its constant.
 */
package com.vector.licensing.client.model;

public enum EActivationType {
  UNDEFINED("Undefined"),
  PRODUCT("Product"),
  PRODUCT_CODE("ProductCode"),
  VECTOR_LICENSE_ID("VectorLicenseID");

  private final String name;

  EActivationType(String name) {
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

  public static EActivationType getActivationType(final String name) {
    EActivationType result = EActivationType.UNDEFINED;

    if (name != null) {
      for (EActivationType type : values()) {
        // Matching ignores case, so "productcode" gives PRODUCT_CODE. A null or unknown name
        // leaves the result at UNDEFINED, never null.
        if (type.getName().equalsIgnoreCase(name)) {
          result = type;
          break;
        }
      }
    }

    return result;
  }
}
