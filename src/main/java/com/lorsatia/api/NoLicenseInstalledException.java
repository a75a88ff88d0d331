package com.lorsatia.api;

/**
 * <p>
 * An exception raised when no license is installed for the named product.
 * </p>
 *
 */
public class NoLicenseInstalledException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  private static final int errorCode22 = 8;
  private final String productName;

  /**
   * Constructs an NoLicenseInstalledException
   * @param productName
   */
  public NoLicenseInstalledException(String productName) {
    super(s(0) + productName + s(1), errorCode22, FailureSeverity.FATAL_ERROR);
    this.productName = productName;
  }

  
  /**
   * The returned String is the product name
   * @return a String
   */
  public String getProductName(){
    return productName;
  }
  
  private final static String[] messageParts;
  // Decodes the message parts packed as length-prefixed segments.
  static {
    String[] messageList = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int partLength = 34;
    int start = -1;
    while (true) {
      start++;
      messageList[count++] = obfstr(73, packed.substring(start, start + partLength));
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
       case 0: x =  218; break;
       case 1: x =   12; break;
       case 2: x =  165; break;
       case 3: x =  104; break;
       case 4: x =  243; break;
       case 5: x =  223; break;
       case 6: x =   43; break;
      }
      data[i] ^= x ^ key;
    }
    return new String(data).intern();
  }
  private static char[] toCharArrayFixed(String source) {
    char[] target = source.toCharArray();
    if (target.length < 2) target[0] ^= 43;
    return target;
  }
}
