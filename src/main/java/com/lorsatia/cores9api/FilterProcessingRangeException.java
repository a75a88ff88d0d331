package com.lorsatia.cores9api;

import com.lorsatia.core.PipelineIOIdentifier;

/**
 * Exception encountered when processing an item in the input that spans
 * a start and end aggregate position.
 */
public class FilterProcessingRangeException extends FilterProcessingException {
  private static final long serialVersionUID = 1L;

  private final int startPosition;
  private final int endPosition;

  /**
   * Exception encountered when processing an item in the input that spans
   * a start and end aggregate position.
   * 
   * @param message
   *          an explanation of the error condition in this filter
   * @param cause
   *          the exception that is causing the error (if present)
   * @param locationId          a document location identifier
   * @param startPosition
   *          the starting aggregate position
   * @param endPosition
   *          the ending aggregate position
   */
  public FilterProcessingRangeException(String message, Throwable cause,
      PipelineIOIdentifier locationId, int startPosition, int endPosition) {
    super(message, cause, locationId);
    this.startPosition = startPosition;
    this.endPosition = endPosition;
  }

  /**
   * @return the start aggregate position.
   */
  public int getStartPosition() {
    return startPosition;
  }

  /**
   * @return the end aggregate position.
   */
  public int getEndPosition() {
    return endPosition;
  }

}
