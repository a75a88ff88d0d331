/*
 * A window over an element's child nodes, used by node matching. start and count pick a slice of a
 * backing list that several windows can share. offset and length give a separate 1-based view that
 * matchesAt and toNodeIndex use. One constructor covers a whole element's content, and the other
 * takes a new slice over an existing SubNodeList's list. reversed builds an independent copy in
 * reverse order.
 */
package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SubNodeList implements NodeRange {

  private int start;
  /**
   * Not checked against the backing list, so getEnd clamps it.
   */
  private int count;
  /**
   * The range constructor shares this list rather than copying it, so every window built from the
   * same element sees the same nodes.
   */
  private List<ElementNode> nodes;
  private int offset = 0;
  /**
   * A negative value means unset, and getLength then falls back to size.
   */
  private int length = -1;

  private SubNodeList() {
  }

  protected SubNodeList(Element2 element) {
    start = 0;
    nodes = element.getContent();
    count = nodes.size();
  }

  /**
   * Only a SubNodeList is accepted because its backing list is needed. start and count are not
   * validated, and offset and length keep their defaults.
   */
  protected SubNodeList(NodeRange range, int start, int count) {
    if (range instanceof SubNodeList) {
      nodes = ((SubNodeList) range).nodes;
      this.start = start;
      this.count = count;
    } else
      throw new LorsaTiaError(strings[0]);
  }

  @Override
  public int getStart() {
    return start;
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getEnd() {
    // For example, start 3 with count 10 over 8 nodes gives 8.
    if (start + count > nodes.size()) {
      return nodes.size();
    } else {
      return start + count;
    }
  }

  @Override
  public int size() {
    // Returns the raw count, even when getEnd has clamped the window.
    return getCount();
  }

  @Override
  public boolean matchesAt(NodeRange l1, int index1, NodeRange l2, int index2, MatchOptions cmp) {
    SubNodeList list1;
    SubNodeList list2;
    // A wrong range type is reported as LorsaTiaError instead of ClassCastException.
    try {
      list1 = (SubNodeList) l1;
      list2 = (SubNodeList) l2;
    } catch (ClassCastException e) {
      throw new LorsaTiaError(strings[1]);
    }
    // Each index is converted with its own list's offset, and the node is then taken from the full
    // backing list, not relative to start.
    int nIndex1 = list1.toNodeIndex(index1);
    int nIndex2 = list2.toNodeIndex(index2);
    return cmp.matches(list1.getNode(nIndex1), list2.getNode(nIndex2));
  }

  @Override
  public int getLength() {
    return length < 0 ? size() : length;
  }

  @Override
  public void setLength(int length) {
    this.length = length;
  }

  @Override
  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public int toNodeIndex(int i) {
    // Indices are 1-based: with offset 0, index 1 gives node 0, and with offset 5 it gives node 5.
    return i + offset - 1;
  }

  @Override
  public boolean hasMarkedNode() {
    boolean hasMarked = false;
    int end = getEnd();
    // Scans only the window, skips non-element nodes, and stops at the first element that carries
    // the attribute named by strings[2].
    for (int i = start; i < end; i++) {
      ElementNode node = nodes.get(i);
      if (node.isElement()) {
        Element2 el = (Element2) node;
        if (el.getAttribute(strings[2]) != null) {
          hasMarked = true;
          break;
        }
      }
    }
    return hasMarked;
  }

  @Override
  public ElementNode getNode(int i) {
    // Indexes the whole backing list, ignoring start.
    return nodes.get(i);
  }

  @Override
  public SubNodeList reversed() {
    // The copy lets reversal leave shared lists untouched; the new window spans the whole list,
    // and its offset and length are back at their defaults.
    SubNodeList r = new SubNodeList();
    r.nodes = new ArrayList<ElementNode>(nodes);
    Collections.copy(r.nodes, nodes);
    Collections.reverse(r.nodes);
    r.start = 0;
    r.count = r.nodes.size();
    return r;
  }

  
  /**
   * Entries 0 and 1 are error messages, and entry 2 is an attribute name.
   */
  private static final String[] strings;

  // Decodes the obfuscated string table from a packed blob of length-prefixed chunks.
  static {
    String[] decoded = new String[3];
    int n = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\\';
    int pos = -1;
    while (true) {
      pos++;
      decoded[n++] = decode(251, prepare(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    strings = decoded;
  }

  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    // One-character chunks are XORed once more before decoding.
    if (chars.length < 2) {
      chars[0] ^= 0x9b;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    // The mask cycles over seven positions and is combined with the key before each XOR.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0 : 
          mask = 81;
          break;
        case 1 : 
          mask = 57;
          break;
        case 2 : 
          mask = 97;
          break;
        case 3 : 
          mask = 255;
          break;
        case 4 : 
          mask = 7;
          break;
        case 5 : 
          mask = 179;
          break;
        default : 
          mask = 155;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
