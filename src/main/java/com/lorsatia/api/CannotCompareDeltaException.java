/*
 * Describes a fatal failure to compare a delta, keyed by a root element name and a system id. Both
 * strings are kept as given and returned by the getters. The message joins three fragments,
 * decoded once when the class loads, around the system id and root element. It uses error code 49
 * with FATAL_ERROR.
 */
package com.lorsatia.api;

public class CannotCompareDeltaException extends LorsaTiaProcessingException {
  private static final long serialVersionUID=1L;
  private static final int errorCode=49;
  private final String rootElement;
  private final String systemId;
  
  private static final String[] messages = decodeArray(3,
        ""); 

  public CannotCompareDeltaException(String rootElement, String systemId){
    // The order here is fragment 2, systemId, fragment 0, rootElement, fragment 1. A null argument
    // appears as the text "null" rather than failing.
    super((messages[2] + systemId +messages[0]+rootElement+messages[1]),errorCode,FailureSeverity.FATAL_ERROR);
    this.rootElement = rootElement;
    this.systemId =systemId;
  }
  
  public String getRootElement(){
    return rootElement;
  }
  
  public String getSystemId(){
    return systemId;
  }
  /**
 * Decode the String message arguments.
 * The first chunk has a fixed length; each later chunk is prefixed by its length.
 */
private static String[] decodeArray(int count, String seed){
        String[] rtn = new String[count];
        int rtnCnt = -1;
        int len = seed.length();
        // For example, the first chunk covers indices 0 to 20. Index 21 then holds the second
        // chunk's length, so the second chunk starts at index 22.
        int parseWindow = 21;
        for(int i = 0 ; ; i++){
                rtn[++rtnCnt] = decodeString(15,decodeChars(seed.substring(i,i+parseWindow)));
                i += parseWindow;
                if(i >= len) break;
                parseWindow = seed.charAt(i);
        }
        return rtn;
        }

private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        // Only a one-character chunk gets this extra XOR with 30.
        if(cs.length<2) cs[0]^=30;
        return cs;
}

private static String decodeString(int seed, char[] cs){
                int sl=cs.length;
                                int sk=seed;
                                        for(int i=0;i<sl;i++){
                                // The key depends on seed 15 and on i mod 7, so the same character
                                // decodes differently at different positions.
                                cs[i]^=sk^(i%7==6?30:i%7==5?20:i%7==4?189:i%7==3?42:i%7==2?237:i%7==1?181:i%7==0?33:43);
                                }
                        return new String(cs).intern();
                }
}
