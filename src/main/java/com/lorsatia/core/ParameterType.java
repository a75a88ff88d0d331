package com.lorsatia.core;

/**
 * The kinds of filter definition that a {@link ParameterizedFilter} holds.
 */
public enum ParameterType {
  URL, FILE, CLASS, TEMPLATES
}
