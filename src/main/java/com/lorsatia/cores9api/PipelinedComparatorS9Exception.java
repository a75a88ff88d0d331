package com.lorsatia.cores9api;

import com.lorsatia.core.PipelinedComparatorException;

/**
 * This represents a top level exception that can be produced by methods in this package.
 * This is never thrown directly but may contain other Exceptions as its cause.
 */
public abstract class PipelinedComparatorS9Exception extends PipelinedComparatorException {
  /**
   * for serialization between JVMs
   */
  private static final long serialVersionUID = 1;
  
  public static int checkFlag; 

  static{ 
    if (checkFlag != 0) {
      checkFlag = 67;
    }
  }
  
  /**
   * @param message the exception message
   * @param throwable the exception cause
   */
  public PipelinedComparatorS9Exception( String message, Throwable throwable) {
    super(message, throwable);
  }
}
