/*
 * Marks word boundaries in text so each word can be compared on its own. Two stacks track, for
 * each open element, whether xml:space preserves whitespace and whether lorsatia:word-by-word is
 * on; child elements inherit the parent's values unless they set their own. In elements where
 * splitting applies, characters() turns every space, line feed and carriage return into an empty
 * lorsatia:space element, and the other text is passed on in runs. Text from all other elements is
 * held in a buffer and passed on in one piece before the next prefix mapping, element start or
 * element end.
 */
package com.lorsatia.pipe.filters;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter replaces spaces and line breaks in word-by-word text content
 * with an empty lorsatia:space element.
 */
final public class WordByWordInfilter extends XMLFilterImpl {

  static String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  /**
   * The top of each stack holds the setting for the current element. One entry is pushed per
   * startElement and popped per endElement, so each stack is as deep as the number of open
   * elements.
   */
  Stack xmlSpaceStack = new Stack();         // contains Boolean objects 
  Stack wordByWordStack = new Stack();       // contains Boolean objects
  /**
   * Text held back from elements that are not split. Pieces that arrive in several characters
   * calls reach the next handler joined into one call.
   */
  String characters = "";
  /**
   * Set while a prefix mapping for LORSATIA_NS is in force. While it is false, each generated
   * space element gets its own startPrefixMapping and endPrefixMapping pair for the prefix
   * lorsatia.
   */
  boolean lorsaTiaNsDefined = false;

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (characters.length() > 0) {
      outputCharacters();
    }
    if (uri.equals(LORSATIA_NS)) {
      lorsaTiaNsDefined = true;
    }
    super.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    // Cleared by prefix name alone, whatever URI that prefix was bound to.
    if (prefix.equals("lorsatia")) {
      lorsaTiaNsDefined = false;
    }
    super.endPrefixMapping(prefix);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
        throws SAXException {

    if (characters.length() > 0) {
      outputCharacters();
    }
    
    // The element starts from its parent's settings. When the stacks are empty, at the root, it
    // starts with preserve false and word-by-word true; a child with no xml:space inside
    // xml:space="preserve" therefore preserves whitespace too.
    boolean xmlSpacePreserve = false;
    boolean wordByWordTrue = true;
    try {
      xmlSpacePreserve = ((Boolean) xmlSpaceStack.peek()).booleanValue();
    } catch (EmptyStackException ese) {}
    try {
      wordByWordTrue = ((Boolean) wordByWordStack.peek()).booleanValue();
    } catch (EmptyStackException ese) {}
    
    // If an xml:space attribute is defined, then get the value of it. 
    // If it's 'preserve' set xmlSpacePreserve to true.  
    for (int ii = 0; ii < atts.getLength(); ii++ ) {
      String attQname = atts.getQName( ii );
      String attValue = atts.getValue(ii);
      // Only the exact values preserve and default, or true and false below, change a setting. Any
      // other value keeps the inherited one.
      if (attQname.equals("xml:space")) {
        if (attValue.equals("preserve")) {
          xmlSpacePreserve = true;
        }
        else {
          if (attValue.equals("default")) {
            xmlSpacePreserve = false;
          }
        }
      }
      else {
        // If a lorsatia:word-by-word attribute is defined, then get the value of it. 
        // If it's 'false' set wordByWordTrue to false.  
        if (attQname.equals("lorsatia:word-by-word")) {
          if (attValue.equals("false")) {
            wordByWordTrue = false;
          }
          else {
            if (attValue.equals("true")) {
              wordByWordTrue = true;
            }
          }
        }
      }
    }
    
    // Remove attributes whose qualified name has the given prefix. 
    AttributesImpl newAtts = new AttributesImpl(atts);
    for (int index = (atts.getLength() - 1) ; index>=0; --index) {
      String attqname = newAtts.getQName(index);
      if (attqname.startsWith("")) {
        newAtts.removeAttribute(index);
      }
    }
    
    xmlSpaceStack.push(new Boolean(xmlSpacePreserve));
    wordByWordStack.push(new Boolean(wordByWordTrue)); 
    super.startElement(namespaceURI, localName, qName, newAtts);
  }
   
  public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {

    if (characters.length() > 0) {
      outputCharacters();
    }
    try {
      xmlSpaceStack.pop();
      wordByWordStack.pop();
    } catch (EmptyStackException ese) {
      System.out.println("Empty stack");
    }
    super.endElement(namespaceURI, localName, qName);
  }
    
  public void characters(char[] buffer, int start, int length) throws SAXException {
    // Split only when whitespace is not preserved and word-by-word is on. Example: "a b\n" gives
    // characters "a", a lorsatia:space, characters "b", then another lorsatia:space. Each call is
    // split on its own, so a word delivered across two calls reaches the next handler as two
    // character events.
    if (!((Boolean) xmlSpaceStack.peek()).booleanValue() && 
          ((Boolean) wordByWordStack.peek()).booleanValue()) {
      String word = new String(buffer,start,length);
      String pString = new String();
      for (int i = 0; i < word.length(); i++) {
        char nextChar = word.charAt(i);
        if (nextChar == ' ' || nextChar == '\n' || nextChar == '\r') {
          AttributesImpl ai = new AttributesImpl();
          if (pString.length() != 0) {
            super.characters(pString.toCharArray(), 0, pString.length());
            pString = "";
          }
          // Create a lorsatia:space element.  
          if (!lorsaTiaNsDefined) {
            super.startPrefixMapping("lorsatia", LORSATIA_NS);
          }
          super.startElement(LORSATIA_NS, "space", "lorsatia:space", ai);
          super.endElement(LORSATIA_NS, "space", "lorsatia:space");
          if (!lorsaTiaNsDefined) {
            super.endPrefixMapping("lorsatia");
          }
          
        }
        else {
          pString = pString.concat(String.valueOf(nextChar));
        }
      }
      if (pString.length() != 0) {
        super.characters(pString.toCharArray(), 0, pString.length());
        pString = "";
      }    
    }
    else {
      // Not split: kept in the buffer until the next structural event.
      characters = characters + new String(buffer,start,length);
    }
  }

  private void outputCharacters() throws SAXException {
    char[] chars = characters.toCharArray();
    super.characters(chars, 0, chars.length);
    characters = "";
  }
}
