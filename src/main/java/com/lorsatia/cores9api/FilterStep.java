package com.lorsatia.cores9api;

/**
 * A named step of a comparison pipeline, and where it was defined.
 */
public abstract class FilterStep {

  public abstract String getStepName();

  public abstract String getStepSource();
}
