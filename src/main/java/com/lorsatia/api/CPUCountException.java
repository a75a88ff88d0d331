/*
 * Describes a fatal license failure that carries a current CPU count and a CPU limit. The
 * constructor builds the message from two fragments decoded once, when the class loads, and passes
 * fixed error code 11 with FATAL_ERROR to LicenseException. The getters return the two counts
 * unchanged.
 */
package com.lorsatia.api;

public class CPUCountException extends LicenseException {
  private static final long serialVersionUID=1L;
  private final static int errorCode3 = 11;
  private final int currentCpuCount;
  private final int cpuLimit;
  
  private static final String[] messages = decodeArray(2,
        "");

  public CPUCountException(int currentCpuCount,int cpuLimit) {
    // The message is, in order: messages[1], the current count, messages[0], then the limit.
    super((messages[1] + currentCpuCount+messages[0]+cpuLimit+""),errorCode3,FailureSeverity.FATAL_ERROR);
    this.currentCpuCount = currentCpuCount;
    this.cpuLimit = cpuLimit;
  }

  public int getCurrentCpuCount() {
    return currentCpuCount;
  }

  public int getCpuLimit() {
    return cpuLimit;
  }
  /**
 * Decode the String message arguments.
 * The first chunk has a fixed length; each later chunk is prefixed by its length.
 */
private static String[] decodeArray(int count, String seed){
        String[] rtn = new String[count];
        int rtnCnt = -1;
        int len = seed.length();
        int parseWindow = '"';
        // The first chunk is 34 characters long, the value of the quote character. After that, the
        // character at index i gives the next chunk's length, and the loop's i++ steps past that
        // character so it is never decoded.
        for(int i = 0 ; ; i++){
                rtn[++rtnCnt] = decodeString(162,decodeChars(seed.substring(i,i+parseWindow)));
                i += parseWindow;
                if(i >= len) break;
                parseWindow = seed.charAt(i);
        }
        return rtn;
        }

private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        // A chunk of one character gets an extra XOR before the per-position pass.
        if(cs.length<2) cs[0]^=191;
        return cs;
}

private static String decodeString(int seed, char[] cs){
                int sl=cs.length;
                                int sk=seed;
                                        for(int i=0;i<sl;i++){
                                // Each character is XORed with the seed and with a constant picked
                                // by its position mod 7. The result is interned, so equal decoded
                                // strings share one instance.
                                cs[i]^=sk^(i%7==6?191:i%7==5?209:i%7==4?101:i%7==3?86:i%7==2?93:i%7==1?35:i%7==0?153:43);
                                }
                        return new String(cs).intern();
                }
}
