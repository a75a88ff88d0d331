package com.lorsatia.api;

/**
 * This {@link LorsaTiaProcessingException} is thrown when a delta modifies an element in a way that
 * is invalid for its PCDATA content.
 */
public class InvalidPCDataModifyElementException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 66;
  private final String xPath;
  private static final String messages[] = new String[2];
  
  static {
    int index = 0;
    int prev = -1;
    int key=0x79;
    // messages are packed into one string as length-prefixed chunks
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u001a';
    while (true) {
      prev++;
      messages[index++] = xorDecode(key, toXorChars(packed.substring(prev, prev + chunkLength)));
      if ((prev += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(prev);
    }
  }
   
  public InvalidPCDataModifyElementException(String xPath) { 
    super(messages[0] + xPath + messages[1], errorCode, FailureSeverity.FATAL_ERROR );
    this.xPath = xPath;
  }
  
  /**
   * Get the xPath of the element that cannot be modified
   * @return xPath
   */
  public String getXPath() { 
    return xPath;
  }
  
  private static char[] toXorChars(String code) {
    char[] codes=code.toCharArray();
    if (codes.length < 2) {
      codes[0]= (char) (codes[0] ^ 'x');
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
      if (i2 == 0) key2='>';
      else if (i2 == 1) key2='\u008a';
      else if (i2 == 2) key2='\u00d7';
      else if (i2 == 3) key2='W';
      else if (i2 == 4) key2='>';
      else if (i2 == 5) key2='1';
      else key2='x';
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    return new String(codes).intern();
  }
}
