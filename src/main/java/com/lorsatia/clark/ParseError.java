package com.lorsatia.clark;

/**
 * What is wrong with a name that is not a valid Clark name ({@code {uri}local}).
 */
public enum ParseError {
  OpenBraceOnlyAtStart,
  MatchingClosingBraceForOpening,
  NoOpeningBraceInUriPart,
  NoBracesInLocalname,
  UnMatchedClosingBrace
}
