package com.lorsatia.cores9api.config;

/**
 * What a comparison does with a table that is not valid: compares it as ordinary content, or fails.
 */
public enum InvalidTableBehaviour {
  COMPARE_AS_CONTENT, FAIL;

  /**
   * @param value the name of a value, or null
   * @return the value of that name, or COMPARE_AS_CONTENT for null
   * @throws IllegalArgumentException if no value has that name
   */
  public static InvalidTableBehaviour getInvalidTableBehaviour(String value) {
    return value == null ? COMPARE_AS_CONTENT : valueOf(value);
  }
}
