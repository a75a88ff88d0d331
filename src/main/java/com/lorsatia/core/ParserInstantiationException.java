package com.lorsatia.core;

/**
 * Indicates that an XML parser could not be created.
 */
public class ParserInstantiationException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;

  public ParserInstantiationException(String message, Throwable t) {
    super(message, t);
  }
}
