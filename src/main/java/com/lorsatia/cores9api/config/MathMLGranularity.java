package com.lorsatia.cores9api.config;

/**
 * How finely MathML is compared: as a whole inline unit, or element by element.
 */
public enum MathMLGranularity {
  INLINE, DETAILED;

  /**
   * @param value the name of a value, or null
   * @return the value of that name, or INLINE for null
   * @throws IllegalArgumentException if no value has that name
   */
  public static MathMLGranularity getMathMLGranularity(String value) {
    return value == null ? INLINE : valueOf(value);
  }
}
