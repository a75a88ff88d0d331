package com.lorsatia.core;

/**
 * Indicates that the identity transformer that writes the output could not be created.
 */
public class IdentityTransformerSetupException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;

  public IdentityTransformerSetupException(String message, Throwable t) {
    super(message, t);
  }
}
