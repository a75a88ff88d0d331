package com.lorsatia.cores9api;

/**
 * A {@link PipelineProgressListener} that is also notified about flattening
 * pre-processing.
 * 
 */
public interface DocumentProgressListener extends PipelineProgressListener {

  /**
   * Called when flattening pre-processing starts.
   * 
   * @param pipelineLocationEntry
   *          a {@link PipelineLocationEntry} object describing where in the
   *          pipeline processing has progressed to.
   */
  void reportFlatteningPreProcessingStart(PipelineLocationEntry pipelineLocationEntry);

  /**
   * Called when flattening pre-processing has finished.
   * 
   * @param pipelineLocationEntry
   *          a {@link PipelineLocationEntry} object describing where in the
   *          pipeline processing has progressed to.
   * @param uS11AtCore
   *          the first timestamp.
   * @param uS11AfterCore
   *          the second timestamp.
   */
  void reportFlatteningPreProcessingFinish(PipelineLocationEntry pipelineLocationEntry,
                                                  long uS11AtCore, long uS11AfterCore);
}
