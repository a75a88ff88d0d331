package com.lorsatia.core;

/**
 * Indicates that a particular filter's class could not be instantiated.
 */
public class FilterClassInstantiationException extends PipelinedComparatorException {

	private static final long serialVersionUID = 1L;
	private final Class<?> filterClass;
	private final int aggregatePosition;
	private final PipelineIOIdentifier locationId;
	private final int defaultAggregatePosition = -1;
	private final PipelineIOIdentifier defaultLocationId = null;
	
	public FilterClassInstantiationException(String message, Throwable t, Class<?> filterClass){
		super(message, t);
		this.filterClass = filterClass;
		this.aggregatePosition = defaultAggregatePosition;
		this.locationId = defaultLocationId;
	}
	public FilterClassInstantiationException(String message,
																					 Throwable t,
																					 Class<?> filterClass,
																					 int aggregatePosition){
		super(message, t);
		this.filterClass = filterClass;
		this.aggregatePosition = aggregatePosition;
		this.locationId = defaultLocationId;
	}
	
	public FilterClassInstantiationException(String message,
			 														Throwable t,
			 														Class<?> filterClass,
			 														int aggregatePosition,
			 														PipelineIOIdentifier pipelineId){
		super(message, t);
		this.filterClass = filterClass;
		this.aggregatePosition = aggregatePosition;
		this.locationId = pipelineId;
	}
	
	/**
	 * The location of the filter that failed to instantiate.
	 * 
	 * @return The location in the pipeline's filter chain, or {@code null} if none was given.
   */
  public PipelineIOIdentifier getLocationId() {
		return this.locationId;
	}
	
	/**
	 * The class object for the filter.
	 * This object identifies the filter's concrete class that failed to
	 * instantiate.
	 * 
	 * @return The filter's class object.
   */
  public Class<?> getFilterClass() {
		return this.filterClass;
	}
	
	/**
	 * This value helps identify the suspect filter when it is
	 * contained within an aggregate group.
	 * 
	 * @return The aggregate position of the filter, or {@code -1} if none was given.
   */
  public int getAggregatePosition() {
		return this.aggregatePosition;
	}
}
