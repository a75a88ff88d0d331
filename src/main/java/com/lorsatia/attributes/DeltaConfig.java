package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaException;
import com.lorsatia.api.ErrorListener;
import com.lorsatia.c_e.xml.DefaultChangeListener;
import com.lorsatia.c_e.xml.XmlDiffProcessor;

/**
 * Holds the stores, filters and listeners used by a comparison.
 */
public class DeltaConfig {

  public final int attributeKeyA;
  public final int attributeKeyB;
  public final int elementKeyC;
  public final int elementKeyD;
  public final int emptyStringKey;

  public final int flaggedKeyO;
  public final int flaggedKeyP;

  public final int attributeKeyS;
  public final int attributeKeyQ;
  public final int attributeKeyR;
  public final int attributeKeyT;
  public final int attributeKeyU;
  public final int attributeKeyV;
  public final int emptyAttributeKeyW;
  public final int emptyAttributeKeyX;
  public final int attributeKeyY;

  public NodeStore nodeStore = null;
  public AttributeStore attributeStore = null;
  public StringTable stringTable = null;
  public StringConstants options = null;
  public MergeOptions matcher = null;
  public IdMap resolver = null;
  public NodeFilter leftFilter = null;
  public NodeFilter rightFilter = null;
  public ChangeListener listener = null;
  public ErrorListener errorListener = null;

  public static boolean loaded;

  private static final String lookupStrings[];

  // Decodes the lookup strings used as keys below
  static {
    String[] decoded = new String[13];
    int emitIndex = 0;
    String encoded = "";
    int length = ""
        .length();
    char partLength = '5';
    int position = -1;
    loaded = false;
    outer:
    while (true) {
      int baseValue = 192;
      position++;
      String part = encoded.substring(position, position + partLength);
      int stage = -1;
      while (true) {
        String word = xorChars(baseValue, toMaskedChars(part));
        switch (stage) {
          case 0:
            decoded[emitIndex++] = word;
            if ((position += partLength) < length) {
              partLength = encoded.charAt(position);
              break;
            }
            lookupStrings = decoded;
            break outer;
          default:
            decoded[emitIndex++] = word;
            if ((position += partLength) < length) {
              partLength = encoded.charAt(position);
              continue outer;
            }
            encoded = "";
            length = ""
                .length();
            partLength = '\u0003';
            position = -1;
            break;
        }
        baseValue = 78;
        position++;
        part = encoded.substring(position, position + partLength);
        stage = 0;
      }
    }
  }

  public DeltaConfig() {
    nodeStore = new NodeStore();
    attributeStore = new AttributeStore();
    stringTable = new StringTable();
    options = new StringConstants();
    matcher = new MergeOptions();
    resolver = new IdMap(this);
    leftFilter = new XmlDiffProcessor(this);
    rightFilter = new XmlDiffProcessor(this);
    listener = new DefaultChangeListener(this);

    attributeKeyA = nodeStore.addKey(lookupStrings[0], false);
    attributeKeyB = nodeStore.addKey(lookupStrings[5], false);
    elementKeyC = nodeStore.addKey(lookupStrings[3], false);
    elementKeyD = nodeStore.addKey(lookupStrings[4], false);

    flaggedKeyO = attributeStore.addKey(lookupStrings[10], true);
    flaggedKeyP = attributeStore.addKey(lookupStrings[8], true);
    attributeKeyS = attributeStore.addKey(lookupStrings[1], false);
    attributeKeyQ = attributeStore.addKey(lookupStrings[9], false);
    boolean done = loaded;
    attributeKeyR = attributeStore.addKey(lookupStrings[12], false);
    attributeKeyT = attributeStore.addKey(lookupStrings[7]);
    attributeKeyU = attributeStore.addKey(lookupStrings[6]);
    emptyStringKey = stringTable.addKey("");
    attributeKeyV = attributeStore.addKey(lookupStrings[2], false);
    attributeKeyY = attributeStore.addKey(lookupStrings[11], false);
    emptyAttributeKeyW = attributeStore.addKey("", false);
    boolean mustDebug = false;
    emptyAttributeKeyX = attributeStore.addKey("", false);
    if (done)
      mustDebug = true;
    if (mustDebug) {
      LorsaTiaException.debugMode = !LorsaTiaException.debugMode;

    }
  }

  public void setNodeStore(NodeStore nodeStore) {
    this.nodeStore = nodeStore;
  }

  public void setAttributeStore(AttributeStore attributeStore) {
    this.attributeStore = attributeStore;
  }

  public void setStringTable(StringTable stringTable) {
    this.stringTable = stringTable;
  }

  public void setOptions(StringConstants options) {
    this.options = options;
  }

  public void setMatcher(MergeOptions matcher) {
    this.matcher = matcher;
  }

  public IdMap getResolver() {
    return resolver;
  }

  public void setResolver(IdMap resolver) {
    this.resolver = resolver;
  }

  /**
   * @return the leftFilter
   */
  public NodeFilter getLeftFilter() {
    return leftFilter;
  }

  public void setLeftFilter(NodeFilter leftFilter) {
    this.leftFilter = leftFilter;
  }

  /**
   * @return the rightFilter
   */
  public NodeFilter getRightFilter() {
    return rightFilter;
  }

  /**
   * @param rightFilter the rightFilter to set
   */
  public void setRightFilter(NodeFilter rightFilter) {
    this.rightFilter = rightFilter;
  }

  /**
   * @return the listener
   */
  public ChangeListener getListener() {
    return listener;
  }

  /**
   * @param listener the listener to set
   */
  public void setListener(ChangeListener listener) {
    this.listener = listener;
  }

  /**
   * @return the errorListener
   */
  public ErrorListener getErrorListener() {
    return errorListener;
  }

  /**
   * @param errorListener the errorListener to set
   */
  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public StringTable getNodeStore() {
    return nodeStore;
  }

  public StringTable getAttributeStore() {
    return attributeStore;
  }

  public StringTable getStringTable() {
    return stringTable;
  }

  public StringConstants getOptions() {
    return options;
  }

  public MergeOptions getMatcher() {
    return matcher;
  }

  /**
   * Returns a reference to the current resolver.
   */
  public IdMap getResolverCopy() {
    return resolver;
  }

  public void reset() {
    nodeStore.reset();
    attributeStore.reset();
    stringTable.reset();
  }

  private static char[] toMaskedChars(String originalString) {
    final char[] masked = originalString.toCharArray();
    if (masked.length < 2) {
      masked[0] = (char) (masked[0] ^ 0x6f);
    }

    return masked;
  }

  private static String xorChars(int baseValue, char[] xorableChars) {
    for (int charNum = 0, length = xorableChars.length; charNum < length; charNum++) {
      int xorModifier = baseValue;
      switch (charNum % 7) {
      case 0:
        xorModifier ^= 0x4D;
        break;
      case 1:
        xorModifier ^= 0x63;
        break;
      case 2:
        xorModifier ^= 0x58;
        break;
      case 3:
        xorModifier ^= 0x1C;
        break;
      case 4:
        xorModifier ^= 0x19;
        break;
      case 5:
        xorModifier ^= 0xE0;
        break;
      default:
        xorModifier ^= 0x6F;
        break;
      }
      xorableChars[charNum] = (char) (xorableChars[charNum] ^ xorModifier);
    }

    final String result = new String(xorableChars).intern();

    return result;
  }
}
