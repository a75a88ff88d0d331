package com.lorsatia.license;

/**
 * The outcome of a licence check that found a valid licence: its message describes the licence.
 */
public class Node extends Exception {

  private static final long serialVersionUID = 1;
}
