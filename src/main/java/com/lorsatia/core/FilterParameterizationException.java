package com.lorsatia.core;

/**
 * Indicates that a parameter could not be set on a filter.
 */
public class FilterParameterizationException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String parameterName;
  private final int aggregatePosition;
  private final PipelineIOIdentifier pipelineId;

  public FilterParameterizationException(String message, Throwable t, String parameterName) {
    this(message, t, parameterName, -1, null);
  }

  public FilterParameterizationException(String message, Throwable t, String parameterName,
                                         int aggregatePosition, PipelineIOIdentifier pipelineId) {
    super(message, t);
    this.parameterName = parameterName;
    this.aggregatePosition = aggregatePosition;
    this.pipelineId = pipelineId;
  }

  /**
   * @return the name of the parameter that could not be set
   */
  public String getParameterName() {
    return parameterName;
  }

  /**
   * @return the position of the filter in its pipeline, or {@code -1} if none was given
   */
  public int getAggregatePosition() {
    return aggregatePosition;
  }

  public PipelineIOIdentifier getPipelineId() {
    return pipelineId;
  }
}
