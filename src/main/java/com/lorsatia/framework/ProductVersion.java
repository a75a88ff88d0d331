package com.lorsatia.framework;

/**
 * The name and version of a product.
 */
public interface ProductVersion {

  String getName();

  String getFilename();

  int getMajor();

  int getMinor();

  String getPatch();
}
