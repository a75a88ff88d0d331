/*
 * Holds a pair of Element2 with a sort rank, for use as a hash key or in ordered collections.
 * equals compares the two sides crosswise when the left kinds differ, and the symmetric hashCode
 * matches that. compareTo orders higher ranks first, then by left, then by right.
 */
package com.lorsatia.attributes;

class PairKey implements Comparable<PairKey> {
  private Element2 left;
  private Element2 right;
  private int rank;
  private static final String[] messages;

  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = '\u001c';
    int pos = -1;
    // each part is preceded by its length, except the first one
    while (true) {
      pos++;
      decoded[count++] = decodeString(184, toDecodeChars(packed.substring(pos, pos + partLength)));
      if ((pos += partLength) >= packedLength) {
        break;
      }
      partLength = packed.charAt(pos);
    }
    messages = decoded;
  }
  
  PairKey(Element2 left, Element2 right) {
    this.left = left;
    this.right = right;
    rank = 0;
  }
  public Element2 getLeft() { return this.left; }
  public Element2 getRight() { return this.right; }
  public void setRank(int rank) { this.rank = rank; }
  
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof PairKey) {       
      PairKey p2 = (PairKey) o;      
      // If the kinds differ, a pair with its sides swapped still counts as equal.
      if (left.getKind() == p2.left.getKind()) {
        result =  (
            left.equals(p2.left) && 
            right.equals(p2.right)); 
      } else {
        result =  (
            left.equals(p2.right) && 
            right.equals(p2.left));     
      }
    }
    return result;
  }
  public int hashCode() {
    // A product does not depend on order, so swapped pairs hash alike, matching the crosswise
    // equals.
    return this.left.hashCode() * this.right.hashCode();
  }
  
  public String toString() {
    return "" + left + "" + right + "" +rank;
  }
  
 
  /**
   * For example, rank 3 against rank 1 returns -1, so the rank-3 pair sorts first in ascending
   * order.
   */
  public int compareTo(PairKey p2) {
    if (!(p2 instanceof PairKey)) {
      throw new ClassCastException(messages[1] + p2.getClass().getName() + messages[0]);
    }
    int min = - 1;
    if (this.rank < p2.rank) {
      return 1;
    } else if (this.rank == p2.rank) {
      if (this.left.compareTo(p2.left) == 0) {
        return this.right.compareTo(p2.right);
      } else return left.compareTo(p2.left);
    }
    return min;
  }

  /**
   * A one-character part gets an extra XOR before the general decoding.
   */
  private static char[] toDecodeChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char)(chars[0]^0xd7);
    }
    return chars;
  }

  /**
   * Each char is XORed with the key and with a mask that cycles every seven positions, and the
   * result is interned.
   */
  private static String decodeString(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i%7) {
        case 0:
          mask=191;
          break;
        case 1:
          mask=116;
          break;
        case 2:
          mask=48;
          break;
        case 3:
          mask=24;
          break;
        case 4:
          mask=209;
          break;
        case 5:
          mask=162;
          break;
        default:
          mask=215;
      }
      chars[i] = (char)(chars[i]^(key^mask));
    }
    return new String(chars).intern();
  }
  
}
