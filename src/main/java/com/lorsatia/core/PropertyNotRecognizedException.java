package com.lorsatia.core;

/**
 * Indicates that a property name is not recognized by the pipeline or its parser.
 */
public class PropertyNotRecognizedException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String propertyName;

  public PropertyNotRecognizedException(String message, String propertyName) {
    super(message);
    this.propertyName = propertyName;
  }

  /**
   * @return the property's name
   */
  public String getPropertyName() {
    return propertyName;
  }
}
