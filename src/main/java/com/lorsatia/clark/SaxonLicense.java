/*
 * Keeps a Saxon license key in encoded form and hands its decoded text either to a
 * ProfessionalConfiguration as a reader or to a Processor as the property named by strings[2]. The
 * static initializer unpacks the strings table by chunk lengths and XOR masks and keeps
 * strings[0], still encoded, as the key. The key is decoded again on every call.
 */
package com.lorsatia.clark;

import com.saxonica.config.ProfessionalConfiguration;

import java.io.BufferedReader;
import java.io.StringReader;

import net.sf.saxon.s9api.Processor;

public final class SaxonLicense {

  private static String licenseKey;

  private static final String[] strings;

  static {
    String[] decodedStrings = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u02ca';
    int pos = -1;
    // the packed text holds length-prefixed chunks, each one encoded separately
    while (true) {
      // The char after each chunk gives the next chunk's length, and this step skips it before the
      // next chunk is cut.
      pos++;
      decodedStrings[count++] = xorDecode(227, toChars(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    strings = decodedStrings;
    licenseKey = strings[0];
  }

  private static String decode(String s) {
    int flag = ResourceUtils.flag;
    String charTable = strings[1];
    StringBuffer decoded = new StringBuffer(s.length());
    // each output char is built from two table indices, read from the end
    for (int i = s.length() - 1; i >= 0; i -= 2) {
      // Chars are read in pairs from the end; the one at i gives the high four bits and the one
      // before it the low four, both as positions in strings[1], so positions 4 and 1 give (4 <<
      // 4) | 1 = 65.
      int high = charTable.indexOf(s.charAt(i));
      int low = charTable.indexOf(s.charAt(i - 1));
      int combined = (high << 4) | low;
      decoded.append((char) combined);
      // When ResourceUtils.flag is nonzero the loop stops after the first pair, producing a single
      // char.
      if (flag != 0) {
        break;
      }
    }
    return decoded.toString();
  }

  public static void applyLicense(ProfessionalConfiguration c) {
    BufferedReader reader = new BufferedReader(new StringReader(decode(licenseKey)));
    c.supplyLicenseKey(reader);
  }

  public static void configureProcessor(Processor processor) {
    processor.setConfigurationProperty(strings[2], decode(licenseKey));
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // A one-char chunk gets an extra XOR with 0x19 before xorDecode applies its masks.
    if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x19);
    return chars;
  }

  private static String xorDecode(int key, char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 255; break;
        case 1: mask = 152; break;
        case 2: mask = 11; break;
        case 3: mask = 86; break;
        case 4: mask = 62; break;
        case 5: mask = 246; break;
        default: mask = 25; break;
      }
      // Each char is XORed with key ^ mask, with mask repeating every 7 positions; for key 227,
      // position 0 uses 227 ^ 255 = 28.
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
