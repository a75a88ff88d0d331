package com.lorsatia.core;

import com.lorsatia.api.LorsaTiaException;

/**
 * Signals a problem with the configuration of the pipeline while it is being assembled.
 */
public class DXPConfigurationException extends LorsaTiaException {
	
  /** Unique ID for this class */
  private static final long serialVersionUID = 1L;

  private static String defaultMessage = null;

  static {
    if (DXPConfigurationException.getDefaultMessage() == null) {
      DXPConfigurationException.setDefaultMessage("");
    }
  }
  
  public DXPConfigurationException(String message){
    super(message);
  }

  public DXPConfigurationException(Throwable t){
    super(t);
  }

  public DXPConfigurationException(String message, Throwable t){
    super(message, t);
  }

  /**
   * Sets the default message of this exception class.
	 * 
	 * @param defaultMessage The new default message to use.
	 */
  public static void setDefaultMessage(String defaultMessage) {
		DXPConfigurationException.defaultMessage = defaultMessage;
	}

	/**
	 * Returns the default message of this exception class.
	 * 
	 * @return The current default message for this exception, or {@code null}.
   */
  public static String getDefaultMessage() {
		return DXPConfigurationException.defaultMessage;
	}
  
}
