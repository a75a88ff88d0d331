/*
 * Parameterization exception that also carries the XPath expression tied to the failing parameter.
 * Message, cause, parameter name, filter number and pipeline location go to the base class, and
 * the expression is kept here for callers to read back.
 */
package com.lorsatia.cores9api;

import com.lorsatia.core.FilterParameterizationException;
import com.lorsatia.core.PipelineIOIdentifier;

public class XPathFilterParameterException extends FilterParameterizationException {
  private static final long serialVersionUID = 1L;
  
  protected XPathFilterParameterException(String message, Throwable cause, String parameterName, String xpathExpression, PipelineIOIdentifier location, int filterNumber) {
    super(message, cause, parameterName, filterNumber, location);
    this.xpathExpression = xpathExpression;
  }

  /**
   * Variant without a cause: passes null as the cause to the base.
   */
  protected XPathFilterParameterException(String message, String parameterName, String xpathExpression, PipelineIOIdentifier location, int filterNumber) {
    super(message, null, parameterName, filterNumber, location);
    this.xpathExpression = xpathExpression;
  }
  
  public String getXPathExpression() {
    return xpathExpression;
  }
  
  private final String xpathExpression;
}
