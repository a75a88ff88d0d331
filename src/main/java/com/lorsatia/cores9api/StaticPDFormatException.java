/*
 * A PDConfigurationException variant whose three constructors take a message, a cause, or both,
 * each passed unchanged to the superclass.
 */
package com.lorsatia.cores9api;

public class StaticPDFormatException extends PDConfigurationException {
  private static final long serialVersionUID = 1L;

  public StaticPDFormatException(String message) {
    super( message);
  }

  public StaticPDFormatException(Throwable cause) {
    super( cause);
  }

  public StaticPDFormatException(String message, Throwable cause) {
    super( message, cause);
  }
}
