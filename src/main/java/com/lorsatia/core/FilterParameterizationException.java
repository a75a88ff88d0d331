package com.lorsatia.core;

/**
 * Indicates that a parameter could not be set on a filter.
 */
public class FilterParameterizationException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String parameterName;

  public FilterParameterizationException(String message, Throwable t, String parameterName) {
    super(message, t);
    this.parameterName = parameterName;
  }

  /**
   * @return the name of the parameter that could not be set
   */
  public String getParameterName() {
    return parameterName;
  }
}
