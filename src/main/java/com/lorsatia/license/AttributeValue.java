package com.lorsatia.license;

/**
 * A licence field that holds a value the check cannot use.
 */
public class AttributeValue extends Exception {

  private static final long serialVersionUID = 1;
}
