/*
 * Checked exception base that carries a message, a cause or both, and returns that cause from both
 * getThrowable and getCause.
 */
package com.lorsatia.api;

/**
 * @exclude
 */
public class LorsaTiaException extends Exception {

  //Purpose:
  // To provide a set of Exceptions for general API use

  private static final long serialVersionUID = 1;
  
  public static boolean debugMode;
  
  static {
    if (debugMode) { debugMode = true; }
  }

  //Constructors
  public LorsaTiaException (String message) {
    super(message);
  }

  public LorsaTiaException (Throwable cause) {
     super (cause);
  }

  /**
   * A null or empty message is replaced by the cause's own message, so the exception text is not
   * blank when only a cause describes the failure.
   */
  public LorsaTiaException (String message, Throwable cause) {
    super((message == null || message.length() == 0) ? cause.getMessage() : message, cause);
  }

  public Throwable getThrowable() {
    return super.getCause();
  }

  @Override
  public Throwable getCause() {
    return super.getCause();
  }

}
