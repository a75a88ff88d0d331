package com.lorsatia.pipe;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Uses a SAX XMLFilterImpl as an {@link XMLPushFilter}: the events that the adapter receives
 * pass through the underlying filter to the handler of a SAXResult.
 */
public class XMLPushFilterAdapter extends XMLFilterImpl implements XMLPushFilter {

  private final XMLFilterImpl filter;

  public XMLPushFilterAdapter(XMLFilterImpl filter) {
    this.filter = filter;
    setContentHandler(filter);
  }

  /**
   * @param result a SAXResult whose handler receives the filter's output
   */
  public void setResult(Result result) {
    filter.setContentHandler(((SAXResult) result).getHandler());
  }

  public XMLFilterImpl getUnderlyingFilter() {
    return filter;
  }
}
