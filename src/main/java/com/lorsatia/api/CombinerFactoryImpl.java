/*
 * Factory that hands out combiners and answers feature queries. Each call to newXMLCombiner
 * returns a new CombinerImpl, with no caching or shared state. getFeature reports true only for
 * the three feature names decoded into a static array when the class loads.
 */
package com.lorsatia.api;

class CombinerFactoryImpl extends XMLCombinerFactory {

  @Override
  public XMLCombiner newXMLCombiner() throws XMLCombinerConfigurationException {
    return new CombinerImpl();
  }

  private static final String[] messages = decodeArray(3,
        "");

  @Override
  public boolean getFeature(String name) {
    // Matching is exact and case-sensitive. A null name throws NullPointerException because equals
    // is called on it.
    return name.equals(messages[0]) || name.equals(messages[1]) || name.equals(messages[2]) || name.equals(messages[2]);
  }

/**
 * Decode the feature names.
 * The first chunk has a fixed length; each later chunk is prefixed by its length.
 */
private static String[] decodeArray(int count, String seed){
        String[] rtn = new String[count];
        int rtnCnt = -1;
        int len = seed.length();
        // The first chunk is 48 characters long. Each later chunk's length is read from the single
        // character that follows the previous chunk.
        int parseWindow = 48;
        for(int i = 0 ; ; i++){
                rtn[++rtnCnt] = decodeString2(132,decodeChars(seed.substring(i,i+parseWindow)));
                i += parseWindow;
                if(i >= len) break;
                parseWindow = seed.charAt(i);
        }
        return rtn;
        }

private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        // A one-character chunk is XORed with 115 here before the positional pass.
        if(cs.length<2) cs[0]^=115;
        return cs;
}

private static String decodeString2(int seed, char[] cs){
                int sl=cs.length;
                                int sk=seed;
                                        for(int i=0;i<sl;i++){
                                // Decoding uses seed 132 with a seven-step repeating key, and
                                // interns the result.
                                cs[i]^=sk^(i%7==6?115:i%7==5?211:i%7==4?172:i%7==3?20:i%7==2?47:i%7==1?150:i%7==0?85:43);
                                }
                        return new String(cs).intern();
                }
}
