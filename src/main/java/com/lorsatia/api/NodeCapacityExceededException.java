package com.lorsatia.api;

/**
 * <p>
 * An exception raised when a supplied input requires more node capacity than the license allows.
 * </p>
 *
 */
public class NodeCapacityExceededException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  private static final int errorCode25 = 7;
  private final int licensedCapacity;
  private final int requiredCapacity;
  private final String systemId;

  /**
   * Constructs a NodeCapacityExceededException
   * @param licensedCapacity
   * @param requiredCapacity
   * @param systemId
   */
  public NodeCapacityExceededException(int licensedCapacity, int requiredCapacity, String systemId) {
    super(s(1) + systemId + s(0) + requiredCapacity + s(2) + licensedCapacity + s(3), errorCode25, FailureSeverity.FATAL_ERROR);
    this.licensedCapacity = licensedCapacity;
    this.requiredCapacity = requiredCapacity;
    this.systemId = systemId;
  }

  
  
  /**
   * The returned int is the LicensedCapacity of the current exception
   * @return an int
   */
  public int getLicensedCapacity(){
    return licensedCapacity;
  }
  
  
  /**
   * The returned int is the RequiredCapacity of the current exception
   * @return an int
   */
  public int getRequiredCapacity(){
    return requiredCapacity;
  }
  
  
  /**
   * The returned String is the SystemId of the current exception
   * @return a String
   */
  public String getSystemId(){
    return systemId;
  }

  private final static String[] messageParts;
  // Decodes the message parts from two packed sources of length-prefixed segments, each with its own seed.
  static {
    String[] messageList = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int partLength = 3;
    int start = -1;
    while (true) {
      start++;
      messageList[count++] = obfstr(43, packed.substring(start, start + partLength));
      if ((start += partLength) >= packedLength) break;
      partLength = packed.charAt(start);
    }
    packed = "";
    packedLength = packed.length();
    partLength = 23;
    start = -1;
    while (true) {
      start++;
      messageList[count++] = obfstr(192, packed.substring(start, start + partLength));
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
       case 0: x =  153; break;
       case 1: x =   10; break;
       case 2: x =  226; break;
       case 3: x =  169; break;
       case 4: x =   31; break;
       case 5: x =   53; break;
       case 6: x =  247; break;
      }
      data[i] ^= x ^ key;
    }
    return new String(data).intern();
  }
  private static char[] toCharArrayFixed(String source) {
    char[] target = source.toCharArray();
    if (target.length < 2) target[0] ^= 247;
    return target;
  }
}
