/*
 * Marks a format problem in PD configuration as a PDConfigurationException subtype, passing
 * message, cause or both straight to the matching superclass constructor.
 */
package com.lorsatia.cores9api;

public class DynamicPDFormatException extends PDConfigurationException {
  private static final long serialVersionUID = 1L;
  public DynamicPDFormatException(String message) {
    super(message);
  }

  public DynamicPDFormatException(Throwable cause) {
    super(cause);
  }

  public DynamicPDFormatException(String message, Throwable cause) {
    super(message, cause);
  }

}
