package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * This exception is thrown when an element exists in the delta with a SourceType
 * attribute value that changes an unchanged value in a non-Delta element.
 * An unchanged element is one without a SourceType attribute value.
 * Equally , if an element has a B SourceType attribute value in the
 * delta , then the value of the attribute in the first input element, it
 * attempts to change, exactly matches the value of the new attribute. This can
 * occur if the delta document does not conform to the Delta DTD.
 *
 */

public class IncorrectAttributeCombineException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;


  private static final int code = 122;



  private final ElementNode inputElem;
  private final String attrQName;

  private final static String[] messages;
  static {
    // the message texts are stored encoded and decoded once here
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u0017';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decode(252, toChars(packed.substring(pos, pos + partLength)));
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
   * @param inputElem the element from the input
   * @param attrQName the qualified name of the attribute
   */
  public IncorrectAttributeCombineException(ElementNode inputElem, String attrQName) {
    super (messages[0] + attrQName + messages[2] + inputElem.getDisplayName() + messages[1], code, FailureSeverity.FATAL_ERROR);
    this.inputElem = inputElem;
    this.attrQName = attrQName;
  }

  /**
   * Returns the ElementNode from the input.
   *
   * @return the ElementNode from the input
   */
  public ElementNode getInputElem() {
    return inputElem;
  }

  /**
   * Returns the QName of the illegal attribute.
   *
   * @return the QName of the illegal attribute
   */
  public String getAttrQName() {
    return attrQName;
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x5e;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 67; break;
        case 1: mask = 170; break;
        case 2: mask = 114; break;
        case 3: mask = 219; break;
        case 4: mask = 193; break;
        case 5: mask = 80; break;
        default: mask = 94; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
