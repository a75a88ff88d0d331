package com.lorsatia.core;

/**
 * Indicates that a filter offers no way to set its parameters.
 */
public class FilterParameterizationNotSupportedException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final Class<?> filterClass;

  public FilterParameterizationNotSupportedException(String message, Throwable t, Class<?> filterClass) {
    super(message, t);
    this.filterClass = filterClass;
  }

  /**
   * @return the class of the filter
   */
  public Class<?> getFilterClass() {
    return filterClass;
  }
}
