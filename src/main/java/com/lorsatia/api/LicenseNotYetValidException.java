package com.lorsatia.api;

/**
 * Class providing a {@link LorsaTiaProcessingException} for a license that is not yet valid.
 */
public class LicenseNotYetValidException extends LicenseException {

  private static final long serialVersionUID = 1;
  private static final int errorCode = 13;
  private static final String message = xorDecode(255, toXorChars(
      ""));

  public LicenseNotYetValidException() { 
    super(message, errorCode, FailureSeverity.FATAL_ERROR);
  }

  private static char[] toXorChars(String code) { 
    char[] codes = code.toCharArray();
    if (codes.length < 2) { 
      codes[0] = (char) (codes[0] ^ 199);
    } 
    return codes;
  }
 
  // decodes the chars masked with the key and a seven-step cycle
  private static String xorDecode(int key, char[] codes) { 
    int i = 0;
    final int len = codes.length;
    for ( ; len > i; i++) { 
      char c = codes[i];
      int i2 = i%7;
      int key2 = 0;
      if (i2 == 0) key2 = 129;
      else if (i2 == 1) key2 = 191;
      else if (i2 == 2) key2 = 37;
      else if (i2 == 3) key2 = 205;
      else if (i2 == 4) key2 = 233;
      else if (i2 == 5) key2 = 186;
      else key2 = 199;
      
      codes[i] = (char) (c ^ (key ^ key2));
    }
    return new String(codes).intern();
  }
 
}
