/*
 * Reports a licensing failure at ERROR severity with fixed code 9, from a message and optionally a
 * wrapped cause.
 */
package com.lorsatia.api;

public class LicenseContentException extends LicenseException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 9;

  public LicenseContentException(String message) { 
    super(message, errorCode, FailureSeverity.ERROR);
  }
  
  /**
   * Keeps the cause so callers can reach the underlying failure.
   */
  public LicenseContentException(String message, Throwable initCause) {
    super(message, initCause, errorCode, FailureSeverity.ERROR);
  }

}
