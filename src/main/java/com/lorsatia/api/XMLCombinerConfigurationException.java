package com.lorsatia.api;

/**
 * Exception generated if unable to configure the XMLCombiner
 *
 */
public class XMLCombinerConfigurationException extends LorsaTiaException {
  private static final long serialVersionUID = 1L;

  /**
   * A new XMLCombinerConfiguration exception with an appropriate message
   * 
   * @param message the exception message
   */
  public XMLCombinerConfigurationException(String message) {
    super(message);
  }

  /**
   * Create new XMLCombinerConfiguration exception chained from another
   * 
   * @param e the initiating Throwable
   */
  public XMLCombinerConfigurationException(Throwable e) {
    super(e);
  }

  /**
   * A new configuration exception with an appropriate message and a wrapped exception
   * 
   * @param message the exception message
   * @param e the initiating Throwable
   */
  public XMLCombinerConfigurationException(String message, Throwable e) {
    super(message, e);
  }
}
