package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * This exception is thrown when a PCDATA node exists in the first input
 * (without an accompanying Delta element) and the same PCDATA node exists
 * in the delta document within a different element.
 *
**/

public class IncorrectPCDataCombineException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;

  private static final int code = 116;


  private final ElementNode inputElem;
  private final ElementNode deltaElem;

  private final static String[] messages;
  static {
    // the message texts are stored encoded and decoded once here
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u000f';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decode(113, toChars(packed.substring(pos, pos + partLength)));
      if ((pos += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(pos);
    }
    messages = decoded;
  }

  /**
   * A constructor.
   *
   * @param inputElem The element from the input
   * @param deltaElem The element from the delta
   */
  public IncorrectPCDataCombineException(ElementNode inputElem, ElementNode deltaElem) {
    super(messages[1] + deltaElem.getDisplayName() + messages[2] + inputElem.getDisplayName() + messages[0], code, FailureSeverity.FATAL_ERROR);
    this.inputElem = inputElem;
    this.deltaElem = deltaElem;
  }

  /**
   * Returns the ElementNode from the (first) input file.
   *
   * @return the ElementNode from the (first) input file
   */
  public ElementNode getInputElem() {
    return inputElem;
  }

  /**
   * Returns the ElementNode from the delta file.
   *
   * @return the ElementNode from the delta file
   */
  public ElementNode getDeltaElem() {
    return deltaElem;
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xec;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 79; break;
        case 1: mask = 88; break;
        case 2: mask = 228; break;
        case 3: mask = 80; break;
        case 4: mask = 147; break;
        case 5: mask = 142; break;
        default: mask = 236; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
