/*
 * Adds a stylesheet's character maps to a Serializer, together with one extra map under a fixed
 * name. When the index has any maps, the method joins the fixed name and the local names of the
 * maps into the use-character-maps property. It then puts a map for five private-use code points
 * into the caller's index and installs the index on the serializer. The fixed name is computed
 * once, when the class is initialised, by the XOR routine at the end.
 */
package com.lorsatia.cores9api.saxons;

import java.util.Iterator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.serialize.CharacterMapIndex;
import net.sf.saxon.z.IntHashMap;

class SaxonCommon{ // package access

    private static final String characterMapName = unscramble(77, toChars(""));

    private SaxonCommon(){

    }

    static void addCharacterMapsToSerializer(Serializer serializer, CharacterMapIndex characterMaps){
      // A null or empty index returns at once, so the serializer gets neither the property nor the
      // extra map.
      if (characterMaps == null || characterMaps.isEmpty()){
        return;
      }

      String applyCharacterMaps = characterMapName;
      for (Iterator<CharacterMap> characterMapIterator = characterMaps.iterator(); characterMapIterator.hasNext();){

        CharacterMap characterMap = characterMapIterator.next();
        // A space goes in only when the list already has text, so there is no leading separator; a
        // start of s with maps m1 and m2 gives "s m1 m2".
        if(applyCharacterMaps.length() != 0){
          applyCharacterMaps = applyCharacterMaps + " ";
        }
        // Only the local part is kept, so the namespaces of the map names are dropped.
        applyCharacterMaps += characterMap.getName().getLocalPart();
      }
      // The list begins with the fixed map's name, so the map registered below is used along with
      // the stylesheet's maps.
      serializer.setOutputProperty(Serializer.Property.USE_CHARACTER_MAPS, applyCharacterMaps);
      IntHashMap<String> replacements = new IntHashMap<String>();

      // Characters in the private use area and their replacements.
      replacements.put(0xe801, "");
      replacements.put(0xe802, "");
      replacements.put(0xe803, "");
      replacements.put(0xe804, "");
      replacements.put(0xe805, "");

      CharacterMap elementCharacterMap = new CharacterMap(new StructuredQName("",  "", characterMapName), replacements);
      // This changes the index object the caller passed in, not a copy of it.
      characterMaps.putCharacterMap(new StructuredQName("", "", characterMapName),
          elementCharacterMap);

      // This runs after the put, so the installed index includes the fixed map.
      serializer.setCharacterMap(characterMaps);
    }

    // Single characters get an extra XOR before unscrambling.
    private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 0xbf;
      }
      return chars;
    }

    private static String unscramble(int key, char[] chars) {
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 7) {
          case 0:
            mask = 31;
            break;
          case 1:
            mask = 27;
            break;
          case 2:
            mask = 116;
            break;
          case 3:
            mask = 89;
            break;
          case 4:
            mask = 97;
            break;
          case 5:
            mask = 147;
            break;
          default:
            mask = 191;
            break;
        }
        // Each char is XORed with key^mask, and the mask repeats every seven positions.
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      return new String(chars).intern();
    }
  }
