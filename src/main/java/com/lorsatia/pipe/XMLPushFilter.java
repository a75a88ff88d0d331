package com.lorsatia.pipe;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * An output filter: receives the SAX events of a pipeline's result and pushes what it makes of
 * them on to a JAXP Result.
 */
public interface XMLPushFilter extends ContentHandler {

  /**
   * @param result where the filter's output goes
   */
  void setResult(Result result);
}
