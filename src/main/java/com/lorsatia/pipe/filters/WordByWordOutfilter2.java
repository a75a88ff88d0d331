/*
 * Merges neighbouring PCDATA_MODIFY elements in a SAX stream. While a PCDATA_MODIFY is pending,
 * the text of its PCDATA_OLD and PCDATA_NEW children is gathered into pcdataOld and pcdataNew
 * rather than passed on. Text between modify elements is held in tempString. If that text is
 * exactly one space, it is added to both strings and the next modify joins the same output. Any
 * other text, or any other element, makes outputStrings write one combined element, followed by
 * the held text. Text outside a pending merge is buffered in characters and flushed before the
 * next prefix mapping, element start or element end.
 */
package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter collects the old and new text of consecutive pcdata-modify
 * elements, including single spaces between them, and writes them out as
 * one pcdata-modify element in the lorsatia namespace. 
 */
final public class WordByWordOutfilter2 extends XMLFilterImpl {

  static String LORSATIA_PREFIX = "lorsatia";
  static String PCDATA_MODIFY_LOCAL = "";
  /**
   * Qualified names are built from LORSATIA_PREFIX, a colon and the local part. Incoming events
   * are matched against these names by qName only.
   */
  static String PCDATA_MODIFY = LORSATIA_PREFIX+":"+PCDATA_MODIFY_LOCAL;
  static String PCDATA_OLD_LOCAL = "";
  static String PCDATA_OLD = LORSATIA_PREFIX+":"+PCDATA_OLD_LOCAL;
  static String PCDATA_NEW_LOCAL = "";
  static String PCDATA_NEW = LORSATIA_PREFIX+":"+PCDATA_NEW_LOCAL;
  static String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";

  /**
   * True while inside the matching child element. characters() then appends text to pcdataOld or
   * pcdataNew instead of passing it on.
   */
  boolean isPcdataOld = false;
  boolean isPcdataNew = false;
  /**
   * False from the start of a PCDATA_MODIFY until outputStrings writes the combined element.
   */
  boolean pcdataStringsEmpty = true;
  String pcdataOld = new String();
  String pcdataNew = new String();
  String characters = "";
  /**
   * Text seen after a modify element while a merge is pending. It is held until it is known
   * whether it joins the merge or is written as ordinary text.
   */
  boolean tempStringEmpty = true;
  String tempString = new String();
  
  
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (characters.length() > 0) {
      outputCharacters();
    }
    super.startPrefixMapping(prefix, uri);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {

    if (characters.length() > 0) {
      outputCharacters();
    }
    
    if (qName.equals(PCDATA_MODIFY)) {
      if (!tempStringEmpty) {

          // Only exactly one space joins the merge, added to both strings. Example: modify(old
          // "a", new "b"), " ", modify(old "c", new "d") yields old "a c" and new "b d". Two
          // spaces or a line break first write out the pending element and then the text.
          if (tempString.equals(" ")) {
            pcdataOld = pcdataOld.concat(tempString);
            pcdataNew = pcdataNew.concat(tempString);
            tempString = "";
            tempStringEmpty = true;
          }
          else {
              outputStrings();
              super.characters(tempString.toCharArray(), 0, tempString.length());
              tempString = "";
              tempStringEmpty = true;
          }
      }
      pcdataStringsEmpty = false;
    }
    else {
      if (qName.equals(PCDATA_OLD)) {
        isPcdataOld = true;
      }
      else if (qName.equals(PCDATA_NEW)) {
        isPcdataNew = true;
      }
      else {
        // Any other element ends the merge. The pending element is written before the held text,
        // which keeps document order.
        if (!pcdataStringsEmpty) {
          outputStrings();
        }
        if (!tempStringEmpty) {
          
            super.characters(tempString.toCharArray(), 0, tempString.length());
            tempString = "";
            tempStringEmpty = true;

       }
       
       AttributesImpl newAtts = new AttributesImpl(atts);
       for (int index = (atts.getLength() - 1) ; index>=0; --index) {
         String attqname = newAtts.getQName(index);
         if (attqname.startsWith("")) {
           newAtts.removeAttribute(index);
         }
       }
       super.startElement(namespaceURI, localName, qName, newAtts);
      }
    }
  }

  public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

    if (characters.length() > 0) {
      outputCharacters();
    }
    
    if (qName.equals(PCDATA_OLD)) {
      isPcdataOld = false;
    }
    else if (qName.equals(PCDATA_NEW)) {
      isPcdataNew = false;
    }
    else if (qName.equals(PCDATA_MODIFY)) {
        //do nothing
    }
    else {
      if (!pcdataStringsEmpty) {
        outputStrings();
      }
      if (!tempStringEmpty) {
        
          super.characters(tempString.toCharArray(), 0, tempString.length());
          tempString = "";
          tempStringEmpty = true;
      }
      super.endElement(namespaceURI, localName, qName);
    }
  }

  public void characters(char[] buffer, int start, int length) throws SAXException {
    if (isPcdataOld) {
      pcdataOld = pcdataOld.concat(String.copyValueOf(buffer,start,length));
    }
    else {
      if (isPcdataNew) {
        pcdataNew = pcdataNew.concat(String.copyValueOf(buffer,start,length));
      }
      else {        
        // Text goes to tempString only while a merge is pending; otherwise it goes to the plain
        // buffer.
        if (!pcdataStringsEmpty) {
          tempString = tempString.concat(String.copyValueOf(buffer,start,length));
          tempStringEmpty = false;
        }
        else {
          characters = characters + new String(buffer,start,length);
        }
      }
    }
  }

  private void outputStrings() throws SAXException {

     // A single space held before a non-modify element is also absorbed into both the old and the
     // new text.
     if (tempString.equals(" ")) {
      pcdataOld = pcdataOld.concat(tempString);
      pcdataNew = pcdataNew.concat(tempString);
      tempString = "";
      tempStringEmpty = true;
     }

    // The combined element and its children are written with empty attribute lists and no prefix
    // mapping events.
    super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
    super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
    // Empty old or new text yields an empty child with no characters event.
    if (pcdataOld.length() != 0) {
      super.characters(pcdataOld.toCharArray(), 0, pcdataOld. length());
    }
    super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
    super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
    if (pcdataNew.length() != 0) {
      super.characters(pcdataNew.toCharArray(), 0, pcdataNew. length());
    }
    super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
    super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
    pcdataOld = "";
    pcdataNew = "";
    pcdataStringsEmpty = true;
  }
  
  private void outputCharacters() throws SAXException {
    char[] chars = characters.toCharArray();
    super.characters(chars, 0, chars.length);
    characters = "";
  }
}
