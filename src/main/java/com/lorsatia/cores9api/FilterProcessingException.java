package com.lorsatia.cores9api;

import com.lorsatia.core.PipelineIOIdentifier;

/**
 * Base class representing an issue associated with filter processing.
 * 
 * This base class is not thrown directly but is inherited by 
 * {@link FilterProcessingRangeException} and {@link FilterProcessingSingleException}.
 * 
 */
public abstract class FilterProcessingException extends PipelinedComparatorS9Exception {

  private final PipelineIOIdentifier locationId;

  /**
   * @param message
   *          an explanation of the error condition in this filter
   * @param cause
   *          the exception that is causing the error (if present)
   * @param locationId
   *          an identifier for the location encountered
   */

  public FilterProcessingException(String message, Throwable cause, PipelineIOIdentifier locationId) {
    super(message, cause);
    this.locationId = locationId;
  }
  
  /**
   * Return an identifier for the location context for this exception.
   * 
   * @return a document location identifier
   */

  public PipelineIOIdentifier getLocationId() {
    return locationId;
  }
}
