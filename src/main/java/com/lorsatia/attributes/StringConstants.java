/*
 * Builds a table of 59 strings once, when the class is loaded. The static block walks two packed
 * strings that are split into length-led parts. Each part is turned into chars by toXorChars and
 * decoded by decodeString into the next free slot of a local array. The block then copies most
 * slots into public fields and builds the prefixed fields from them. Slots 6 and 46 get no field
 * of their own and are used only as prefixes.
 */
package com.lorsatia.attributes;

/**
 * Shared string constants, decoded once when the class is loaded.
 */
public class StringConstants {

  /**
   * Each valueN field holds the decoded slot with the same index N.
   */
  public static final String value0;
  public static final String value1;
  public static final String value2;
  public static final String value3;
  public static final String value4;
  public static final String value5;
  public static final String value7;
  public static final String value8;
  public static final String value9;
  public static final String value10;
  public static final String value11;
  public static final String value12;
  public static final String value13;
  public static final String value14;
  public static final String value15;
  public static final String value16;
  public static final String value17;
  public static final String value18;
  public static final String value19;
  public static final String value20;
  public static final String value21;
  public static final String value22;
  public static final String value23;
  public static final String value24;
  public static final String value25;
  public static final String value26;
  public static final String value27;
  public static final String value28;
  public static final String value29;
  public static final String value30;
  public static final String value31;
  public static final String value32;
  public static final String value33;
  public static final String value34;
  public static final String value35;
  public static final String value36;
  public static final String value37;
  public static final String value38;
  public static final String value39;
  public static final String value40;
  public static final String value41;
  public static final String value42;
  public static final String value43;
  public static final String value44;
  public static final String value45;
  public static final String value47;
  public static final String value48;
  public static final String value49;
  public static final String value50;
  public static final String value51;
  public static final String value52;
  public static final String value53;
  public static final String value54;
  public static final String value55;
  public static final String value56;
  public static final String value57;
  public static final String value58;
  /**
   * Each prefixed field is built from the valueN field with the same N, and is assigned only after
   * every value field it reads has been set.
   */
  public static final String prefixedValue1;
  public static final String prefixedValue4;
  public static final String prefixedValue5;
  public static final String prefixedValue8;
  public static final String prefixedValue14;
  public static final String prefixedValue16;
  public static final String prefixedValue20;
  public static final String prefixedValue22;
  public static final String prefixedValue23;
  public static final String prefixedValue31;
  public static final String prefixedValue35;
  public static final String prefixedValue38;
  public static final String prefixedValue39;
  public static final String prefixedValue43;
  public static final String prefixedValue50;
  public static final String prefixedValue53;
  public static final String prefixedValue57;

  public static final String emptyStringA = "";
  public static final String emptyStringB = "";
  public static final char[] quoteChars;

  /**
   * These are compile-time constants, so Java copies their values into any class that reads them.
   */
  public static final int limit = 100;
  public static final int initialCapacity = 16;

  static {
    // The two passes must together fill exactly indices 0 to 58, or a store past the end throws.
    // Count carries over, so the second pass continues where the first stopped.
    String[] values = new String[59];
    int count = 0;

    // Each packed part is followed by a char giving the length of the next part.
    String packed = "";
    int packedLength = packed.length();
    // The first part's length is written inline as a char whose code point serves as the length.
    // Each later length is read from the packed text itself.
    int partLength = ':';
    // Pos starts at -1 so that the pos++ at the top of the loop lands on 0 for the first part, and
    // just past each length char after that.
    int pos = -1;
    while (true) {
      // Example with a length of 3: pos goes to 0, the part is chars 0 to 2, and pos moves to 3,
      // the length char of the next part. If more text remains, the next round starts reading at
      // 4.
      pos++;
      String part = packed.substring(pos, pos + partLength);
      values[count++] = decodeString(136, toXorChars(part));
      pos += partLength;
      // The last part must end exactly at the end of the packed text, because no length char
      // follows it.
      if (pos >= packedLength) {
        break;
      }
      partLength = packed.charAt(pos);
    }

    packed = "";
    packedLength = packed.length();
    // The second pass works like the first, but its first length is given directly and it passes a
    // different key to decodeString.
    partLength = 4;
    pos = -1;
    while (true) {
      pos++;
      String part = packed.substring(pos, pos + partLength);
      values[count++] = decodeString(148, toXorChars(part));
      pos += partLength;
      if (pos >= packedLength) {
        break;
      }
      partLength = packed.charAt(pos);
    }

    // Slot 6 and slot 46 are skipped here on purpose, since they are used only as prefixes below.
    value0 = values[0];

    value1 = values[1];

    value2 = values[2];

    value3 = values[3];

    value4 = values[4];

    value5 = values[5];

    value7 = values[7];

    value8 = values[8];

    value9 = values[9];

    value10 = values[10];

    value11 = values[11];

    value12 = values[12];

    value13 = values[13];

    value14 = values[14];

    value15 = values[15];

    value16 = values[16];

    value17 = values[17];

    value18 = values[18];

    value19 = values[19];

    value20 = values[20];

    value21 = values[21];

    value22 = values[22];

    value23 = values[23];

    value24 = values[24];

    value25 = values[25];

    value26 = values[26];

    value27 = values[27];

    value28 = values[28];

    value29 = values[29];

    value30 = values[30];

    value31 = values[31];

    value32 = values[32];

    value33 = values[33];

    value34 = values[34];

    value35 = values[35];

    value36 = values[36];

    value37 = values[37];

    value38 = values[38];

    value39 = values[39];

    value40 = values[40];

    value41 = values[41];

    value42 = values[42];

    value43 = values[43];

    value44 = values[44];

    value45 = values[45];

    value47 = values[47];

    value48 = values[48];

    value49 = values[49];

    value50 = values[50];

    value51 = values[51];

    value52 = values[52];

    value53 = values[53];

    value54 = values[54];

    value55 = values[55];

    value56 = values[56];

    value57 = values[57];

    value58 = values[58];

    // If value24 is non-empty, slot 46 goes in front of the name; otherwise the name is used
    // alone.
    prefixedValue35 = (value24.equals("") ? "" : values[46]).concat(value35);

    prefixedValue8 = (value24.equals("") ? "" : values[46]).concat(value8);

    prefixedValue20 = (value24.equals("") ? "" : values[46]).concat(value20);

    prefixedValue31 = (value24.equals("") ? "" : values[46]).concat(value31);

    prefixedValue23 = (value24.equals("") ? "" : values[46]).concat(value23);

    prefixedValue5 = (value24.equals("") ? "" : values[46]).concat(value5);

    prefixedValue14 = (value24.equals("") ? "" : values[46]).concat(value14);

    prefixedValue16 = (value24.equals("") ? "" : values[46]).concat(value16);

    prefixedValue1 = (value24.equals("") ? "" : values[46]).concat(value1);

    prefixedValue4 = (value24.equals("") ? "" : values[46]).concat(value4);

    prefixedValue50 = (value24.equals("") ? "" : values[46]).concat(value50);

    prefixedValue39 = (value24.equals("") ? "" : values[46]).concat(value39);

    prefixedValue43 = (value24.equals("") ? "" : values[46]).concat(value43);

    prefixedValue53 = (value24.equals("") ? "" : values[46]).concat(value53);

    prefixedValue22 = (value24.equals("") ? "" : values[46]).concat(value22);

    prefixedValue38 = (value24.equals("") ? "" : values[46]).concat(value38);

    // Unlike the fields above, this one tests value40 and takes its prefix from slot 6.
    prefixedValue57 = (value40.equals("") ? "" : values[6]).concat(value57);

    quoteChars = new char[] {};
  }
  
  /**
   * Only a one-char part has its first char XORed here before decoding. Parts of two or more chars
   * pass through unchanged.
   */
  private static char[] toXorChars(String v) {
    char[] chars = v.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 88;
    }
    return chars;
  }

  /**
   * Each char is XORed in place with the key combined with a mask that depends on its index mod 7,
   * so the masks repeat every seven chars. For example, index 8 gives 8 mod 7 = 1 and so uses the
   * second mask. Changing the array in place has no outside effect, because it comes fresh from
   * toCharArray.
   */
  private static String decodeString(int xor, final char[] enc) {
    final int len = enc.length;
    int idx;
    for (idx = 0; idx < len; idx++) {
      switch (idx % 7) {
        case 0:
          enc[idx] ^= xor ^ 65; break;
        case 1:
          enc[idx] ^= xor ^ 248; break;
        case 2:
          enc[idx] ^= xor ^ 176; break;
        case 3:
          enc[idx] ^= xor ^ 74; break;
        case 4:
          enc[idx] ^= xor ^ 218; break;
        case 5:
          enc[idx] ^= xor ^ 224; break;
        // The default branch handles index mod 7 equal to 6.
        default:
          enc[idx] ^= xor ^ 88;
      }
    }
    // Interning makes equal decoded strings share one instance, so comparing them with == holds.
    return (new String(enc)).intern();
  }

}
