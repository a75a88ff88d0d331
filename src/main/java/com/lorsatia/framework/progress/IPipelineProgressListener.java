package com.lorsatia.framework.progress;

/**
 * Receives the progress of a running pipeline as numbered stages.
 */
public interface IPipelineProgressListener {

  /**
   * @param stages how many stages the pipeline will run
   */
  void stages(int stages);

  /**
   * @param started how many stages have started, this one included
   * @param completed how many stages have completed
   * @param description what this stage does
   */
  void started(int started, int completed, String description);

  /**
   * @param started how many stages have started
   * @param completed how many stages have completed, this one included
   * @param description what this stage did
   */
  void completed(int started, int completed, String description);
}
