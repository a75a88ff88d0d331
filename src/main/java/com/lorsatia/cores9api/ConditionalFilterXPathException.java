package com.lorsatia.cores9api;

import com.lorsatia.core.DXPConfigurationException;

/**
 * An exception thrown to indicate there was a problem with the xpath expression of a conditional filter.
 */
public class ConditionalFilterXPathException extends DXPConfigurationException {

  private static final long serialVersionUID=1L;
  private final String xPathExpression;
  
  protected ConditionalFilterXPathException (String message, String xPathExpression) {
    super(message);
    this.xPathExpression = xPathExpression;
  }

  protected ConditionalFilterXPathException (String message, Throwable cause, String xPathExpression) {
    super(message, cause);
    this.xPathExpression = xPathExpression;
  }
  
  /**
   * Get the XPath Expression value associated with this exception.
   * 
   * @return An xpath expression
   */
  public String getXPathExpression() {
    return xPathExpression;
  }
}
