/*
 * Picks the CheckResult to use: create asks the FeatureSettings singleton whether the feature
 * named by the decoded key is enabled in the context of the loaded XML factory, and returns an
 * ActiveResult built with true if so, otherwise a FallbackResult.
 */
package com.lorsatia.cores9api.license;

import com.lorsatia.factory.FeatureSettings;
import com.lorsatia.factory.XmlFactoryLoader;

/**
 * Decides which type of CheckResult to use.
 */
public class LicenseGate {
  private final static String key = decodeString(152, decodeChars(""));

  public static CheckResult create() {
    if (FeatureSettings.getInstance().isEnabled(key, XmlFactoryLoader.loadFactory().getContext())) {
      return new ActiveResult(true); 
    } else {
      return new FallbackResult();
    }
  }
  
 // XOR-decodes an obfuscated string with a position-dependent key
 private static String decodeString(final int c, final char[] s) {
   // r is the same array as s, so the characters are rewritten in place.
   char[] r = s;
    for (int i = 0, l = r.length; i < l; ++i) {
      int k;
      switch(i % 7) {
      case 0: k = 135;
      break;
      case 1: k = 244;
      break;
      case 2: k = 39;
      break;
      case 3: k = 186;
      break;
      case 4: k = 152;
      break;
      case 5: k = 119;
      break;
      default: k = 72;
      }
      // Each character is XORed with c combined with the value chosen by its index modulo 7, so
      // the same seven values repeat along the string.
      r[i] = (char)(r[i] ^ (c ^ k));
    }
    return new String(r).intern();
  }
  
 private static char[] decodeChars(String s) {
   char[] r = s.toCharArray();
   if ( s.length() < 2) {
     r[0] = (char)(r[0] ^ 0x48);
   }
   return r;
 }
  
}
