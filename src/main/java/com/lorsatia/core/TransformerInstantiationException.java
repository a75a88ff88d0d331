package com.lorsatia.core;

/**
 * Indicates that no suitable JAXP TransformerFactory could be created.
 */
public class TransformerInstantiationException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;

  public TransformerInstantiationException(String message) {
    super(message);
  }

  public TransformerInstantiationException(String message, Throwable t) {
    super(message, t);
  }
}
