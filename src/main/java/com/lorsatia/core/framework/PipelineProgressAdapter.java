/*
 * Forwards pipeline progress callbacks to an IPipelineProgressListener, giving each start and
 * finish a running pair of counts. Start callbacks go through notifyStarted and finish callbacks
 * through notifyCompleted, both sharing the two counters. Subchain enter and exit are ignored and
 * leave the counts unchanged. The counters are never reset, so they keep rising across every run
 * reported to one adapter. Text prefixes come from an eight-entry table built in the static
 * initializer.
 */
package com.lorsatia.core.framework;

import com.lorsatia.cores9api.PipelineLocationEntry;
import com.lorsatia.cores9api.PipelineProgressListener;
import com.lorsatia.framework.progress.IPipelineProgressListener;

  /**
   * Takes an instance of <code>IPipelineProgressListener</code> and forwards
   * the progress calls it receives from the pipeline to it. 
   *
   */
public class PipelineProgressAdapter 
  implements PipelineProgressListener {
  private IPipelineProgressListener listener;
  private int startedCount = 0;
  private int completedCount = 0;
  /**
   * PipelineProgressAdapter constructor 
   * @param listen the object that will receive progress calls from the pipeline
   */
  public PipelineProgressAdapter(IPipelineProgressListener listen) {
    this.listener = listen;
  }

  private void notifyStarted(String descr) {
    // Pre-increment makes the first start report 1 while the completed count stays as it was.
    listener.started(++startedCount, completedCount, descr);
  }

  private void notifyCompleted(String descr) {
    // Completed is bumped and started passed as is; after 3 starts and 2 finishes this sends
    // completed(3, 3, ...).
    listener.completed(startedCount, ++completedCount, descr);
  }

  public void reportNumberOfStages(int numStages) {
    // Only the total is forwarded; both counters carry over from earlier calls.
    listener.stages(numStages);
  }

  public void reportFilterFinish(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
    // The timing arguments are dropped; the listener gets only the prefixed location text.
    notifyCompleted(messages[0] + ple);
  }

  public void reportFilterStart(PipelineLocationEntry ple) {
    notifyStarted(messages[7] + ple);
  }

  public void reportFilterOrSubchainSkipped(PipelineLocationEntry ple,
      int pipelineLocationEntryType) {
    // A skipped entry is reported as a start followed by a finish, so each counter advances by one
    // and they stay paired.
    notifyStarted(messages[7] + ple);
    notifyCompleted(messages[0] + ple);
  }

  public void reportLoadFinish(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
    notifyCompleted(messages[2] + ple);
  }

  public void reportLoadStart(PipelineLocationEntry ple) {
    notifyStarted(messages[3] + ple);
  }

  public void reportSaveFinish(long startTimeMs, long finishTimeMs) {
    notifyCompleted(messages[5]);
  }

  public void reportSaveStart() {
    notifyStarted(messages[1]);
  }

  /**
   * Subchains produce no listener call and do not move the counters.
   */
  public void reportSubchainEnter(PipelineLocationEntry ple) {
  }

  public void reportSubchainExit(PipelineLocationEntry ple, long startTimeMs,
      long finishTimeMs) {
  }

  public void reportCompareFinish(long startTimeMs, long finishTimeMs) {
    notifyCompleted(messages[6]);
  }

  public void reportCompareStart() {
    notifyStarted(messages[4]);
  }


    private static final String[] messages;
    
    // Decodes the message table from two encoded blocks of length-prefixed segments
    static {
       
        final String[] array = new String[8];
        
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = (char)16;
        int pos = -1;
        int key = 1;
        boolean secondBlock = false;
        
        // Reads segments in turn, each preceded by its length char, restoring each with the
        // current block's key. After the first block runs out it switches to the second block's
        // length and key, then stops.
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
            key = 180;
            secondBlock = true;
        }
        
        messages = array;    
    }
    
  private static char[] toXorChars(final String s) {
      final char[] charArray = s.toCharArray();
      // Only a single-char array is altered, with its first char XORed with 23.
      if (charArray.length >= 2) {
          return charArray;
      }
      charArray[0] ^= 23;
      return charArray;
  }
  
  /**
   * Applies key n and then a mask chosen by index mod 7 to every char, and interns the resulting
   * string.
   */
  private static String decryptString(final int n, final char[] array) {
      
      final int length = array.length;
      
      for (int i = 0; i < length; ++i) {
          
          array[i] ^= n;
          
          switch (i % 7) {
              case 0: {
                  array[i] ^= '^';
                  break;
              }
              case 1: {
                  array[i] ^= ';';
                  break;
              }
              case 2: {
                  array[i] ^= '#';
                  break;
              }
              case 3: {
                  array[i] ^= '\u0086';
                  break;
              }
              case 4: {
                  array[i] ^= '\u00db';
                  break;
              }
              case 5: {
                  array[i] ^= '\u00a4';
                  break;
              }
              default: {
                  array[i] ^= '\u0017';
                  break;
              }
          }
      }
      return new String(array).intern();
  }

  

}
