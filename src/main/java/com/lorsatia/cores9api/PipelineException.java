package com.lorsatia.cores9api;

/**
 * Signals a fault in how a pipeline is put together, such as two steps of the same name.
 */
public class PipelineException extends PipelinedComparatorS9Exception {

  private static final long serialVersionUID = 1L;

  public PipelineException(String message, Throwable cause) {
    super(message, cause);
  }
}
