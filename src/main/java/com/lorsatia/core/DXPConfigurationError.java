package com.lorsatia.core;

import com.lorsatia.api.LorsaTiaError;

/**
 * Error to indicate that there has been a problem with the configuration made prior to
 * pipeline instantiation.
 */
public class DXPConfigurationError extends LorsaTiaError {

  /** Unique ID for this class */
  private static final long serialVersionUID = 1L;
  
  public DXPConfigurationError(String message){
    super(message);
  }

  public DXPConfigurationError(Throwable t){
    super(t);
  }

  public DXPConfigurationError(String message, Throwable t){
    super(message, t);
  }

}
