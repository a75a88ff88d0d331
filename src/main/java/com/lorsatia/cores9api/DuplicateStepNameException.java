/*
 * Signals a repeated pipeline step name and keeps that name for callers; the superclass always
 * receives a null cause.
 */
package com.lorsatia.cores9api;

public class DuplicateStepNameException extends PipelineException {

  private static final long serialVersionUID = 1L;
  private final String duplicateStepName;

  protected DuplicateStepNameException(String msg, String stepName) {
    super(msg, null);
    this.duplicateStepName = stepName;
  }

  public String getDuplicateStepName() {
    return duplicateStepName;
  }

}
