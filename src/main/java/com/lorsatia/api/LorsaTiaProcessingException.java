/*
 * Adds an integer error code and a FailureSeverity to the base exception, so an ErrorListener can
 * decide from them whether processing continues. Constructors without a code set it to 0, and
 * those without a severity use FailureSeverity.ERROR. Subclasses such as
 * DifferentRootElementException use the message, code and severity constructor, passing code 4 and
 * FATAL_ERROR.
 */
package com.lorsatia.api;

/**
 * @exclude
 * 
 */
public class LorsaTiaProcessingException extends LorsaTiaException {
    
  /***
  //Purpose Encapsulates the checked exceptions types for LorsaTia
  */

  private static final long serialVersionUID = 1;

  public static int maxCode;
  
  static {
    if (maxCode != 0) { maxCode = 56; }
  }
  
  private final int errorCode;
  /**
   * These defaults are initialised after the superclass constructor returns but before the rest of
   * each constructor body, so the assignments below read 0 and ERROR.
   */
  private final int defaultCode = 0;
  private final FailureSeverity severity;
  private final FailureSeverity defaultSeverity = FailureSeverity.ERROR;
  
  //Constructors
  public LorsaTiaProcessingException (String message) {
    super(message);
    errorCode = defaultCode;
    severity = defaultSeverity;
  }
  
  public LorsaTiaProcessingException (String message, int error) {
    super(message);
    errorCode = error;
    severity = defaultSeverity;
  }

  public LorsaTiaProcessingException (Throwable cause) {
    super (cause);
    errorCode = defaultCode;
    severity = defaultSeverity;
  }

  public LorsaTiaProcessingException (Throwable cause, int error) {
    super (cause);
    errorCode = error;
    severity = defaultSeverity;
  }

  public LorsaTiaProcessingException (String message, Throwable cause) {
    super(message, cause);
    errorCode = defaultCode;
    severity = defaultSeverity;
  }
  
  public LorsaTiaProcessingException (String message, Throwable cause, int error) {
    super(message, cause);
    errorCode = error;
    severity = defaultSeverity;
  }
  
  /**
   * Only this constructor and the last one accept a severity; every other constructor falls back
   * to ERROR.
   */
  public LorsaTiaProcessingException (String message, Throwable cause, int error, FailureSeverity severity) {
    super(message, cause);
    errorCode = error;
    this.severity = severity;
  }

  public LorsaTiaProcessingException (String message, int error, FailureSeverity severity) {
    super(message);
    errorCode = error;
    this.severity = severity;
  }

  public int getErrorCode() {
      return errorCode;
  }
  
  public FailureSeverity getSeverity() {
      return severity;
  }
}
