/*
 * Translates document pipeline callbacks into calls on an IPipelineProgressListener, numbering
 * each started and completed step. Start callbacks go through notifyStarted and finish callbacks
 * through notifyCompleted, which share two counters. reportNumberOfStages sets the stage total and
 * resets both counters, so it is expected before a run's other callbacks. Text prefixes come from
 * a table built once in the static initializer and are joined with the location entry's string
 * form.
 */
package com.lorsatia.core.framework;

import com.lorsatia.cores9api.DocumentProgressListener;
import com.lorsatia.cores9api.PipelineLocationEntry;
import com.lorsatia.framework.progress.IPipelineProgressListener;

  /** Class to convert from <code>DocumentProgressListener</code> to
    * <code>IPipelineProgressListener</code>
    */
public class DocumentProgressForwarder implements DocumentProgressListener {
  private IPipelineProgressListener listener;
  /**
   * Steps reported as started since the last reportNumberOfStages; every listener call passes it
   * alongside completedCount.
   */
  private int startedCount = 0;
  private int completedCount = 0;
  public DocumentProgressForwarder(IPipelineProgressListener listen) {
    this.listener = listen;
  }

  private void notifyStarted(String descr) {
    // Pre-increment makes the first start of a run report 1, while the completed count is passed
    // unchanged.
    listener.started(++startedCount, completedCount, descr);
  }

  private void notifyCompleted(String descr) {
    // Started is passed as is while completed is bumped, so after two starts and one finish the
    // listener gets completed(2, 2, ...).
    listener.completed(startedCount, ++completedCount, descr);
  }

  public void reportNumberOfStages(int n) {
    // Resetting here lets one forwarder serve several runs, each numbered from 1.
    startedCount = 0;
    completedCount = 0;
    listener.stages(n);
  }
  
  public void reportFilterFinish(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
    // The start and finish times are not passed on; only the prefixed location text reaches the
    // listener.
    notifyCompleted(messages[8] + ple);
  }

  public void reportFilterStart(PipelineLocationEntry ple) {
    notifyStarted(messages[1] + ple);
  }

  public void reportFilterOrSubchainSkipped(PipelineLocationEntry ple,
      int pipelineLocationEntryType) {
    // A skipped entry still counts as one start and one finish, so the counters stay paired: from
    // 2/2 the listener sees started(3, 2) then completed(3, 3).
    notifyStarted(messages[1] + ple);
    notifyCompleted(messages[8] + ple);
  }

  public void reportLoadFinish(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
    notifyCompleted(messages[2] + ple);
  }

  public void reportLoadStart(PipelineLocationEntry ple) {
    notifyStarted(messages[5] + ple);
  }

  public void reportSaveFinish(long startTimeMs, long finishTimeMs) {
    notifyCompleted(messages[3]);
  }

  public void reportSaveStart() {
    notifyStarted(messages[9]);
  }
  
  public void reportSubchainEnter(PipelineLocationEntry ple) {
    notifyStarted(messages[7] + ple);
  }

  public void reportSubchainExit(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
    notifyCompleted(messages[4] + ple);
  }

  public void reportFlatteningPreProcessingFinish(PipelineLocationEntry ple,
      long startTimeMs, long finishTimeMs) {
    notifyCompleted(messages[6] + ple);
  }

  public void reportCompareFinish(long startTimeMs, long finishTimeMs) {
    notifyCompleted(messages[10]);
  }

  public void reportCompareStart() {
    notifyStarted(messages[0]);
  }

  public void reportFlatteningPreProcessingStart(PipelineLocationEntry ple) { 
    notifyStarted(messages[11] + ple); 
  }

  /**
   * Heartbeats are ignored and move neither counter.
   */
  public void reportCompareHeartbeat() {
  }
  
    private static final String[] messages;

    // Decodes the message table from two encoded blocks of length-prefixed segments
    static {
        
        final String[] array = new String[12];
        
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = (char)18;
        int pos = -1;
        int key = 155;
        boolean secondBlock = false;
        
        // Each pass restores the segment starting one char past pos, then reads the next segment's
        // length from the char just after it. When the first block runs out, the second block's
        // starting length and key are loaded, and the loop stops once that block is used up.
        while (true) {
            pos++;
            array[count++] = decryptString(key, toXorChars(encoded.substring(pos, pos + segmentLength)));
            if ((pos += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = (char)18;
            pos = -1;
            key = 86;
            secondBlock = true;
        }
        
        messages = array;
    }
    
  private static char[] toXorChars(final String s) {
      final char[] charArray = s.toCharArray();
      // Longer arrays are returned untouched; only a single-char array has its first char XORed
      // with 97.
      if (charArray.length >= 2) {
          return charArray;
      }
      charArray[0] ^= 97;
      return charArray;
  }
  
  /**
   * XORs each char with n and then with one of seven fixed masks picked by index mod 7, so chars 0
   * and 7 share a mask; the result is interned.
   */
  private static String decryptString(final int n, final char[] array) {
      
      final int length = array.length;
      
      for (int i = 0; i < length; ++i) {
          
          array[i] ^= n;
          
          switch (i % 7) {
              case 0: {
                  array[i] ^= '@';
                  break;
              }
              case 1: {
                  array[i] ^= '0';
                  break;
              }
              case 2: {
                  array[i] ^= '\u00cc';
                  break;
              }
              case 3: {
                  array[i] ^= '\u00ba';
                  break;
              }
              case 4: {
                  array[i] ^= '\u00f3';
                  break;
              }
              case 5: {
                  array[i] ^= '\u00c3';
                  break;
              }
              default: {
                  array[i] ^= 'a';
                  break;
              }
          }
      }
      return new String(array).intern();
  }
}
