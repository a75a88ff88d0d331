/*
 * Reports a fatal combine failure with code 107 for a delta element, whose message places two text
 * pieces around that element's XPath. The pieces are decoded once at class load: the static block
 * walks a packed string of length-prefixed chunks and runs each through toXorChars and xorDecode,
 * so the constructor relies on both messages entries being filled.
 */
package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

public class MissingContentCombineException extends LorsaTiaProcessingException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 107;

  private final ElementNode deltaElem;
  
  private static final String messages[] = new String[2];

  static {
    int index = 0;
    int prev = -1;
    int key=0x18;
    // messages are packed into one string as length-prefixed chunks
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u001a';
    // The first chunk length is the initial chunkLength; each later length is read from the char
    // just after the previous chunk, which the increment at the loop top then skips.
    while (true) {
      prev++;
      messages[index++] = xorDecode(key, toXorChars(packed.substring(prev, prev + chunkLength)));
      // Ends once the cursor reaches the packed length; messages has room for only two chunks.
      if ((prev += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(prev);
    }
  }

  public MissingContentCombineException(ElementNode deltaElem) {
    // Calls getXPath on deltaElem, so it must not be null.
    super(messages[0] + deltaElem.getXPath() + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
    this.deltaElem = deltaElem;
  }
  
  /**
   * Get the delta element node
   * 
   * @return the delta element
   * */
  public ElementNode getDeltaElem() {
    return deltaElem;
  }

  private static char[] toXorChars(String code) {
    char[] codes=code.toCharArray();
    if (codes.length < 2) {
      codes[0]= (char) (codes[0] ^ '\u00a5');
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
      if (i2 == 0) key2=',';
      else if (i2 == 1) key2='\u00f1';
      else if (i2 == 2) key2='\u0012';
      else if (i2 == 3) key2='\u0085';
      else if (i2 == 4) key2='\u00e1';
      else if (i2 == 5) key2='a';
      else key2='\u00a5';
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    return new String(codes).intern();
  }

}
