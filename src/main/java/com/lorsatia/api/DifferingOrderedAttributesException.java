package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * This exception is thrown when two elements with ordered attributes are encountered
 * and their attributes are in different orders.
 * <p>
 *
**/


public class DifferingOrderedAttributesException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;

  private final static int code = 401;

  private final ElementNode input1Elem;
  private final ElementNode input2Elem;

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
      decoded[count++] = decode(92, toChars(packed.substring(pos, pos + partLength)));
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
   * @param input1Elem the first input's element
   * @param input2Elem the second input's element
   */
  public DifferingOrderedAttributesException(ElementNode input1Elem, ElementNode input2Elem) {
    super(messages[0] + input1Elem.getDisplayName() + messages[1] + input2Elem.getDisplayName() + messages[2], code, FailureSeverity.WARNING);
    this.input1Elem = input1Elem;
    this.input2Elem = input2Elem;
  }

  /**
   * Returns the display name of the first element.
   * 
   * @return the display name of the first element
   */ 
  public String getInput1Elem() {
    return input1Elem.getDisplayName();
  }

  /**
   * Returns the display name of the second element.
   * 
   * @return the display name of the second element
   */ 
  public String getInput2Elem() {
    return input2Elem.getDisplayName();
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x13;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 167; break;
        case 1: mask = 56; break;
        case 2: mask = 120; break;
        case 3: mask = 209; break;
        case 4: mask = 30; break;
        case 5: mask = 196; break;
        default: mask = 19; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
