package com.lorsatia.api;

/**
 * An enum-like class used to return the severity of the error encountered.
 * <p>
 * <code>WARNING</code> Processing should continue
 * <br/><code>ERROR</code> Processing can continue but the output may not be as expected.
 * <br/><code>FATAL_ERROR</code> Processing cannot continue.
 * </p>
 *
**/

public class FailureSeverity {

  public static final FailureSeverity ERROR;

  public static final FailureSeverity FATAL_ERROR;

  public static final FailureSeverity WARNING;

  private final String label;
  
  /**
   * @exclude
   */
  public static boolean debug = false;
  
  static {
    // the labels are stored encoded and decoded once here
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u0007';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decode(49, toChars(packed.substring(pos, pos + partLength)));
      if ((pos += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(pos);
    }
    final String[] possibles = decoded;
    ERROR = new FailureSeverity(possibles[1]);
    FATAL_ERROR = new FailureSeverity(possibles[2]);
    WARNING = new FailureSeverity(possibles[0]);
  }
  
  private FailureSeverity(String value) {
     label = value;
  }

  @Override
  public String toString() {
    return label;
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xc9;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 163; break;
        case 1: mask = 240; break;
        case 2: mask = 35; break;
        case 3: mask = 246; break;
        case 4: mask = 120; break;
        case 5: mask = 100; break;
        default: mask = 201; break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
  
}
