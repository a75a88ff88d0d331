package com.lorsatia.cores9api;

import com.lorsatia.core.PipelineIOIdentifier;

/**
 * Exception encountered when processing an item in the input at
 * a single aggregate position.
 */
public class FilterProcessingSingleException extends FilterProcessingException {

  private static final long serialVersionUID = 1L;
  private final int aggregatePosition;
  private final String filterSource;

  
  /**
   * @param message
   *          an explanation of the error condition in this filter
   * @param cause
   *          the exception that is causing the error (if present)
   * @param locationId
   *          a document location identifier
   * @param aggregatePosition
   *          the aggregate position
   * @param filterSource
   *          the filter source               
   */
  public FilterProcessingSingleException(String message, Throwable cause,
      PipelineIOIdentifier locationId, int aggregatePosition, String filterSource) {
    super(message, cause, locationId);
    this.aggregatePosition = aggregatePosition;
    this.filterSource = filterSource;
  }

  /**
   * @return the filter source.
   */
  public String getFilterSource() {
    return filterSource;
  }
  
  /**
   * @return the aggregate position.
   */
  public int getAggregatePosition() {
    return aggregatePosition;
  }
}
