package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * <p>
 * An exception raised during a combine when no matching item is found for a deltaElem.
 * </p>
 *
 */
public class NoMatchingItemCombineException extends LorsaTiaProcessingException {
  
  private static final long serialVersionUID = 1L;
  private static final int errorCode = 106;
  private final ElementNode deltaElem;
  

  /**
   * Constructs a NoMatchingItemCombineException
   * @param deltaElem
   */
  public NoMatchingItemCombineException(ElementNode deltaElem) {
    super(s(1) + deltaElem.getName() + s(0), errorCode, FailureSeverity.FATAL_ERROR);
    this.deltaElem = deltaElem;
  }

  
  /**
   * The returned ElementNode is the deltaElem of the current exception
   * @return an ElementNode
   */
  public ElementNode getDeltaElem(){
    return deltaElem;
  }
  
  private final static String[] messageParts;
  // Decodes the message parts packed as length-prefixed segments.
  static {
    String[] messageList = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int partLength = 67;
    int start = -1;
    while (true) {
      start++;
      messageList[count++] = obfstr(3, packed.substring(start, start + partLength));
      if ((start += partLength) >= packedLength) break;
      partLength = packed.charAt(start);
    }
    messageParts = messageList;
  }
  private static String s(int n) {
    return messageParts[n];
  }
  
  private static String obfstr(int seed, String arg) {
    char[] data = toCharArrayFixed(arg);
    int key = seed;
    for (int i = 0, len = data.length; i < len; ++i) {
      int x = 0;
      switch (i % 7) {
       case 0: x =  241; break;
       case 1: x =  188; break;
       case 2: x =  197; break;
       case 3: x =  212; break;
       case 4: x =  198; break;
       case 5: x =   38; break;
       case 6: x =  165; break;
      }
      data[i] ^= x ^ key;
    }
    return new String(data).intern();
  }
  private static char[] toCharArrayFixed(String source) {
    char[] target = source.toCharArray();
    if (target.length < 2) target[0] ^= 165;
    return target;
  }
}
