/*
 * Splits one stream of SAX parsing events so that two consumers receive every event, in a fixed
 * order. Each ContentHandler callback goes to the first handler and then, with the same arguments,
 * to the second. Lexical callbacks (comments, CDATA, DTD and entity boundaries) reach only those
 * of the two handlers that also implement LexicalHandler; this is worked out once, at
 * construction, and kept in separate fields. An exception from the first handler propagates at
 * once, so the second handler never sees that event.
 */
package com.lorsatia.cores9api;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forwards SAX content and lexical events to two handlers, first to the first one, then to the second. 
 */
class ContentHandlerTee implements ContentHandler, LexicalHandler {

  /**
   * Set only by the package-visible constructor, which rejects null, so every content callback can
   * call both handlers without checking for null.
   */
  private ContentHandler firstContentHandler;
  private ContentHandler secondContentHandler;
  
  /**
   * Each holds the matching content handler cast to LexicalHandler, or stays null when that
   * handler does not implement it; the lexical callbacks use null to mean "skip this handler".
   */
  private LexicalHandler firstLexicalHandler;
  private LexicalHandler secondLexicalHandler;
  
  /**
   * Keeps the class from being built without handlers, so the content handler fields cannot stay
   * null.
   */
  private ContentHandlerTee(){}
  
  ContentHandlerTee(ContentHandler firstContentHandler, ContentHandler secondContentHandler){
    // Both arguments are checked before any field is assigned, so a failed construction leaves no
    // half-set tee; each null argument gets its own message from the string table.
    if (firstContentHandler == null){
      throw new IllegalArgumentException(strings[1]);
    }
    
    if (secondContentHandler == null){
      throw new IllegalArgumentException(strings[0]);
    }
    
    this.firstContentHandler = firstContentHandler;
    this.secondContentHandler = secondContentHandler;
    
    // The cast is decided here rather than per event, so the lexical callbacks only need a null
    // test.
    if (firstContentHandler instanceof LexicalHandler){
      this.firstLexicalHandler = (LexicalHandler) firstContentHandler;
    }
    if (secondContentHandler instanceof LexicalHandler){
      this.secondLexicalHandler = (LexicalHandler) secondContentHandler;
    }
    
    
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // First-then-second order holds for every callback; if the first handler throws a
    // SAXException, the second is never called for that event.
    firstContentHandler.characters(ch, start, length);
    secondContentHandler.characters(ch, start, length);
  }

  @Override
  public void endDocument() throws SAXException {
    firstContentHandler.endDocument();
    secondContentHandler.endDocument();
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    firstContentHandler.endElement(uri, localName, qName);
    secondContentHandler.endElement(uri, localName, qName);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    firstContentHandler.endPrefixMapping(prefix);
    secondContentHandler.endPrefixMapping(prefix);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    firstContentHandler.ignorableWhitespace(ch, start, length);
    secondContentHandler.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    firstContentHandler.processingInstruction(target, data);
    secondContentHandler.processingInstruction(target, data);
    
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // Both handlers get the same Locator object, so both report positions against the same parse.
    firstContentHandler.setDocumentLocator(locator);
    secondContentHandler.setDocumentLocator(locator);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    firstContentHandler.skippedEntity(name);
    secondContentHandler.skippedEntity(name);
  }

  @Override
  public void startDocument() throws SAXException {
    firstContentHandler.startDocument();
    secondContentHandler.startDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    firstContentHandler.startElement( uri,  localName,  qName,  atts);
    secondContentHandler.startElement( uri,  localName,  qName,  atts);
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    firstContentHandler.startPrefixMapping( prefix,  uri);
    secondContentHandler.startPrefixMapping( prefix,  uri);
  }
  
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    
    // Each handler call is wrapped on its own and rethrows the caught SAXException unchanged, so
    // failure behaves as in the content callbacks: a throw from the first handler stops the second
    // call.
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.comment(ch, start, length);
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.comment(ch, start, length);
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void endCDATA() throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.endCDATA();
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.endCDATA();
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void endDTD() throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.endDTD();
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.endDTD();
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void endEntity(String name) throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.endEntity(name);
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.endEntity(name);
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void startCDATA() throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.startCDATA();
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.startCDATA();
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.startDTD(name, publicId, systemId);
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.startDTD(name, publicId, systemId);
      }
    } catch (SAXException e) {
      throw e;
    }

  }

  @Override
  public void startEntity(String name) throws SAXException {
    try {
      if(this.firstLexicalHandler != null){
        firstLexicalHandler.startEntity(name);
      }
    } catch (SAXException e) {
      throw e;
    }
    
    try {
      if(this.secondLexicalHandler != null){
        secondLexicalHandler.startEntity(name);
      }
    } catch (SAXException e) {
      throw e;
    }

  }
  
  /**
   * Filled once by the static initializer below when the class is loaded; the constructor reads
   * its two entries for its error messages.
   */
  private final static String[] strings;
  // decodes the encoded string table; each chunk is prefixed by its length
  static
  {
    String[] ss = new String[2];
    int index = 0;
    String s = "";
    int length = ""
        .length();
    // The first chunk's length is given here; each later chunk's length is read from the character
    // just after the previous chunk, and pos++ at the top of the loop steps past that length
    // character before the substring is taken.
    char chunkLength = '!';
    int pos = -1;
    while (true)
    {
      pos++;
      String decoded = decodeString(129, decodeChars(s.substring(pos, pos + chunkLength)));
      ss[index++] = decoded;
      // The loop ends as soon as the position after a chunk reaches the end of the source text, so
      // one entry is stored per chunk.
      if ((pos += chunkLength) >= length)
      {
        break;
      }
      chunkLength = s.charAt(pos);
    }
    strings = ss;
  }

  private static Exception passThrough(Exception e) {return e;}

  /**
   * Turns a string into a character array and, if it holds a single character, transforms that character.
   */
  static private char[] decodeChars(String s)
  {
      char[] ca = s.toCharArray();
      // Only a one-character chunk gets this extra XOR; longer chunks pass through unchanged to
      // decodeString.
      if(ca.length < 2) ca[0] = (char)((int)ca[0] ^ 'v');
      return ca;
  }

  static private String decodeString(int key, char[] ca)
  {
    // Each character is XORed with the key combined with one of seven constants chosen by i % 7,
    // so the mask repeats every seven characters; for example, index 8 uses the same constant as
    // index 1.
    for (int i = 0; i < ca.length; ++i)
      ca[i] = (char)((int)ca[i] ^ (key ^ ((i % 7) == 1 ? 'V' :
       (i % 7) == 0 ? '\u00d3' : (i % 7) == 2 ? '\u00d6' : (i % 7) == 3 ?
        '\u008b' : (i % 7) == 4 ? '\u00bd' : (i % 7) == 5 ? 'r' : 'v')));
    // Interning returns the canonical String instance for the decoded text, so equal entries share
    // one object.
    return new String(ca).intern();
  }

  static private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x)
      throws T { throw (T)x; }
}
