package com.lorsatia.license;

/**
 * A licence that could not be read in its format.
 */
public class Formatter2 extends Exception {

  private static final long serialVersionUID = 1;
}
