package com.lorsatia.core;

/**
 * Indicates that a recognized property cannot take the proposed value.
 */
public class PropertySettingNotSupportedException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String propertyName;
  private final Class<?> proposedClass;
  private final Class<?> expectedClass;

  public PropertySettingNotSupportedException(String message, String propertyName, Class<?> proposedClass, Class<?> expectedClass) {
    super(message);
    this.propertyName = propertyName;
    this.proposedClass = proposedClass;
    this.expectedClass = expectedClass;
  }

  /**
   * @return the property's name
   */
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * @return the class of the value that was proposed
   */
  public Class<?> getProposedClass() {
    return proposedClass;
  }

  /**
   * @return the class of value that the property expects
   */
  public Class<?> getExpectedClass() {
    return expectedClass;
  }
}
