/*
 * Reverses the word-by-word splitting. The start of each lorsatia:space element becomes a single
 * space character, and every other element is passed on. Matching uses the qualified name only.
 */
package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter turns lorsatia:space elements back into spaces and removes
 * the matching attributes from all other elements.
 */
final public class WordByWordOutfilter1 extends XMLFilterImpl {
  
  public void startElement(String namespaceURI, String localName, 
        String qName, Attributes atts) throws SAXException {
      char[] space = {' '};
    if (qName.equals("lorsatia:space")) {
      super.characters(space, 0, 1);
    }
    else {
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
  
  public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
    
    // The end event of lorsatia:space is dropped because its start was replaced by text, which
    // keeps the output balanced.
    if (!qName.equals("lorsatia:space")) {
      super.endElement(namespaceURI, localName, qName);
    }
  }
  
}
