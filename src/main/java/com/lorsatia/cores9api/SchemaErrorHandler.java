/*
 * Collects every SAX warning, error and fatal error into one list instead of throwing, so the
 * caller can inspect all reported problems afterwards through getExceptions.
 */
package com.lorsatia.cores9api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SchemaErrorHandler implements ErrorHandler {

  private final List<SAXParseException> exceptions = new ArrayList<SAXParseException>();
  
  @Override
  public void warning(SAXParseException exception) throws SAXException {
    exceptions.add(exception);
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    exceptions.add(exception);
  }

  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    exceptions.add(exception);
  }
  
  /**
   * Hands back the internal list itself, not a copy.
   */
  public List<SAXParseException> getExceptions() {
    return exceptions;
  }
}
