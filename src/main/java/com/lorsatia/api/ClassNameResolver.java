package com.lorsatia.api;

/**
 * Resolves the class name that a factory is configured with to the name of the class to load.
 */
public final class ClassNameResolver {

  private ClassNameResolver() {
  }

  /**
   * @param className the configured class name
   * @return the name of the class to load; a configured name is loaded as it is
   */
  public static String resolve(String className) {
    return className;
  }
}
