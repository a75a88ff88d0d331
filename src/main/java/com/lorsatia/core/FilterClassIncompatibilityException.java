/*
 * Carries the details of a rejected filter class: the class that was proposed, the classes that
 * would have been accepted, and optionally where the filter sits, as an aggregate position and a
 * pipeline location. Three constructors add these details in steps, and the shorter ones fill the
 * missing location data with fallback values.
 */
package com.lorsatia.core;

/**
 * Signals that a proposed filter class is not one of the allowable filter classes.
 */
public class FilterClassIncompatibilityException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final Class<?> proposedFilterClass;
  private final Class<?>[] allowableFilterClasses;
  private final int aggregatePosition;
  private final PipelineIOIdentifier locationId;
  /**
   * Fallback values copied by the shorter constructors, so a caller sees -1 and null when no
   * position or location was given. They are set before any constructor body runs, so reading them
   * there is valid.
   */
  private final int defaultAggregatePosition = -1;
  private final PipelineIOIdentifier defaultLocationId = null;
  
  public FilterClassIncompatibilityException(String message, 
                                             Class<?> proposedFilterClass,
                                             Class<?>[] allowableFilterClasses){
    super(message);
    this.proposedFilterClass = proposedFilterClass;
    this.allowableFilterClasses = allowableFilterClasses;
    this.locationId = defaultLocationId;
    this.aggregatePosition = defaultAggregatePosition;
  }

  public FilterClassIncompatibilityException(String message, 
                                             Class<?> proposedFilterClass,
                                             Class<?>[] allowableFilterClasses,
                                             int aggregatePosition){
   super(message);
   this.proposedFilterClass = proposedFilterClass;
   this.allowableFilterClasses = allowableFilterClasses;
   this.aggregatePosition = aggregatePosition;
   this.locationId = defaultLocationId;
  } 
  
  public FilterClassIncompatibilityException(String message, 
                                             Class<?> proposedFilterClass,
                                             Class<?>[] allowableFilterClasses,
                                             int aggregatePosition,
                                             PipelineIOIdentifier locationId){
   super(message);
   this.proposedFilterClass = proposedFilterClass;
   this.allowableFilterClasses = allowableFilterClasses;
   this.aggregatePosition = aggregatePosition;
   this.locationId = locationId;
  } 
  
  public Class<?> getProposedFilterClass(){
    return proposedFilterClass;
  }

  /**
   * Returns the same array the constructor received, so changes to it show through both
   * references.
   */
  public Class<?>[] getAllowableFilterClasses(){
    return allowableFilterClasses;
  }

  /**
   * Gives -1 when built through the two-argument-class constructor alone.
   */
  public int getAggregatePosition(){
    return aggregatePosition;
  }
  
  public PipelineIOIdentifier getLocationId(){
    return locationId;
  }
}
