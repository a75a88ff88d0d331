package com.lorsatia.license;

/**
 * Names the licence that a product needs: its feature, where its licence file lies, and the
 * product version that the licence must cover.
 */
public class ElementKey {

  final String feature;
  final String fileName;
  final String resourceName;
  final int majorVersion;
  final int minorVersion;
  final String patchVersion;

  /**
   * @param feature the licensed feature
   * @param fileName the licence file, looked for in the working directory or at this path
   * @param resourceName the licence file as a class path resource
   * @param majorVersion the product's major version
   * @param minorVersion the product's minor version
   * @param patchVersion the product's patch version
   */
  public ElementKey(String feature, String fileName, String resourceName, int majorVersion,
      int minorVersion, String patchVersion) {
    this.feature = feature;
    this.fileName = fileName;
    this.resourceName = resourceName;
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.patchVersion = patchVersion;
  }

  @Override
  public String toString() {
    return feature + " " + majorVersion + "." + minorVersion + patchVersion;
  }
}
