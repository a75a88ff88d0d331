package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * This exception is thrown when an element is encountered in the delta document that is incompatible with the
 * equivalent element encountered in the (first) input.  For example, they may differ in type or have the same
 * name, but be from different namespaces.
 * <p>
 *
**/

public class IncompatibleTypesCombineException extends LorsaTiaProcessingException {

  /**
   * Shortcut for {@link IncompatibleTypesType#PCDATA_AND_ELEMENT}.
   */
  public static final IncompatibleTypesType PCDATA_AND_ELEMENT = IncompatibleTypesType.PCDATA_AND_ELEMENT;

  /**
   * Shortcut for {@link IncompatibleTypesType#ELEMENT_AND_PCDATA}.
   */
  public static final IncompatibleTypesType ELEMENT_AND_PCDATA = IncompatibleTypesType.ELEMENT_AND_PCDATA;

  /**
   * Shortcut for {@link IncompatibleTypesType#DIFFERENT_ELEMENTS}.
   */
  public static final IncompatibleTypesType DIFFERENT_ELEMENTS = IncompatibleTypesType.DIFFERENT_ELEMENTS;

  private static final long serialVersionUID = 1;

  /**
   * A type of constant which allows for overloading of the constructor for different incompatibility types.
   */
  public final static class IncompatibleTypesType {

    private int errorCode;

    /**
     * The incompatibility is with one input PCDATA and the other input an element.
     */
    public final static IncompatibleTypesType PCDATA_AND_ELEMENT = new IncompatibleTypesType(100);

    /**
     * The incompatibility is with one input an element and the other input PCDATA.
     */
    public final static IncompatibleTypesType ELEMENT_AND_PCDATA = new IncompatibleTypesType(101);

    /**
     * The incompatibility is with both inputs being elements but the elements are different.
     */
    public final static IncompatibleTypesType DIFFERENT_ELEMENTS = new IncompatibleTypesType(102);

    private IncompatibleTypesType(int errorCode) {
      this.errorCode = errorCode;
    }

    /**
     * Returns the error code of this IncompatibleTypesType.
     * 
     * @return the error code of this IncompatibleTypesType
     */
    public int getErrorCode() {
      return (errorCode);
    }
  }

  private final ElementNode inputElem;
  private final ElementNode deltaElem;

  private final static String[] messages;
  static {
    // the message texts are stored encoded and decoded once here
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u001d';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decode(123, toChars(packed.substring(pos, pos + partLength)));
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
   * @param incompatibilityType the type of incompatibility
   * @param inputElem the element from the input
   * @param deltaElem the element from the delta
   */
  public IncompatibleTypesCombineException(IncompatibleTypesType incompatibilityType, ElementNode inputElem, ElementNode deltaElem) {
    super(messages[2] + inputElem.describe(inputElem) + messages[1] + deltaElem.describe(deltaElem) + messages[0], incompatibilityType.getErrorCode(), FailureSeverity.FATAL_ERROR);
    this.inputElem = inputElem;
    this.deltaElem = deltaElem;
  }

  /**
   * Returns the ElementNode from the (first) input file.
   *
   * @return the ElementNode from the (first) input file.
   */
  public ElementNode getInputElem() {
    return inputElem;
  }

  /**
   * Returns the ElementNode from the delta file.
   *
   * @return the ElementNode from the delta file.
   */
  public ElementNode getDeltaElem() {
    return deltaElem;
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x54;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 60; break;
        case 1: mask = 250; break;
        case 2: mask = 123; break;
        case 3: mask = 253; break;
        case 4: mask = 117; break;
        case 5: mask = 223; break;
        default: mask = 84; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
