/*
 * Builds the eight public string constants when the class loads. A static block splits two packed
 * strings into length-prefixed chunks, runs each chunk through prepare and then decode, and
 * assigns the results to the constants in a fixed order.
 */
package com.lorsatia.clark;

public class StringTable {
  
  public static final String constantH;

  // Decodes the packed strings, in two parts with different keys
  static {
    final String[] messages = new String[8];
    int count = 0;
    String packed = "";
    int packedLength = ""
      .length();
    // Length of the first chunk. Each later chunk's length is read from the char just before that
    // chunk.
    char chunkLength = '"';
    int index = -1;
    int key = 152;
    boolean secondPart = false;
    while (true) {
      index++;
      messages[count++] = decode(key, prepare(packed.substring(index, index + chunkLength)));
      // After a chunk, index sits on the next length char, and index++ at the top of the loop
      // skips past it.
      if ((index += chunkLength) < packedLength) {
        chunkLength = packed.charAt(index);
        continue;
      }
      if (secondPart) {
        break;
      }
      // The second part restarts the scan on its own packed string, with its own first length and
      // key 178.
      secondPart = true;
      packed = "";
      packedLength = ""
        .length();
      chunkLength = '\u0016';
      index = -1;
      key = 178;
    }
    // This mapping from decode order to constants is fixed, so reordering the chunks changes which
    // constant gets which string.
    constantD = messages[3];
    constantG = messages[2];
    constantE = messages[1];
    constantF = messages[7];
    constantC = messages[5];
    constantA = messages[4];
    constantB = messages[6];
    constantH = messages[0];
  }
  
  public static final String constantA;
  
  public static final String constantB;

  public static final String constantC;

  public static final String constantD;

  public static final String constantE;
  
  public static final String constantF;
  
  public static final String constantG;

  private static char[] prepare(String packed) {
    char[] chars = packed.toCharArray();
    // A one-char chunk gets an extra XOR with 0xa5 before decode.
    if (chars.length < 2) {
      chars[0] ^= 0xa5;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 7) {
        case 0:
          mask = 223;
          break;
        case 1:
          mask = 213;
          break;
        case 2:
          mask = 77;
          break;
        case 3:
          mask = 220;
          break;
        case 4:
          mask = 144;
          break;
        case 5:
          mask = 78;
          break;
        default:
          mask = 165;
          break;
      }
      // Each char is XORed with key ^ mask, where the mask depends on pos % 7. For example, pos 9
      // uses the case-2 mask 77.
      chars[pos] = (char) (chars[pos] ^ (key ^ mask));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

}
