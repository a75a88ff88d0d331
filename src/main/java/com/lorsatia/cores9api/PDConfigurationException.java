package com.lorsatia.cores9api;

import com.lorsatia.core.DXPConfigurationException;

/**
 * Signals that a pipeline definition could not be read or is not valid.
 */
public class PDConfigurationException extends DXPConfigurationException {

  private static final long serialVersionUID = 1L;

  public PDConfigurationException(String message) {
    super(message);
  }

  public PDConfigurationException(Throwable cause) {
    super(cause);
  }

  public PDConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
