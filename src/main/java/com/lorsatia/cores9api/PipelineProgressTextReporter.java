package com.lorsatia.cores9api;

import java.io.PrintWriter;

/**
 * This Listener will print messages detailing the execution of a pipeline comparison when registered with 
 * doCompare(). This listener gives text descriptions of comparison events, with optional times given to
 * some events. Messages are written to standard error.<br>The verbosity level (and some timings) can be
 * controlled with the constructor parameters and/or their corresponding setters.
 */

public class PipelineProgressTextReporter implements PipelineProgressListener {

  private PrintWriter writer = new PrintWriter(System.err, true);
  private boolean reportTimes = true;
  private boolean verbose = false;
  private boolean reportHeartbeat = true;
  
  private static final String[] messages;
  
  static {
    // Decodes the message strings
    String[] decoded = new String[17];
    int count = 0;
    String encoded = "";
    int length = ""
        .length();
    char chunkLength = '\b';
    int index = -1;
    outer:
    for ( ; ; ){
      int key = 39;
      index++;
      String chunk = encoded.substring(index, index + chunkLength);
      int state = -1;
     
      for ( ; ; ){
        String value = decode(key, unmask(chunk));
        switch (state){
          case 0: {
            decoded[count++] = value;
            if ((index += chunkLength) < length) {
              chunkLength = encoded.charAt(index);
              break;
            }
            messages = decoded;
            break outer;
          }
          default: {
            decoded[count++] = value;
            if ((index += chunkLength) < length) {
              chunkLength = encoded.charAt(index);
              continue outer;
            }
            encoded = "";
            length = ""
                .length();
            chunkLength = '\u0004';
            index = -1;
            break;
          }
        }
        key = 219;
        index++;
        chunk = encoded.substring(index, index + chunkLength);
        state = 0;
      }
    }
  }

  /**
   * Create an object which can reports on the status of a pipeline comparison through an event listening process.
   */
  public PipelineProgressTextReporter() {
    ;
  }

  /**
   * Create an object which can reports on the status of a pipeline comparison through an event listening process and set whether times should be reported.
   * @param reportTimes adds time information to the reported messages.
   */
  public PipelineProgressTextReporter(boolean reportTimes) {
    this.reportTimes = reportTimes;
  }
  
  /**
   * Create an object which can reports on the status of a pipeline comparison through an event listening process and set whether times should be reported.
   * @param reportTimes adds time information to the reported messages.
   * @param reportComparisonHeartbeat adds an 'I'm still working' message during the core comparison engine phase
   */
  public PipelineProgressTextReporter(boolean reportTimes, boolean reportComparisonHeartbeat) {
    this.reportTimes = reportTimes;
    this.reportHeartbeat = reportComparisonHeartbeat;
  }

  public void setReportTimes(boolean reportTimes) {
    this.reportTimes = reportTimes;
  }
  
  public void setReportIncidentals(boolean reportIncidentals) {
    this.verbose = reportIncidentals;
  }  

  private void printLine(String message) {
    if (verbose) {
      writer.println(message);
      writer.flush();
    }
  }

  private void printTimedLine(String message, long elapsedTime, long threadCPUTime) {
    if (verbose) {
      printWithTimes(message, elapsedTime, threadCPUTime);
    }
  }

  private void printWithTimes(String message, long elapsedTime, long threadCPUTime) {
    int checkFlag = PipelinedComparatorS9Exception.checkFlag;
    if (reportTimes) {
      writer.print(message);

      writer.print(messages[3]);
      writer.print(elapsedTime/1000000);
      writer.print(messages[13]);
      writer.print(threadCPUTime/1000000);
      writer.println(messages[15]);
      if (checkFlag != 0) {
        writer.println(message);
      }
    } else {
      writer.println(message);
    }
    writer.flush();
  }

  @Override
  public void reportNumberOfStages(int enabledStages) {
    this.printLine(messages[12] + enabledStages);
  }
  
  @Override
  public void reportCompareFinish(long elapsedTime, long threadCPUTime) {
    this.printWithTimes( messages[11], elapsedTime, threadCPUTime);
  }
  
  @Override
  public void reportCompareHeartbeat() {
    if (reportHeartbeat) {
      writer.println(messages[4]);
    }
  }

  @Override
  public void reportCompareStart() {
    this.printLine(messages[16]);
  }

  @Override
  public void reportFilterFinish(PipelineLocationEntry ple, long elapsedTimeNS, long threadCPUTimeNS) {
    this.printWithTimes(messages[9] + ple, elapsedTimeNS, threadCPUTimeNS);
  }

  @Override
  public void reportFilterStart(PipelineLocationEntry ple) {
    this.printLine(messages[10] + ple);
  }

  @Override
  public void reportFilterOrSubchainSkipped(PipelineLocationEntry ple, int numberOfStepsSkipped) {
    printLine(messages[0] + ple + messages[6] + numberOfStepsSkipped + "" );
  }

  @Override
  public void reportLoadFinish(PipelineLocationEntry ple, long elapsedTime, long threadCPUTime) {
    this.printWithTimes( messages[8] + ple, elapsedTime, threadCPUTime);    
  }

  @Override
  public void reportLoadStart(PipelineLocationEntry ple) {
    this.printLine(messages[2] + ple );
  }

  @Override
  public void reportSaveFinish(long elapsedTime, long threadCPUTime) {
    this.printWithTimes(messages[1], elapsedTime, threadCPUTime);
  }
  
  @Override
  public void reportSaveStart() {
    this.printLine(messages[5]);
  }

  @Override
  public void reportSubchainEnter(PipelineLocationEntry ple) {
    this.printLine( messages[14] + ple);
  }
  
  @Override
  public void reportSubchainExit(PipelineLocationEntry ple, long elapsedTime, long threadCPUTime){
    this.printTimedLine( messages[7] + ple, elapsedTime, threadCPUTime);
  }

  private static char[] unmask(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xB1;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7){
        case 0: mask = 17; break;
        case 1: mask = 67; break;
        case 2: mask = 24; break;
        case 3: mask = 164; break;
        case 4: mask = 248; break;
        case 5: mask = 148; break;
        default: mask = 177; break;
      }
      chars[i] = (char)(chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
