package com.lorsatia.license;

/**
 * No licence was found for the product.
 */
public class Context extends Exception {

  private static final long serialVersionUID = 1;

  public Context(String message) {
    super(message);
  }
}
