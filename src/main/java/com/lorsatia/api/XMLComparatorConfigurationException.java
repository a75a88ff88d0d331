package com.lorsatia.api;

/**
 * An exception condition that will be thrown if a comparator cannot be configured as requested.
 */
public class XMLComparatorConfigurationException extends LorsaTiaException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new {@link XMLComparatorConfigurationException} with a message.
   * @param msg The message of the exception.
   */
  public XMLComparatorConfigurationException(String msg) {
    super(msg);
  }

  /**
   * Constructs a new {@link XMLComparatorConfigurationException} with a cause.
   * @param e The exception that caused this exception.
   */
  public XMLComparatorConfigurationException(Throwable e) {
    super(e);
  }

  /**
   * Constructs a new {@link XMLComparatorConfigurationException} with a message and a cause.
   * @param msg The message of the exception.
   * @param e The exception that caused this exception.
   */
  public XMLComparatorConfigurationException(String msg, Throwable e) {
    super(msg, e);
  }

}
