package com.lorsatia.core;

/**
 * Exception that indicates the {@link PipelinedComparator} could not be instantiated. 
 */
public class ComparatorInstantiationException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;

  public ComparatorInstantiationException(String message, Throwable t){
    super(message, t);
  }

  public ComparatorInstantiationException(String message){
    super(message);
  }

  public ComparatorInstantiationException(Throwable t){
    super(t);
  }

}
