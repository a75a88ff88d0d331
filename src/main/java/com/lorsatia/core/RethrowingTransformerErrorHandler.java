package com.lorsatia.core;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * A JAXP ErrorListener that stops a transformation at its first error: errors and fatal errors
 * are rethrown, warnings are let pass.
 */
public class RethrowingTransformerErrorHandler implements ErrorListener {

  public void warning(TransformerException exception) {
  }

  public void error(TransformerException exception) throws TransformerException {
    throw exception;
  }

  public void fatalError(TransformerException exception) throws TransformerException {
    throw exception;
  }
}
