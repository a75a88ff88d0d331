package com.lorsatia.cores9api;

/**
 * A Serialization exception class used to encode any problems encountered in saving the resources specified by a pipeline configuration.
 */
public class PipelineSerializationException  extends PipelinedComparatorS9Exception {
  /**
   * for serialization between JVMs
   */
  private static final long serialVersionUID = 1;
  
  public PipelineSerializationException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
