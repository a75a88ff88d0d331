package com.lorsatia.core;

/**
 * Signals a problem with the configuration of a filter.
 */
public class FilterConfigurationException extends PipelinedComparatorException {
 
  private static final long serialVersionUID = 1L;
  
  private final String filterSource; 
  private final int aggregatePosition;
  private final PipelineIOIdentifier pipelineId;
  private final int defaultAggregatePosition = -1;
  private final PipelineIOIdentifier defaultPipelineId = null;
  
  public FilterConfigurationException(String message,
                                      Throwable t,
                                      String filterSource,
                                      int aggregatePosition,
                                      PipelineIOIdentifier pipelineId){
    super(message, t);
    this.filterSource = filterSource;
    this.aggregatePosition = aggregatePosition;
    this.pipelineId = pipelineId;
  }
  
  public FilterConfigurationException(String message,
          Throwable t,
          String filterSource,
          int aggregatePosition){
    super(message, t);
    this.filterSource = filterSource;
    this.aggregatePosition = aggregatePosition;
    this.pipelineId = defaultPipelineId;
  }
  
  public FilterConfigurationException(String message,
                                      Throwable t,
                                      String filterSource){
    super(message, t);
    this.filterSource = filterSource;
    this.pipelineId = defaultPipelineId;
    this.aggregatePosition = defaultAggregatePosition;
  }
  
  /**
   * The source of the filter whose configuration failed.
   * 
   * @return The filter source.
  */
  public String getFilterSource(){
    return filterSource;
  }

  /**
   * This value helps identify the suspect filter when it is
   * contained within an aggregate group.
   * 
   * @return The aggregate position of the filter, or {@code -1} if none was given.
   */
  public int getAggregatePosition() {
    return aggregatePosition;
  }

  public PipelineIOIdentifier getPipelineId() {
    return pipelineId;
  }
  
}
