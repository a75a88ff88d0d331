package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

public class AddRemoveKeyingException extends LorsaTiaProcessingException {
  private static final long serialVersionUID=1L;
  private static final int errorCode=362;
  
  private final ElementNode deltaElement;
  private final ElementNode nonDeltaElement;
  
  
  private static final String[] messages = decodeArray(3,
        "");

  public AddRemoveKeyingException(ElementNode deltaElement, ElementNode nonDeltaElement){
    super((messages[2]+deltaElement.getXPath()+messages[0]+nonDeltaElement.getXPath()+messages[1]),errorCode,FailureSeverity.FATAL_ERROR);
    this.deltaElement = deltaElement;
    this.nonDeltaElement = nonDeltaElement;
  }

  /**
   * The XPath to the element in the delta.
   * @return The XPath to the element in the delta.
   */
  public String getDeltaElementXPath(){
    return deltaElement.getXPath();
  }

  /**
   * The XPath to the non-delta element.
   * @return The XPath to the non-delta element.
   */
  public String getNonDeltaElementXPath(){
    return nonDeltaElement.getXPath();
  }

  /**
 * Decode the String message arguments.
 * The first chunk has a fixed length; each later chunk is prefixed by its length.
 */
private static String[] decodeArray(int count, String seed){
        String[] rtn = new String[count];
        int rtnCnt = -1;
        int len = seed.length();
        int parseWindow = 'E';
        for(int i = 0 ; ; i++){
                rtn[++rtnCnt] = decodeString(212,decodeChars(seed.substring(i,i+parseWindow)));
                i += parseWindow;
                if(i >= len) break;
                parseWindow = seed.charAt(i);
        }
        return rtn;
        }

private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if(cs.length<2) cs[0]^=43;
        return cs;
}

private static String decodeString(int seed, char[] cs){
                int sl=cs.length;
                                int sk=seed;
                                        for(int i=0;i<sl;i++){
                                cs[i]^=sk^(i%7==5?95:i%7==4?248:i%7==3?220:i%7==2?97:i%7==1?93:i%7==0?82:43);
                                }
                        return new String(cs).intern();
                }
}
