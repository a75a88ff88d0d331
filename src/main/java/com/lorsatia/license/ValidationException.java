package com.lorsatia.license;

/**
 * A licence was found but could not be validated.
 */
public class ValidationException extends Exception {

  private static final long serialVersionUID = 1;

  public ValidationException(String message) {
    super(message);
  }
}
