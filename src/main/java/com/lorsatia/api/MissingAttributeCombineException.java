package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * The {@link LorsaTiaProcessingException} class occurs when an attribute is missing from an
 * element during combine.
 */
public class MissingAttributeCombineException extends LorsaTiaProcessingException {
  private static final long serialVersionUID = 1;
  private static final int errorCode = 121;
  private final ElementNode inputElem;
  private final String attrQName;
  
  private static final String messages[] = new String[3];

  static {
    int index = 0;
    int prev = -1;
    int key=0xaa;
    // messages are packed into one string as length-prefixed chunks
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0012';
    while (true) {
      prev++;
      messages[index++] = xorDecode(key, toXorChars(packed.substring(prev, prev + chunkLength)));
      if ((prev += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(prev);
    }
  }

  public MissingAttributeCombineException(ElementNode inputElem, String attrQName) {
   super(messages[2]+attrQName + messages[0] + inputElem.getXPath() + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
   this.inputElem = inputElem;
   this.attrQName = attrQName;
  }
  
  /**
   * Get the input element node
   * 
   * @return the input element
   * */
  public ElementNode getInputElem() {
    return inputElem;
  }
  
  /**
   * Get the qualified name of the missing attribute
   * 
   * @return the attribute's qualified name
   * */
  public String getAttrQName() {
    return attrQName;
  }
  
  private static char[] toXorChars(String code) {
    char[] codes=code.toCharArray();
    if (codes.length < 2) {
      codes[0]= (char) (codes[0] ^ '\u0095');
    }
    return codes;
  }
  
  // decodes the chars masked with the key and a seven-step cycle
  private static String xorDecode(int key, char[] codes) {
    int i=0;
    final int len=codes.length;
    for (; len > i; i++) {
      char c=codes[i];
      int i2=i%7;
      int key2=0;
      if (i2 == 0) key2='\u0017';
      else if (i2 == 1) key2='\u0009';
      else if (i2 == 2) key2='\u00ef';
      else if (i2 == 3) key2='\u0034';
      else if (i2 == 4) key2='\u0024';
      else if (i2 == 5) key2='\u0080';
      else key2='\u0095';
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    return new String(codes).intern();
  }

}
