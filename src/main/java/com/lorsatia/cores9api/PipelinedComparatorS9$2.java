/*
 * Passes each heartbeat event from the comparison engine on to the pipeline progress listeners in
 * the list given at construction, and keeps a reference to the owning comparator.
 */
package com.lorsatia.cores9api;

import com.lorsatia.api.ComparisonHeartbeatListener;

import java.util.Iterator;
import java.util.List;

class PipelinedComparatorS9$2 implements ComparisonHeartbeatListener {

  final List progressListeners;
  final PipelinedComparatorS9 this$0;

  PipelinedComparatorS9$2(PipelinedComparatorS9 comparator, List progressListeners) {
    this.this$0 = comparator;
    this.progressListeners = progressListeners;
  }
  
  @Override
  public void heartbeatEvent() {
    int checkFlag = PipelinedComparatorS9Exception.checkFlag;
    Iterator li = this.progressListeners.iterator();
    
    // With checkFlag zero, every listener gets reportCompareHeartbeat in list order; when it is
    // nonzero, the loop breaks after the first listener; an empty list notifies nobody.
    while (li.hasNext()) {
      ((PipelineProgressListener)li.next()).reportCompareHeartbeat();
      if (checkFlag != 0) {
        break;
      }
    }
  }
}
