package com.lorsatia.license;

/**
 * A licence check that is set up wrongly.
 */
public class ConfigException extends Exception {

  private static final long serialVersionUID = 1;
}
