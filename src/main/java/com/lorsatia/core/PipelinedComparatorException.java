package com.lorsatia.core;

import com.lorsatia.api.LorsaTiaException;

/**
 * The base of the exceptions that the pipeline comparator and its configuration throw.
 */
public class PipelinedComparatorException extends LorsaTiaException {

  private static final long serialVersionUID = 1L;

  public PipelinedComparatorException(String message) {
    super(message);
  }

  public PipelinedComparatorException(Throwable t) {
    super(t);
  }

  public PipelinedComparatorException(String message, Throwable t) {
    super(message, t);
  }
}
