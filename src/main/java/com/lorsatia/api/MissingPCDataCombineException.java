package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * <p>
 * An exception raised during a combine when PCData is missing, holding the input element and the delta element involved.
 * </p>
 *
 */
public class MissingPCDataCombineException extends LorsaTiaProcessingException {
  
  private static final long serialVersionUID = 1L;
  private static final int errorCode = 111;
  private final ElementNode inputElem;
  private final ElementNode deltaElem;

  /**
   * Constructs a MissingPCDataCombineException
   * @param inputElem 
   * @param deltaElem 
   */
  public MissingPCDataCombineException(ElementNode inputElem, ElementNode deltaElem) {
    super(s(2) + deltaElem.getName() + s(1) + inputElem.getName() + s(0), errorCode, FailureSeverity.FATAL_ERROR);
    this.inputElem = inputElem;
    this.deltaElem = deltaElem;
  }

  
  /**
   * The returned ElementNode is the inputElem of the MissingPCDataCombineException
   * @return an ElementNode
   */
  public ElementNode getInputElem(){
    return inputElem;
  }
  
  
  /**
   * The returned ElementNode is the DeltaElem of the MissingPCDataCombineException
   * @return an ElementNode
   */
  public ElementNode getDeltaElem(){
    return deltaElem;
  }

  private final static String[] messageParts;
  // Decodes the message parts packed as length-prefixed segments.
  static {
    String[] messageList = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int partLength = 19;
    int start = -1;
    while (true) {
      start++;
      messageList[count++] = obfstr(123, packed.substring(start, start + partLength));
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
       case 0: x =   88; break;
       case 1: x =  113; break;
       case 2: x =  200; break;
       case 3: x =   76; break;
       case 4: x =  187; break;
       case 5: x =  134; break;
       case 6: x =   34; break;
      }
      data[i] ^= x ^ key;
    }
    return new String(data).intern();
  }
  private static char[] toCharArrayFixed(String source) {
    char[] target = source.toCharArray();
    if (target.length < 2) target[0] ^= 34;
    return target;
  }
}
