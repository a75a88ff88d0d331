package com.lorsatia.cores9api;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.s9api.MessageListener;
import net.sf.saxon.s9api.XdmNode;

/**
 * Saxon message listener that records the content of the last message received.
 */
class DPMessageListener implements MessageListener {
  // last message
  private String lastMessage = "";

  public void message(XdmNode content, boolean terminate, SourceLocator locator) {
    lastMessage = content.getStringValue();
  }

  /**
   * Get the the content of the last message emitted.
   * @return message value
   */
  public String getLastMessage() {
    return lastMessage;
  }

}
