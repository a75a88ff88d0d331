package com.lorsatia.api;

/**
 * This exception is thrown when the root element of the first input differs
 * from the root element of the second input.  
 * <p>
 *
**/
 
public class DifferentRootElementException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;

  private final static int code = 4;

  private final String firstQName;
  private final String secondQName;

  private final String firstNamespacedName;
  private final String secondNamespacedName;

  private final static String[] messages;
  static {
    // the message texts are stored encoded and decoded once here
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u0007';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decode(6, toChars(packed.substring(pos, pos + partLength)));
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
   * @param qName1 the first root element's qualified name
   * @param qName2 the second root element's qualified name
   * @param namespacedName1 the first root element's namespaced name
   * @param namespacedName2 the second root element's namespaced name
   */
  public DifferentRootElementException (String qName1, String qName2, String namespacedName1, String namespacedName2) {
  
    super(messages[1] + namespacedName1 + messages[0] + namespacedName2 + "", code, FailureSeverity.FATAL_ERROR);

    this.firstQName = qName1;
    this.secondQName = qName2;
    this.firstNamespacedName = namespacedName1;
    this.secondNamespacedName = namespacedName2;      
  }

  /**
   * Returns the qualified name of the first root element
   * 
   * @return the qualified name of the first root element
   */
  public String getQName1() {
    return firstQName;
  }
 
  /**
   * Returns the qualified name of the second root element
   * 
   * @return the qualified name of the second root element
   */
  public String getQName2() {
    return secondQName;
  }

  /**
   * Returns the namespaced name of the first element.  This will be {namespaceURI}localName for elements within a namespace
   * and simply localName if not within a namespace.
   * 
   * @return the namespaced name of the first root element.
   */
  public String getNamespacedName1() {
    return firstNamespacedName;
  }

  /**
   * Returns the namespaced name of the second root element.  This will be {namespaceURI}localName for elements within a namespace
   * and simply localName if not within a namespace.
   * 
   * @return the namespaced name of the second element.
   */
  public String getNamespacedName2() {
    return secondNamespacedName;
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xfe;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 197; break;
        case 1: mask = 15; break;
        case 2: mask = 188; break;
        case 3: mask = 15; break;
        case 4: mask = 70; break;
        case 5: mask = 162; break;
        default: mask = 254; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
