/*
 * Assigns each name a unique string id and looks names and ids up in both directions. addMapping
 * keeps a proposed id when it is non-blank and unused, and otherwise draws a fresh decimal string
 * from nextValue. The first name given a blank id with remapping allowed is held in blankKey
 * without an entry, and gets a generated value when a later blank-named call arrives. lookup and
 * findKey take a step argument, and step 2 treats the blank key specially. init must run after
 * construction to seed the fixed mappings.
 */
package com.lorsatia.attributes;

import java.util.HashMap;
import java.util.Map;

/**
 * IdMap is used to store the IDs seen in the original XML
 * and map them to unique numbers.
 *
 */
public class IdMap extends HashMap<String,String> {
  
  private static final long serialVersionUID = 1L;
  /**
   * Next candidate number; it increases on every try, so numbers skipped for being in use are
   * never offered again.
   */
  private int counter;
  private static final String EMPTY = "";
  /**
   * Null until a blank-id name is held back, and set to EMPTY once that name has received a
   * generated value.
   */
  private String blankKey;
  private DeltaConfig config;
  
  public IdMap(DeltaConfig config) {
    this.counter = 0;  
    this.config = config;
  }
  public void init (){    
    addMapping(messages[8], messages[0], true);    
    addMapping(messages[2], messages[4], true);
   
   
    // The extended matcher seeds two further mappings on top of the base two.
    if (config.getMatcher().isExtended()) {
      addMapping(messages[1], messages[5], true);   
      addMapping(messages[7], messages[3], true);
    }    
  }
  
  
  /**
   * For example, with counter 0 and "0" already a value, "0" is rejected, "1" is returned and
   * counter ends at 2.
   */
  private String nextValue() {
    String value;
    do {
      value = ""+counter++;
    } while (containsValue(value));
    return value;
  }
    
  public synchronized void addMapping(String name, String id, boolean allowRemap) {
    
   // Only the first such name is held, and it gets no entry yet.
   if ((id == null || id.trim().equals("")) && (blankKey == null && allowRemap)) {
      blankKey = name;
      return;
    }
    if (!containsKey(name)) {
      // Existing keys are never overwritten. A blank or already-used id is replaced by a fresh
      // value, which keeps every value added here distinct. For example, after ("b","x") a call
      // ("c","x") stores c→"0".
      if (id == null || id.trim().equals("") || containsValue(id)) {
        // A blank-named call releases the held name: ("a","") then ("","") maps a to a fresh value
        // and sets blankKey to EMPTY.
        if ((name == null || name.trim().equals("")) && (blankKey != null && !blankKey.equals(EMPTY))) {
          //already seen blank
          put(blankKey, nextValue());
          blankKey = EMPTY;
          return;
        }
        
        if (name == null || name.trim().equals("") || name.equals(blankKey)) return; //ignore
        put (name, nextValue());
      } else {
        put (name, id);
      }
    } 
}
  
  public String getBlankKey() {
    return blankKey;
  }
  
  /**
   * Map to a unique value from those assigned to id's
   * If oldName (first) not found return null. 
   * If step is 2 and oldName is the blank key, the empty string is returned.
   */
  public String lookup(String oldName, int step) {
    
    // Once blankKey is EMPTY, lookup("", 2) also returns EMPTY.
    if ((step == 2) && (oldName.equals(blankKey))) return EMPTY;
    return this.get(oldName);
  }

  public String findKey(String id, int step) {
    
    if (id.equals(EMPTY)) {
      // Under step 2, this may return EMPTY after the held name has been mapped.
      if (blankKey != null && step == 2) return blankKey;
      return null;
    }
    
    // This is a linear scan; distinct values make the first match the only one.
    for (Map.Entry<String, String> me : entrySet()) {
    
      if (me.getValue().equals(id)) {
       
        return me.getKey();
        }
    }
    return null;
  }
  
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(String.format(messages[9], blankKey));
    result.append(String.format(messages[6], counter));
    result.append(super.toString());
    return result.toString();
  }
  private static final String[] messages;
  private static char[] toDecodeChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char)(chars[0]^77);
    }
    return chars;
  }
  private static String decodeString(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i%7) {
        case 0:
          mask=17;
          break;
        case 1:
          mask=182;
          break;
        case 2:
          mask=215;
          break;
        case 3:
          mask=244;
          break;
        case 4:
          mask=12;
          break;
        case 5:
          mask=12;
          break;
        default:
          mask=77;
      }
      chars[i] = (char)(mask^key^chars[i]);
    }
    return new String(chars).intern();
  }
  static {
    String[] decoded = new String[10];
    int count = 0;
    // first packed block, each part preceded by its length except the first one
    String packed = "";
    int packedLength = "".length();
    char partLength = '\b';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decodeString(223, toDecodeChars(packed.substring(pos, pos + partLength)));
      if ((pos += partLength) >= packedLength) {
        break;
      }
      partLength = packed.charAt(pos);
    }
    // second packed block
    packed = "";
    packedLength = "".length();
    partLength = '/';
    pos = -1;
    while (true) {
      pos++;
      decoded[count++] = decodeString(220, toDecodeChars(packed.substring(pos, pos + partLength)));
      if ((pos += partLength) >= packedLength) {
        break;
      }
      partLength = packed.charAt(pos);
    }
    messages = decoded;
  }
}
