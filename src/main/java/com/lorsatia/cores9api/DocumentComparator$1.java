/*
 * Exposes a comparison to XSLT as a Saxon s9api extension function. Saxon reads the function's
 * qualified name and its signature: two single items plus one string, returning one item. Each
 * call then passes the whole argument array to the owning DocumentComparator's compare method. The
 * two name parts come from lookupStrings, which the static initializer fills once by XOR-decoding
 * chunks of a packed string.
 */
package com.lorsatia.cores9api;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmValue;

/**
 * Extension function to support document comparison in XSLT.
 * 
 */
class DocumentComparator$1 implements ExtensionFunction {

  final DocumentComparator comparator;

  public QName getName() {
    // The namespace URI is lookupStrings[1] and the lexical name is lookupStrings[0]; both are set
    // at class load, before any instance can call this.
    return new QName(
        lookupStrings[1]
        , lookupStrings[0]
    );
  }

  public SequenceType getResultType() {
    return SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ONE);
  }

  public SequenceType[] getArgumentTypes() {
    return new SequenceType[] {
    SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ONE)
    , SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ONE),
    SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE)};
  }

  public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
    return comparator.compare(arguments);
  }

  DocumentComparator$1(DocumentComparator comparator) {
    this.comparator = comparator;
  }

  private static final String[] lookupStrings;
  /**
   * Flips each char by the seed XORed with a key picked by position modulo 7, so the key repeats
   * every seven chars; it rewrites the coded array in place and returns the interned result.
   */
  private static final String decodeString(int seed, char coded[]) {
    int len = coded.length;
    int key;
    for (int i=0; i < len; i++) {
      switch(i%7) {
        case 0:
          key = 16;
          break;
        case 1:
          key = 214;
          break;
        case 2:
          key = 187;
          break;
        case 3:
          key = 195;
          break;
        case 4:
          key = 156;
          break;
        case 5:
          key = 193;
          break;
        default:
          key = 225;
          break;
      }
      coded[i] ^= (seed ^ key);
    }
    return new String(coded).intern();
  }
  private static final char[] toXorChars(String orig) {
    char[] xorChars = orig.toCharArray();
    if (xorChars.length < 2) {
      xorChars[0] ^= 0xe1;
    }
    return xorChars;
  }
  static {
    String[] decoded = new String[2];
    int idx = 0;
    String source = "";
    int lastIdx = "".length();
    // the first chunk is 12 chars long; each further chunk is preceded by its length
    char chunkSz = '\f';
    int idxChar = -1;
    while (true) {
      idxChar++;
      String toDecode = source.substring(idxChar, idxChar + chunkSz);
      decoded[idx++] = decodeString(120, toXorChars(toDecode));
      // Moving past the chunk lands on the next chunk's length char; the loop stops once that
      // index reaches the end of the source.
      if ((idxChar += chunkSz) >= lastIdx) {
        break;
      }
      chunkSz = source.charAt(idxChar);
    }
    lookupStrings = decoded;
  }
}
