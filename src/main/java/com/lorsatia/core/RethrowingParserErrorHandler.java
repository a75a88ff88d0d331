package com.lorsatia.core;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX ErrorHandler that stops parsing at its first error: errors and fatal errors are rethrown,
 * warnings are let pass.
 */
public class RethrowingParserErrorHandler implements ErrorHandler {

  public void warning(SAXParseException exception) {
  }

  public void error(SAXParseException exception) throws SAXException {
    throw exception;
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    throw exception;
  }
}
