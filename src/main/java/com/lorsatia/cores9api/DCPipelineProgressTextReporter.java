package com.lorsatia.cores9api;

import java.io.PrintWriter;

/**
 * A progress reporter which writes its entries to System.err.
 *
 * <p>A basic implementation of {@link DocumentProgressListener}, which reports the progress of a comparison.
 * The reported events can include the enabled stages as well as those which are skipped.
 * Reports can include the elapsed time taken as well as the thread CPU time.
 */
public class DCPipelineProgressTextReporter implements DocumentProgressListener  {

  private PrintWriter writer = new PrintWriter(System.err,true);
  private boolean reportTimes = true;
  private boolean verbose = false;
  private boolean reportComparisonHeartbeat = true;

  /**
   * Constructor for this report generator.
   */
  public DCPipelineProgressTextReporter() { }

  /**
   * Constructor for this report generator.
   *
   * @param reportTimes If true then this generator will report elapsed and CPU times.
   */
  public DCPipelineProgressTextReporter(boolean reportTimes) { this.reportTimes = reportTimes;}

  /**
   * Constructor for this report generator.
   *
   * @param reportTimes If true then this generator will report elapsed and CPU times.
   * @param reportComparisonHeartbeat periodic reports indicating comparison is still running.
   */
  public DCPipelineProgressTextReporter(boolean reportTimes, boolean reportComparisonHeartbeat) {
    this.reportTimes = reportTimes;
    this.reportComparisonHeartbeat = reportComparisonHeartbeat;
  }

  /**
   * Sets if report times should be reported or not.
   *
   * @param reportTimes If true then this generator will report elapsed and CPU times of the executor thread.
   */
  public void setReportTimes(boolean reportTimes) {this.reportTimes = reportTimes;}
  
  public void setReportIncidentals(boolean reportIncidentals) {this.verbose = reportIncidentals;}

  
  
  private void printLine(String s) {
    if (verbose) {
      writer.println(s);
      writer.flush();
    }
  }

  private void printTimedLineIfVerbose(String line, long elapsedNS, long threadCPUNS) {
    if (verbose) printTimedLine(line, elapsedNS, threadCPUNS);
  }

  private void printTimedLine(String line, long elapsedNS, long threadCPUNS) {
    int flag = PipelinedComparatorS9Exception.checkFlag;
    if (reportTimes) {
      writer.print(line);
      writer.print(strings[14]);
      writer.print(elapsedNS / 1000000);
      writer.print(strings[3]);
      writer.print(threadCPUNS / 1000000);
      writer.println(strings[5]);

      if (flag!=0) writer.println(line);
    } else {
      writer.println(line);
    }
    writer.flush();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportNumberOfStages(int numEnabledStages) {
    printLine(strings[17] + numEnabledStages);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportCompareFinish(long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLine(strings[11], elapsedTimeNs, threadCPUTimeNs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportCompareHeartbeat() {
      if (reportComparisonHeartbeat) writer.println(strings[1]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportCompareStart() {
    printLine(strings[13]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportFilterFinish(PipelineLocationEntry ple, long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLine(strings[7] + ple, elapsedTimeNs, threadCPUTimeNs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportFilterStart(PipelineLocationEntry ple) {
    printLine(strings[8] + ple);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void reportFilterOrSubchainSkipped(PipelineLocationEntry ple, int numberOfStepsSkipped) {
    printLine(strings[9] + ple + strings[0] + numberOfStepsSkipped + "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportLoadFinish(PipelineLocationEntry ple, long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLine(strings[15] + ple,elapsedTimeNs, threadCPUTimeNs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportLoadStart(PipelineLocationEntry ple) {
    printLine(strings[18] + ple);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportSaveFinish(long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLine(strings[10], elapsedTimeNs, threadCPUTimeNs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportSaveStart() {
    printLine(strings[12]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportSubchainEnter(PipelineLocationEntry ple) {
    printLine(strings[6] + ple);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportSubchainExit(PipelineLocationEntry ple, long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLineIfVerbose(strings[2] + ple, elapsedTimeNs, threadCPUTimeNs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportFlatteningPreProcessingStart(PipelineLocationEntry ple) {
    printLine(strings[16]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reportFlatteningPreProcessingFinish(PipelineLocationEntry ple, long elapsedTimeNs, long threadCPUTimeNs) {
    printTimedLine(strings[4], elapsedTimeNs, threadCPUTimeNs);
  }
  
  private final static String[] strings;
  // decodes two encoded string tables, each with its own key; each chunk is prefixed by its length
  static
  {
    String[] ss = new String[19];
    int index = 0;
    String s = "";
    int length = ""
        .length();
    char chunkLength = '\u000e';
    int pos = -1;
    int key = 129;
    boolean secondPart = false;
    while (true)
    {
      pos++;
      ss[index++] = decodeString(key, decodeChars(s.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) < length)
      {
        chunkLength = s.charAt(pos);
        continue;
      }
      if (secondPart)
      {
        break;
      }
      s = "";
      length = ""
          .length();
      chunkLength = '\u001b';
      pos = -1;
      key = 196;
      secondPart = true;
    }
    strings = ss;
  }

  /**
   * Turns a string into a character array and, if it holds a single character, transforms that character.
   */
  static private char[] decodeChars(String s)
  {
      char[] ca = s.toCharArray();
      if(ca.length < 2) ca[0] = (char)((int)ca[0] ^ 'Á');
      return ca;
  }

  static private String decodeString(int key, char[] ca)
  {
    for (int i = 0; i < ca.length; ++i)
      ca[i] = (char)((int)ca[i] ^ (key ^ ((i % 7) == 1 ? 'M' :
       (i % 7) == 0 ? '\u00c0' : (i % 7) == 2 ? '9' : (i % 7) == 3 ? '\n' : (i % 7) == 4 ?
        '\u00ea' : (i % 7) == 5 ? '\u0092' : 'Á')));
    return new String(ca).intern();
  }

}
