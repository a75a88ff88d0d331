/*
 * Represents a node in a tree of pipeline locations, where each entry holds a parent, its position
 * under that parent, a name and a source, and root entries have no parent. Three shared roots for
 * the two inputs and the result are built in a static block and looked up through fromIdentifier.
 * Depth and the string form are worked out by walking up the parent chain on first request and
 * then cached in the instance.
 */
package com.lorsatia.cores9api.license;

import com.lorsatia.core.PipelineIOIdentifier;
import com.lorsatia.cores9api.FilterStep;
import com.lorsatia.cores9api.PipelineLocationEntry;

import java.util.NoSuchElementException;

public class PipelineLocation implements PipelineLocationEntry {
  final PipelineLocationEntry parent;
  final int position;
  final String name;
  final String source;
  /**
   * The value -1 means the depth has not been computed yet; getDepth fills it on its first call.
   */
  int cachedDepth = -1;
  String cachedString;
  
 // XOR-decodes an obfuscated string with a position-dependent key
 private static String decodeString(final int c, final char[] s) {
   char[] r = s;
    for (int i = 0, l = r.length; i < l; ++i) {
      int k;
      switch(i % 7) {
      case 0: k = 10;
      break;
      case 1: k = 95;
      break;
      case 2: k = 100;
      break;
      case 3: k = 247;
      break;
      case 4: k = 14;
      break;
      case 5: k = 61;
      break;
      default: k = 3;
      }
      r[i] = (char)(r[i] ^ (c ^ k));
    }
    return new String(r).intern();
  }
  
 private static char[] decodeChars(String s) {
   char[] r = s.toCharArray();
   if ( s.length() < 2) {
     r[0] = (char)(r[0] ^ 3);
   }
   return r;
 }
  
  /**
   * Filled by the static block below: index 0 prefixes the fromIdentifier error and index 1 is the
   * getPosition error.
   */
  private final static String[] messages;
  
  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int length = packed.length();
    // The first chunk is 29 characters long; after each chunk, the character at the next offset
    // gives the length of the following chunk, and the offset++ at the top of the loop skips that
    // length character.
    char chunkLength = '\u001d';
    int offset = -1;
    // the packed string holds length-prefixed chunks, each decoded separately
    while (true) {
      offset++;
      decoded[count++] = decodeString(165, decodeChars(packed.substring(offset, offset + chunkLength)));
      if ((offset += chunkLength) >= length) {
        break;
      }
      chunkLength = packed.charAt(offset);
    }
    messages = decoded;
  }
  
  /**
   * These roots are assigned in the static block further down, and fromIdentifier hands them out.
   */
  public static PipelineLocationEntry inputA;
  public static PipelineLocationEntry inputB;
  public static PipelineLocationEntry result;
  
  public static PipelineLocationEntry fromIdentifier(
      PipelineIOIdentifier pio) {
    // A null identifier gives null, and any identifier other than the three known ones throws
    // IllegalArgumentException.
    if (pio==null) return null;
    if (pio==PipelineIOIdentifier.INPUT_A) return inputA;
    if (pio==PipelineIOIdentifier.INPUT_B) return inputB;
    if (pio==PipelineIOIdentifier.RESULT) return result;
    throw new IllegalArgumentException(messages[0] + pio);
  }
  
  public PipelineLocation (PipelineLocationEntry p, int i,
      FilterStep s) {
    parent = p;
    position = i;
    name = s.getStepName();
    source = s.getStepSource();
  }
  
  public PipelineLocation (PipelineLocationEntry p, int i,
      String n, String src) {
    parent = p;
    position = i;
    name = n;
    source = src;
  }
  
  /**
   * A root has no parent, position 0, no source, and takes the identifier's toString as its name.
   */
  private PipelineLocation(PipelineIOIdentifier pio) {
    parent = null;
    position = 0;
    name = pio.toString();
    source = null;
  }
  
  static {
    inputA = new PipelineLocation(PipelineIOIdentifier.INPUT_A);
    inputB = new PipelineLocation(PipelineIOIdentifier.INPUT_B);
    result = new PipelineLocation(PipelineIOIdentifier.RESULT);
  }
  
  /* (non-Javadoc)
   * @see com.lorsatia.cores9api.PipelineLocationEntry#getParent()
   */
  public PipelineLocationEntry getParent() {
    return parent;
  }
  
  /* (non-Javadoc)
   * @see com.lorsatia.cores9api.PipelineLocationEntry#getPosition()
   */
  public int getPosition() throws NoSuchElementException {
    // Roots have no position under a parent, so asking for one throws.
    if (parent==null) throw new NoSuchElementException(messages[1]);
    return position;
  }
  
  /* (non-Javadoc)
   * @see com.lorsatia.cores9api.PipelineLocationEntry#getDepth()
   */
  public int getDepth() {
    // A root has depth 1, its child 2 and a grandchild 3; the parent's own getDepth may recurse
    // further up.
    if (cachedDepth < 0) {
      if (parent==null) {
        cachedDepth = 1;
      } else {
        cachedDepth = parent.getDepth() + 1;
      }
    }
    return cachedDepth;
  }

  /* (non-Javadoc)
   * @see com.lorsatia.cores9api.PipelineLocationEntry#getName()
   */
  public String getName() {
    return name;
  }
  
  @Override
  public String toString() {
    // A root's string is its name; otherwise it is the parent's string followed by the position
    // and the name, built once and reused.
    if (cachedString==null) {
      if (parent == null) cachedString = name;
      else cachedString = parent.toString() + "" + position 
          + "" + name;
    }
    return cachedString;
  }

  /* (non-Javadoc)
   * @see com.lorsatia.cores9api.PipelineLocationEntry#getSource()
   */
  public String getSource() {
    return source;
  }
  
}
