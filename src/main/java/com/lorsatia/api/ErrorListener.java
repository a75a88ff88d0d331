package com.lorsatia.api;

/**
 * This interface is used for handling errors that occur in processing.  Processing exceptions
 * can occur if a processing operation can not be completed.
 */

public interface ErrorListener {

  /**
   * Receive notification of a recoverable error
   *
   * <p>
   * Whether the processing continues can be decided dependent on the error code
   * and the severity of the error.
   * </p>
   *
   * @param exception the error exception
   * @throws LorsaTiaProcessingException - Can throw an exception to prevent the process continuing.
   **/

  public void error(LorsaTiaProcessingException exception) throws LorsaTiaProcessingException;
  
  /**
   * Receive notification of a warning
   *
   * <p>
   * Whether the processing continues can be decided by the user of the interface
   * dependent on the error code and the severity of the error.
   * </p>
   *
   * @param exception the error exception
   * @throws LorsaTiaProcessingException - Can throw an exception to prevent the process continuing.
   **/

  public void warning(LorsaTiaProcessingException exception) throws LorsaTiaProcessingException;

  /**
   * Receive notification of a fatal error
   *
   * @param exception the error exception
   * @throws LorsaTiaProcessingException - Can throw an exception to prevent the process continuing.
   **/

  public void fatalError(LorsaTiaProcessingException exception) throws LorsaTiaProcessingException;
  
   /**
   * Returns a Boolean which indicates whether or not a fatal error has been detected.
   * 
   * @return true if a fatal error has been detected or false otherwise
   **/
  public boolean getFatalDetected ();
}
