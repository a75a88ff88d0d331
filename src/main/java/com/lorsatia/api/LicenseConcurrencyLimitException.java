/*
 * Reports a licensing failure with a caller-supplied message, fixed error code 16 and fatal
 * severity.
 */
package com.lorsatia.api;

public class LicenseConcurrencyLimitException extends LicenseException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 16;

  public LicenseConcurrencyLimitException(String message) { 
    super(message, errorCode, FailureSeverity.FATAL_ERROR);
  }

}
