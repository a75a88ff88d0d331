package com.lorsatia.api;

public class XMLComparatorFactoryConfigurationError extends LorsaTiaError {

  private static final long serialVersionUID = 1L;

  /**
   * Create a new {@link XMLComparatorFactoryConfigurationError} using the given {@link String} as the
   * message.
   * 
   * @param message The error message.
   */
  public XMLComparatorFactoryConfigurationError(String message) {
    super(message);
  }

  /**
   * Create a new {@link XMLComparatorFactoryConfigurationError} using the given {@link Exception} as the
   * error's cause.
   * 
   * @param e The {@link Exception} that caused this error.
   */
  public XMLComparatorFactoryConfigurationError(Exception e) {
    super(e);
  }

  /**
   * Create a new {@link XMLComparatorFactoryConfigurationError} using the given message and cause.
   * 
   * @param message The error message.
   * @param e The {@link Exception} that caused this error.
   */
  public XMLComparatorFactoryConfigurationError(String message, Exception e) {
    super(message, e);
  }
}
