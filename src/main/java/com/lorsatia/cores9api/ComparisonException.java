package com.lorsatia.cores9api;

/**
 * Thrown to indicate that an Exception occurred due to a problem with the comparison coordinator
 * or due to any part of the comparison which does not originate from within a filter
 * with a published exception.
 */
public class ComparisonException extends PipelinedComparatorS9Exception {

  private static final long serialVersionUID=1L;

  /**
     *
     * @param message A message describing the exception.
     * @param cause The throwable which caused this exception.
     */
  public ComparisonException(String message, Throwable cause) {
    super(message, cause);
  }

}
