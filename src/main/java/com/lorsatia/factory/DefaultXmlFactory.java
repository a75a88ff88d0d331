/*
 * Supplies Xerces DOM and SAX parsers and a Saxon transformer factory behind the XmlFactories
 * interface, creating a new instance on every call. It reports core support only, and the
 * overloads that take requiresExtendedInterface refuse a true flag with one shared message. The
 * constructor sets a static Platform flag before any factory is handed out.
 */
package com.lorsatia.factory;

import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.core.TransformerInstantiationException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.resolver.helpers.Platform;
import org.xml.sax.XMLReader;

public class DefaultXmlFactory implements XmlFactories {
    /**
     * Built once at class initialization with key 38 and shared by both rejecting overloads.
     */
    private static final String errorMessage = 
      decodeString(38, decodeChars(""));

    public DefaultXmlFactory() {
        
        // Static call, so it takes effect for the whole process each time a factory object is
        // made.
        Platform.setBypassJAXP(true);
    }

    @Override
    public DocumentBuilderFactory newDocumentBuilderFactory() {
        return new DocumentBuilderFactoryImpl();
    }

    @Override
    public boolean isCoreSupported() {
        return true;
    }

    @Override
    public boolean isExtended() {

        // Matches the overloads below, which reject any request for the extended interface.
        return false;
    }

    @Override
    public boolean isLegacy() {

        return false;
    }

    @Override
    public XMLReader newXmlReader() throws ParserInstantiationException {
        
        return new SAXParser();
    }

    @Override
    public XMLReader newXmlReader(boolean requiresExtendedInterface) throws ParserInstantiationException {
        
        // A true flag fails with IllegalArgumentException rather than
        // ParserInstantiationException.
        if (requiresExtendedInterface) {
            throw new IllegalArgumentException(errorMessage);
        }
        return new SAXParser();
    }

 
    @Override
    public TransformerFactory newTransformerFactory()
            throws TransformerInstantiationException {
        
        return new TransformerFactoryImpl();
    }

    @Override
    public TransformerFactory newTransformerFactory(
            boolean requiresExtendedInterface)
            throws TransformerInstantiationException, IllegalArgumentException {
        
        if (requiresExtendedInterface) {
            throw new IllegalArgumentException(errorMessage);
        }
        return new TransformerFactoryImpl();
    }

    
    static private char[] decodeChars(String hash) { char[] chars = hash.toCharArray(); if (chars.length < 2) { chars[0] ^= 230; }   return chars; }
    /**
     * Each char i is XORed with convert_key XOR table[i % 7]; for i = 9 the table entry is 96, so
     * the mask is 38 ^ 96 = 70. The array is changed in place and the result is interned.
     */
    static private String decodeString(int convert_key, char[] chars) { int len=chars.length;char[] xor_key= new char[len]; for (int i=0;i<len; i++) { int mod=i%7; switch (mod) { case 0: xor_key[i]=189; break; case 1: xor_key[i]=118; break; case 2: xor_key[i]=96; break; case 3: xor_key[i]=239; break; case 4: xor_key[i]=167; break; case 5: xor_key[i]=66; break; default: xor_key[i]=230; break; }}for(int i=0;i<len;i++){chars[i]=(char)(chars[i]^(convert_key ^ xor_key[i]));}return new String(chars).intern();}
}
