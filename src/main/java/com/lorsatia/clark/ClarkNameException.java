package com.lorsatia.clark;

/**
 * Signals a name that is not a valid Clark name ({@code {uri}local}).
 */
public class ClarkNameException extends Exception {

  private static final long serialVersionUID = 1L;
  private final ParseError parseError;

  public ClarkNameException(String message, ParseError parseError) {
    super(message);
    this.parseError = parseError;
  }

  /**
   * @return what is wrong with the name
   */
  public ParseError getParseError() {
    return parseError;
  }
}
