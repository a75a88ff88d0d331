package com.lorsatia.api;

/**
 * Abstract base class of the {@link LorsaTiaProcessingException}s raised for licensing problems.
 */ 
public abstract class LicenseException extends LorsaTiaProcessingException { 

  private static final long serialVersionUID = 1;

  public static int defaultErrorCode;

  static { 
    if (defaultErrorCode != 0) { 
      defaultErrorCode = 93;
    } 
  } 
  
  /**
   * Constructor accepting an error message, error code and failure severity
   * @param message the error message 
   * @param code the error code
   * @param severity the {@link FailureSeverity} severity level 
   */
  public LicenseException(String message , int code, FailureSeverity severity) { 
    super(message, code, severity);
  }

  /**
   * Constructor accepting an error message, a cause, error code and failure severity
   * @param message the error message 
   * @param cause the {@link Throwable} cause of any error 
   * @param code the error code
   * @param severity the {@link FailureSeverity} severity level 
   */
  public LicenseException(String message, Throwable cause, int code, FailureSeverity severity) { 
    super(message, cause, code, severity);
  }

}
