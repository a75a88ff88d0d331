package com.lorsatia.attributes;

/**
 * An element of an input or delta document, as the combine and compare exceptions report it.
 */
public interface ElementNode {

  /** @return the XPath that locates this element in its document */
  String getXPath();

  /** @return the element's qualified name */
  String getName();

  /** @return the name under which this element is shown in a message */
  String getDisplayName();

  /**
   * @param node the node to describe
   * @return a short description of the node for a message
   */
  String describe(ElementNode node);
}
