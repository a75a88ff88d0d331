package com.lorsatia.core;

/**
 * Indicates a fatal error in the filters or the comparator while a pipeline runs.
 */
public class PipelineProcessingException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;

  public PipelineProcessingException(String message, Throwable t) {
    super(message, t);
  }
}
