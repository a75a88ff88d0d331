/*
 * Reports a licensing failure with fixed code 6 and ERROR severity and takes no arguments; its
 * message is decoded once when the class loads, by passing a stored string through toXorChars and
 * then xorDecode.
 */
package com.lorsatia.api;

/**
 * Class providing a {@link LorsaTiaProcessingException} for an expired license.
 */ 
public class LicenseExpiredException extends LicenseException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 6;
  private static final String message=xorDecode(141,toXorChars(
      ""));

  public LicenseExpiredException() { 
    super ( message, errorCode, FailureSeverity.ERROR );
  }

  private static char[] toXorChars(String code) {
    char[] codes=code.toCharArray();
    // Inputs shorter than two characters get an extra mask on their first character before
    // xorDecode runs.
    if (codes.length < 2) {
      codes[0] = (char) (codes[0] ^ ':');
    }
    return codes;
  }

  // decodes the chars masked with the key and a seven-step cycle
  private static String xorDecode(int key, char[] codes) {
    int i = 0;
    final int len = codes.length;
    // Each character is XORed with the key combined with one of seven values picked by its index
    // modulo seven, so index 7 reuses the index-0 value.
    for ( ; len > i; i++) {
      char c = codes[i];
      int i2=i%7;
      int key2=0;
      if (i2 == 0) key2='\u00c6';
      else if (i2 == 1) key2='j';
      else if (i2 == 2) key2='\u00fc';
      else if (i2 == 3) key2='\u00dd';
      else if (i2 == 4) key2='M';
      else if (i2 == 5) key2='\u001f';
      else key2=':';
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    // Interning returns the pooled instance of the decoded text.
    return new String(codes).intern();
  }

}
