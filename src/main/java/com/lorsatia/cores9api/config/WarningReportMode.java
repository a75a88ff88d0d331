package com.lorsatia.cores9api.config;

/**
 * How warnings about tables are reported in a comparison's result.
 */
public enum WarningReportMode {
  PROCESSING_INSTRUCTION, COMMENT, NONE;

  /**
   * @param value the name of a value, or null
   * @return the value of that name, or PROCESSING_INSTRUCTION for null
   * @throws IllegalArgumentException if no value has that name
   */
  public static WarningReportMode getWarningReportMode(String value) {
    return value == null ? PROCESSING_INSTRUCTION : valueOf(value);
  }
}
