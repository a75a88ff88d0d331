package com.lorsatia.core;

/**
 * Indicates that the pipeline cannot read an input Source of the given class.
 */
public class UnsupportedSourceException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final Class<?> sourceClass;

  public UnsupportedSourceException(String message, Class<?> sourceClass) {
    super(message);
    this.sourceClass = sourceClass;
  }

  /**
   * @return the class of the Source
   */
  public Class<?> getSourceClass() {
    return sourceClass;
  }
}
