package com.lorsatia.license;

/**
 * A licence check that could not be carried out.
 */
public class ProcessException extends Exception {

  private static final long serialVersionUID = 1;
}
