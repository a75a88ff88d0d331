package com.lorsatia.cores9api;

/**
 * Receives the progress of a comparison pipeline: the loading of its inputs, its filters and
 * subchains, the comparison and the saving of the result. Times are given as elapsed time and
 * thread CPU time.
 */
public interface PipelineProgressListener {

  void reportNumberOfStages(int stages);

  void reportLoadStart(PipelineLocationEntry ple);

  void reportLoadFinish(PipelineLocationEntry ple, long elapsedTime, long threadCPUTime);

  void reportFilterStart(PipelineLocationEntry ple);

  void reportFilterFinish(PipelineLocationEntry ple, long elapsedTime, long threadCPUTime);

  void reportFilterOrSubchainSkipped(PipelineLocationEntry ple, int numberOfStepsSkipped);

  void reportSubchainEnter(PipelineLocationEntry ple);

  void reportSubchainExit(PipelineLocationEntry ple, long elapsedTime, long threadCPUTime);

  void reportCompareStart();

  /**
   * Called from time to time while a comparison runs; a listener that does not show it need not
   * implement it.
   */
  default void reportCompareHeartbeat() {
  }

  void reportCompareFinish(long elapsedTime, long threadCPUTime);

  void reportSaveStart();

  void reportSaveFinish(long elapsedTime, long threadCPUTime);
}
