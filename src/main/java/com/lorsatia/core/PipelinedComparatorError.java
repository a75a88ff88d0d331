package com.lorsatia.core;

import com.lorsatia.api.LorsaTiaError;

/**
 * Signals an internal fault of the pipeline comparator that the caller cannot recover from.
 */
public class PipelinedComparatorError extends LorsaTiaError {

  private static final long serialVersionUID = 1L;

  public PipelinedComparatorError(String message) {
    super(message);
  }

  public PipelinedComparatorError(String message, Throwable t) {
    super(message, t);
  }
}
