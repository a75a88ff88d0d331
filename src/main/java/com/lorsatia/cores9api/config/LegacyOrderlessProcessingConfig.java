package com.lorsatia.cores9api.config;

/**
 * This class is used to indicate the selection of the legacy type of orderless processing. 
 */
public final class LegacyOrderlessProcessingConfig
    implements
    IContentAnalysisOrderlessProcessingConfig {

  private static final String description = decodeString(238, decodeChars(""));

  /** Singleton class instance. */
  public static final LegacyOrderlessProcessingConfig SINGLETON = new LegacyOrderlessProcessingConfig();

  private LegacyOrderlessProcessingConfig() {
    // singleton class - constructor is private.
  }
  
@Override
public String toString() {
   return description;
}
 // XOR-decodes an obfuscated string with a position-dependent key
 private static String decodeString(final int c, final char[] s) {
   char[] r = s;
   for (int i = 0, l = r.length; i < l; ++i) {
     int k;
     switch(i % 7) {
     case 0:
       k = 72;
       break;
     case 1:
       k = 208;
       break;
     case 2:
       k = 163;
       break;
     case 3:
       k = 67;
       break;
     case 4:
       k = 27;
       break;
     case 5:
       k = 205;
       break;
     default:
       k = 66;
     }
     r[i] = (char)(r[i] ^ (c ^ k));
   }
   return new String(r).intern();
 }
 private static char[] decodeChars( String s) {
   char[] r = s.toCharArray();
   if ( s.length() < 2) r[0] = (char)(r[0] ^ 0x42);
   return r;
 }
}
