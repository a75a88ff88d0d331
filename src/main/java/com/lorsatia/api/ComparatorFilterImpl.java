/*
 * Adapts an XMLComparator to a SAX-style filter with two inputs. Callers set a reader and an
 * InputSource for each side, plus the usual SAX handlers. parse wraps each reader/source pair in a
 * SAXSource and passes both, with a SAXResult around the content handler, to the comparator.
 * Feature and property calls are forwarded to the comparator. Comparator errors reach the shared
 * errorHandler field through an inner listener adapter, and parse failures are reported to that
 * handler as fatal before being thrown.
 */
package com.lorsatia.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds no comparison logic itself; all results come from the wrapped comparator, and the fields
 * below only record what parse hands to it.
 */
class ComparatorFilterImpl implements XMLComparatorFilter {

    // Properties
    private XMLReader input1Parent;
    /**
     * Both reader fields may stay null until parse; parse then creates default readers and stores
     * them, so later parse calls reuse the same readers.
     */
    private XMLReader input2Parent;
    /**
     * Neither source has a default; parse throws if either is still null when it runs.
     */
    private InputSource input1Source;
    private InputSource input2Source;

    /**
     * Receives every feature, property and error-listener call made on this filter.
     */
    private XMLComparator comparator;

    // Standard XMLFilter properties
    private ContentHandler contentHandler;
    private EntityResolver entityResolver = null;
    private DTDHandler dtdHandler = null;
    /**
     * Stays null until set or until parse, which fills it with a DefaultHandler that later
     * getErrorHandler calls will return.
     */
    private ErrorHandler errorHandler = null;

    
    /**
     * The adapter reads the errorHandler field at each event, so a handler set after construction
     * is still the one that gets comparator errors.
     */
    ComparatorFilterImpl(XMLComparator comparator) {
        this.comparator=comparator;
        comparator.setErrorListener(new ComparatorErrorAdapter());
    }
    
    @Override
    public XMLReader getInput1Parent() {
        return input1Parent;
    }

    @Override
    public void setInput1Parent(XMLReader parent1) {
        this.input1Parent = parent1;
    }
    
    @Override
    public InputSource getInput1InputSource() {
        return input1Source;
    }

    @Override
    public void setInput1InputSource(InputSource input1) {
        this.input1Source =  input1;
    }

    @Override
    public XMLReader getInput2Parent() {
        return input2Parent;
    }

    @Override
    public void setInput2Parent(XMLReader parent2) {
        this.input2Parent = parent2;
    }
    
    @Override
    public InputSource getInput2InputSource() {
        return input2Source;
    }

    @Override
    public void setInput2InputSource(InputSource input2) {
        this.input2Source =  input2;
    }
    
    // implement getFeature/setFeature/getProperty/setProperty etc from XMLFilter
    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {       
        try {
            return comparator.getFeature(name);
        } catch (XMLComparatorConfigurationException e) {
            // Every configuration failure is reported as not recognized, using the first message
            // table entry followed by the feature name; the original exception is not attached.
            throw new SAXNotRecognizedException(messages[0]+name+"");
        }
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {       
        try {
            comparator.setFeature(name, value);
        } catch (XMLComparatorConfigurationException e) {
            throw new SAXNotRecognizedException(messages[0]+name+"");
        }
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            return comparator.getProperty(name);
        } catch (XMLComparatorConfigurationException e) {
            // Properties use the third message table entry, so feature and property failures can
            // carry different text.
            throw new SAXNotRecognizedException(messages[2]+name+"");
        }
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            comparator.setProperty(name, value);
        } catch (XMLComparatorConfigurationException e) {
            throw new SAXNotRecognizedException(messages[2]+name+"");
        }        
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        entityResolver=resolver;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        dtdHandler=handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        contentHandler=handler;
    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler=handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
    
    @Override
    public void setErrorListener(ErrorListener listener) {
        // Passes the listener straight to the comparator; it does not go through the adapter
        // installed by the constructor.
        comparator.setErrorListener(listener);
    }

    // One of the 'parse' methods
    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // perhaps create a dummy errorhandler if no handler has been primed anticipating problems 
        if (errorHandler == null) { 
          // DefaultHandler does nothing on warning and error, and its fatalError throws the
          // exception it is given, so the fatalError calls below already throw before the explicit
          // throw statements.
          errorHandler = new DefaultHandler();
        }
        // perhaps create parents if not set
        if (input1Parent == null) {
          try {
              // Each side gets a separate reader, so the two documents are parsed independently.
              input1Parent = SAXParserFactory.newInstance().newSAXParser().getXMLReader();               
          } catch (SAXException e) {
              // No location exists at this point, so line and column are 0; the public and system
              // ids come from the first source.
              SAXParseException saxpe = new SAXParseException(messages[1], input1Source.getPublicId(), input1Source.getSystemId(), 0, 0, e);
              errorHandler.fatalError(saxpe);
              throw saxpe;
          } catch (ParserConfigurationException e) {
              SAXParseException saxpe = new SAXParseException(messages[1], input1Source.getPublicId(), input1Source.getSystemId(), 0, 0, e);
              errorHandler.fatalError(saxpe);
              throw saxpe;
          }
        }
        if (input2Parent == null) {
          try {
              input2Parent = SAXParserFactory.newInstance().newSAXParser().getXMLReader();              
          } catch (SAXException e) {
              SAXParseException saxpe = new SAXParseException(messages[1], input2Source.getPublicId(), input2Source.getSystemId(), 0, 0, e);
              errorHandler.fatalError(saxpe);
              throw saxpe;
          } catch (ParserConfigurationException e) {
              SAXParseException saxpe = new SAXParseException(messages[1], input2Source.getPublicId(), input2Source.getSystemId(), 0, 0, e);
              errorHandler.fatalError(saxpe);
              throw saxpe;
          }
        }
        // as the input source is null we will expect the input sources
        // on the comparator to be set by  setInput1InputSource/setInput2InputSource
        // but throw an error if they are not set
        if (input1Source == null || input2Source==null) {
            // This check runs only after both readers exist, so a missing source is detected after
            // any reader creation.
            SAXException se=new SAXException(messages[3]);
            throw se;
        } else {
            try {
                // The argument passed to parse is never read; only the sources given through the
                // setters decide what is compared.
                comparator.compare(new SAXSource(input1Parent, input1Source), new SAXSource(input2Parent, input2Source), new SAXResult(getContentHandler()));
            } catch (LorsaTiaProcessingException e) {
                // Three cases: no cause, so the processing exception is wrapped; a
                // SAXParseException cause, which is reported and rethrown as-is so its location
                // survives; or any other cause, where the processing exception, not the cause, is
                // wrapped so the whole chain is kept.
                Throwable cause = e.getCause();
                // was there no cause set? If there was no underlying exception let's wrap the LorsaTia one in a SAXParseException and propergate that.
                if (cause == null) {
                    // With a null locator, SAXParseException reports line and column as -1.
                    SAXParseException saxpe=new SAXParseException(e.getMessage(), null, e);
                    // call error handler
                    errorHandler.fatalError(saxpe);
                    // and throw the new SAXParseException
                    throw saxpe;
                } else {
                    if (cause instanceof SAXParseException) {
                        SAXParseException pe = (SAXParseException) cause;
                        // call error handler
                        errorHandler.fatalError(pe);
                        
                        // and throw the SAXParseException
                        throw pe;
                    } else {
                        // not a SAXParseException - let's wrap the LorsaTia one in a SAXParseException and throw that.
                        SAXParseException saxpe=new SAXParseException(e.getMessage(),null,e);
                        // call error handler
                        errorHandler.fatalError(saxpe);
                        // and throw the new SAXParseException
                        throw saxpe;
                    }                  
                }
            }
        }
    }

    // second method in 'parse' category
    @Override
    public void parse(String systemId) throws IOException, SAXException {
        // The system id only becomes the unused argument of the other parse, so it does not change
        // which documents are compared.
        parse(new InputSource(systemId));
    }
    
  //class to support the error reporting model
    private class ComparatorErrorAdapter implements ErrorListener {
        
        /**
         * Set on the first fatal error and never cleared, so it stays true for every later parse
         * on this filter.
         */
        private boolean fatalDetected = false;
        
        @Override
        public void error(LorsaTiaProcessingException e)  throws LorsaTiaProcessingException {
             // A SAXException from the handler is dropped, so the comparator always gets back the
             // same exception it reported.
             try {
                 SAXParseException pe = new SAXParseException(e.getMessage(), null, e);
                 errorHandler.error(pe);
             } catch (SAXException ignore) {}             
            throw e;
        }

        @Override
        public void fatalError(LorsaTiaProcessingException e)  throws LorsaTiaProcessingException {
            // The flag is set before the handler runs, so it is recorded even when the handler
            // throws.
            fatalDetected = true;
            try {
                SAXParseException pe = new SAXParseException(e.getMessage(), null, e);
                errorHandler.fatalError(pe);
            } catch (SAXException ignore) {}
            throw e;
        }

        @Override
        public boolean getFatalDetected() {
            return fatalDetected;
        }

        @Override
        public void warning(LorsaTiaProcessingException e) throws LorsaTiaProcessingException {
            
            // Unlike error and fatalError, a warning is not rethrown; processing stops only if the
            // handler itself throws, and that SAXException is wrapped for the comparator.
            try {
                SAXParseException pe = new SAXParseException(e.getMessage(), null, e);
                errorHandler.warning(pe);
            } catch (SAXException se) {
                throw new LorsaTiaProcessingException(se);
            }
        }
        
    }

    /**
     * Four entries: 0 is used for feature failures, 1 for reader creation, 2 for property failures
     * and 3 for missing sources.
     */
    private static final String [] messages;

    // Decodes the message table from its encoded chunks
    static {
        // Works through two encoded strings in turn. Each chunk is preceded by a length char, and
        // the first length is given as a literal. With length 22 and pos starting at -1, pos
        // becomes 0 and chars 0 to 21 are decoded; pos += 22 then points at the next length char,
        // and the next loop's pos++ steps past it. When the first string is used up (stage -1, key
        // 51), the loop moves to the second string with key 142 and stage 0, and stops when that
        // string is used up too.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0016';
        int pos = -1;
        outer: while (true) {
            int key = 51;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                String value = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u0017';
                        pos = -1;
                        break;
                }
                key = 142;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        messages = decoded;
    }

    /**
     * Returns a fresh array, since toCharArray copies; only arrays shorter than two chars get the
     * extra XOR on their first char.
     */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x94;
        }
        return chars;
    }

    /**
     * Each char is XORed with key ^ mask, where the mask cycles through seven values by index % 7;
     * for example, index 8 gives 8 % 7 = 1 and mask 144. The array is changed in place, and the
     * result is interned, so equal strings share one instance.
     */
    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 128;
                    break;
                case 1:
                    mask = 144;
                    break;
                case 2:
                    mask = 196;
                    break;
                case 3:
                    mask = 224;
                    break;
                case 4:
                    mask = 209;
                    break;
                case 5:
                    mask = 77;
                    break;
                default:
                    mask = 148;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
}
