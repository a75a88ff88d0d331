package com.lorsatia.core;

import com.lorsatia.api.ErrorListener;
import com.lorsatia.api.LorsaTiaProcessingException;

/**
 * A comparator ErrorListener that stops a comparison at its first error: errors and fatal errors
 * are rethrown, warnings are let pass.
 */
public class RethrowingComparatorErrorHandler implements ErrorListener {

  private boolean fatalDetected = false;

  public void warning(LorsaTiaProcessingException exception) {
  }

  public void error(LorsaTiaProcessingException exception) throws LorsaTiaProcessingException {
    throw exception;
  }

  public void fatalError(LorsaTiaProcessingException exception) throws LorsaTiaProcessingException {
    fatalDetected = true;
    throw exception;
  }

  public boolean getFatalDetected() {
    return fatalDetected;
  }
}
