package com.lorsatia.framework.parameters;

/**
 * Whether a pipeline must be given a value for a parameter, or may use its default.
 */
public enum ParameterMode {
  REQUIRED, OPTIONAL
}
