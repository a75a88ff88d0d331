package com.lorsatia.api;

/**
 * Resolves the name of a method to look up by reflection to the name that the class declares.
 */
public final class MethodNameResolver {

  private MethodNameResolver() {
  }

  /**
   * @param methodName the method's configured name
   * @param c the class that declares the method
   * @param paramTypes the method's parameter types
   * @return the name to look the method up by; a configured name is used as it is
   */
  public static String resolve(String methodName, Class<?> c, Class<?>[] paramTypes) {
    return methodName;
  }
}
