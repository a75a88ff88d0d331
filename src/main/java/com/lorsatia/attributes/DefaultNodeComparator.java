/*
 * Decides whether two element nodes stand for the same item, by applying checks in a fixed order
 * where the first failing check returns false. The order is: canMatch, plain equality for leaves,
 * the first value of keyed elements when order matters, and then the attributes named by
 * strings[3] and strings[1]. The ignoreOrder flag is read once from the config in the constructor
 * and turns off only the keyed-value check.
 */
package com.lorsatia.attributes;

import java.util.List;

public class DefaultNodeComparator implements MatchOptions {

  /**
   * When true, keyed elements are not required to share their first value.
   */
  boolean ignoreOrder;

  public DefaultNodeComparator(DeltaConfig config) {
    ignoreOrder = config.getMatcher().ignoreOrder();
  }

  @Override
  public boolean matches(ElementNode item1, ElementNode item2) {
    // Every node that passes this gate and is not a leaf is cast to Element2 further down, so
    // canMatch and isLeaf must rule out any other node kind.
    if (!item1.canMatch(item2)) {
      return false;
    }
    // Leaves are compared by equals alone, and the attribute checks below never run for them.
    if (item1.isLeaf()) {
      if (item1.equals(item2)) {
        return true;
      } else {
        return false;
      }
    }
    // For the three keyed element names, both sides need a non-empty value list with equal first
    // entries; two empty lists still give false.
    if (!ignoreOrder && item1.isElement()) {
      Element2 elem1 = (Element2) item1;
      Element2 elem2 = (Element2) item2;
      String elementName = elem1.getName();
      if (elementName.equals(NodeNames.KEYED_ELEMENT)
          || elementName.equals(NodeNames.KEYED_GROUP)
          || elementName.equals(NodeNames.KEYED_LIST)) {
        List<AttributeValue> values1 = elem1.getValues();
        List<AttributeValue> values2 = elem2.getValues();
        if (values1.size() <= 0) {
          return false;
        }
        if (values2.size() <= 0) {
          return false;
        }
        if (!values1.get(0).equals(values2.get(0))) {
          return false;
        }
      }
    }
    Element2 el1 = (Element2) item1;
    Element2 el2 = (Element2) item2;

    // This attribute must be equal on both sides or absent on both, so if only one side has it the
    // result is false.
    Attribute indexAttr1 = el1.getAttribute(strings[3]);
    Attribute indexAttr2 = el2.getAttribute(strings[3]);

    if (indexAttr1 != null) {
      if (!indexAttr1.equals(indexAttr2)) {
        return false;
      }
    } else if (indexAttr2 != null) {
      return false;
    }

    Attribute uidAttr1 = el1.getAttribute(strings[1]);
    Attribute uidAttr2 = el2.getAttribute(strings[1]);

    // Both lacking this attribute counts as a match; if only item1 lacks it, the result is false;
    // otherwise equals on item1's attribute decides.
    if (uidAttr1 == null && uidAttr2 == null) {
      return true;
    } else if (uidAttr1 == null) {
      return false;
    } else if (!uidAttr1.equals(uidAttr2)) {
      return false;
    }

    return true;
  }



  /**
   * Filled once when the class loads, and read by index as attribute names.
   */
  private static final String[] strings;

  // Decodes the obfuscated string table from two packed blobs of length-prefixed chunks.
  static {
    // Each chunk starts one character after the previous length character, and its length is that
    // character; the first length in each loop is a fixed value.
    String[] decoded = new String[4];
    int n = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '-';
    int pos = -1;
    while (true) {
      pos++;
      decoded[n++] = decode(114, prepare(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    packed = "";
    packedLength = packed.length();
    chunkLength = '/';
    pos = -1;
    while (true) {
      pos++;
      decoded[n++] = decode(43, prepare(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    strings = decoded;
  }

  /**
   * A one-character chunk gets an extra XOR before the shared decode step.
   */
  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xb0;
    }
    return chars;
  }

  /**
   * Each character is XORed with the key combined with a mask that cycles through seven values by
   * position, and the result is interned.
   */
  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 170;
          break;
        case 1:
          mask = 107;
          break;
        case 2:
          mask = 116;
          break;
        case 3:
          mask = 64;
          break;
        case 4:
          mask = 104;
          break;
        case 5:
          mask = 234;
          break;
        default:
          mask = 176;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
