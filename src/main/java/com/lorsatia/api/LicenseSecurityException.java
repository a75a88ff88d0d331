/*
 * Wraps an exception as a code-12, ERROR-severity licensing failure, reusing its message as its
 * own.
 */
package com.lorsatia.api;

public class LicenseSecurityException extends LicenseException {
  
  private static final long serialVersionUID = 1;
  private static final int errorCode = 12;

  public LicenseSecurityException(Exception e) { 
    super(e.getMessage(), e, errorCode, FailureSeverity.ERROR);
  } 
}
