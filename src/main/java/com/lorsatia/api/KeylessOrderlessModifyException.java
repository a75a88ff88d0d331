package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * The {@link LorsaTiaProcessingException} class occurs when a keyless element in the orderless
 * mode is modified in the delta.
 */
public class KeylessOrderlessModifyException extends LorsaTiaProcessingException {
  private static final long serialVersionUID = 1;
  private static final int errorCode = 341;
  private final ElementNode deltaElement;
  
  private static final String messages[] = new String[2];

  static {
    int index = 0;
    int prev = -1;
    int key=0x6d;
    // messages are packed into one string as length-prefixed chunks
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u000f';
    while (true) {
      prev++;
      messages[index++] = xorDecode(key, toXorChars(packed.substring(prev, prev + chunkLength)));
      if ((prev += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(prev);
    }
  }

  public KeylessOrderlessModifyException(ElementNode deltaElement) {
    super(messages[0] + deltaElement.getXPath() + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
    this.deltaElement = deltaElement;
  }

  /**
   * Get the xPath of the orderless keyless element that is modified
   * 
   * @return xPath
   */
  public String getOrderlessModifiedKeylessElementXPath() {
    return deltaElement.getXPath();
  }
  
  private static char[] toXorChars(String code) {
    char[] codes=code.toCharArray();
    if (codes.length < 2) {
      codes[0]= (char) (codes[0] ^ '<');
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
      if (i2 == 0) key2='\u00b1';
      else if (i2 == 1) key2='\u00cb';
      else if (i2 == 2) key2='\u009f';
      else if (i2 == 3) key2='C';
      else if (i2 == 4) key2='|';
      else if (i2 == 5) key2='"';
      else key2='<';
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    return new String(codes).intern();
  }

}
