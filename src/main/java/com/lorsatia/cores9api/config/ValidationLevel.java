package com.lorsatia.cores9api.config;

/**
 * How strictly a table is checked before it is compared as a table.
 */
public enum ValidationLevel {
  STRICT, RELAXED;

  /**
   * @param value the name of a value, or null
   * @return the value of that name, or RELAXED for null
   * @throws IllegalArgumentException if no value has that name
   */
  public static ValidationLevel getValidationLevel(String value) {
    return value == null ? RELAXED : valueOf(value);
  }
}
