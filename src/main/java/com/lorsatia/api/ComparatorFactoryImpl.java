/*
 * Factory that hands out comparators, comparator filters and feature answers.
 * newXMLComparatorFilter builds its filter around a fresh comparator from newXMLComparator, so
 * each filter owns its own ComparatorImpl. getFeature reports true only for three feature names
 * decoded into a static array when the class loads.
 */
package com.lorsatia.api;

class ComparatorFactoryImpl extends XMLComparatorFactory {  
  
  @Override
  public XMLComparator newXMLComparator() throws XMLComparatorConfigurationException {
    return new ComparatorImpl();
  }

  @Override
  public XMLComparatorFilter newXMLComparatorFilter()
      throws XMLComparatorConfigurationException {
    // The comparator comes from the overridable factory method rather than a direct constructor
    // call. A subclass that overrides newXMLComparator therefore also changes what filters wrap.
    return new ComparatorFilterImpl(newXMLComparator());
  }
  
  private static final String[] messages = decodeArray(3,
      "");
  
  @Override
  public boolean getFeature(String name) {
    // The order of checks does not affect the result. Any match among the three decoded names
    // returns true.
    return name.equals(messages[1]) || name.equals(messages[0]) || name.equals(messages[2]) || name.equals(messages[2]);
  }

/**
 * Decode the feature names.
 * The first chunk has a fixed length; each later chunk is prefixed by its length.
 */
private static String[] decodeArray(int count, String seed){
        String[] rtn = new String[count];
        int rtnCnt = -1;
        int len = seed.length();
        // The chunk layout matches the other factory: a 48-character first chunk, then
        // length-prefixed chunks.
        int parseWindow = 48;
        for(int i = 0 ; ; i++){
                rtn[++rtnCnt] = decodeString3(147,decodeChars(seed.substring(i,i+parseWindow)));
                i += parseWindow;
                if(i >= len) break;
                parseWindow = seed.charAt(i);
        }
        return rtn;
        }

private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        // Only a chunk of length one receives this extra XOR with 127.
        if(cs.length<2) cs[0]^=127;
        return cs;
}

private static String decodeString3(int seed, char[] cs){
                int sl=cs.length;
                                int sk=seed;
                                        for(int i=0;i<sl;i++){
                                // Each position is XORed with seed 147 and a constant chosen by i
                                // mod 7, and the decoded string is interned.
                                cs[i]^=sk^(i%7==6?127:i%7==5?137:i%7==4?19:i%7==3?68:i%7==2?153:i%7==1?255:i%7==0?184:43);
                                }
                        return new String(cs).intern();
                }
}
