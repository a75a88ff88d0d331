/*
 * Builds an XSLT step from a stylesheet URL: it parses the parameter string, gets a stylesheet
 * source, compiles it with the Saxon processor and loads a transformer ready to run. The source
 * comes from the URI resolver when one is set and gives a non-null result; otherwise the URL is
 * opened and wrapped in a SAXSource. Each failure along the way becomes a
 * FilterConfigurationException carrying the system id. The static table supplies the fixed text
 * around those exception messages.
 */
package com.lorsatia.cores9api;

import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.cores9api.license.ErrorCollector;
import com.lorsatia.factory.XmlFactoryLoader;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;

import org.xml.sax.InputSource;

/**
 * An xslt step whose stylesheet is loaded from a URL.
 */
class URLBasedXsltStep extends XsltStep {
  
  /**
   * Seven text fragments filled once at class load; the constructor joins them around systemId and
   * xsltName, with index 6 or 4 between the two and index 3 at the end.
   */
  private static final String[] messages;
  
  static {
    // Decodes the message strings
    String[] decoded = new String[7];
    int count = 0;
    String encoded = "";
    int length = ""
        .length();
    char chunkLength = '\u001b';
    int index = -1;
    outer:
    for ( ; ; ){
      int key = 225;
      index++;
      String chunk = encoded.substring(index, index + chunkLength);
      int state = -1;
     
      for ( ; ; ){
        String value = decode(key, unmask(chunk));
        switch (state){
          case 0: {
            decoded[count++] = value;
            if ((index += chunkLength) < length) {
              chunkLength = encoded.charAt(index);
              break;
            }
            messages = decoded;
            break outer;
          }
          default: {
            decoded[count++] = value;
            if ((index += chunkLength) < length) {
              chunkLength = encoded.charAt(index);
              continue outer;
            }
            encoded = "";
            length = ""
                .length();
            chunkLength = '\u001b';
            index = -1;
            break;
          }
        }
        key = 205;
        index++;
        chunk = encoded.substring(index, index + chunkLength);
        state = 0;
      }
    }
  }
  
  URLBasedXsltStep(URL url, String params, Processor processor, URIResolver uriResolver) throws FilterConfigurationException, IllegalArgumentException {
    super();
    super.parseXmlItems(params);

    xsltName = params;
    href = url.toExternalForm();
    this.processor = processor;
    
    // A null resolver argument leaves the inherited uriResolver value in place.
    if (uriResolver != null) {
      this.uriResolver = uriResolver;
    }

    Source stylesheetSource = null;
    
    String systemId = url.toExternalForm();
    // The resolver gets the first chance to supply the stylesheet; a null result falls through to
    // reading the URL directly.
    if (this.uriResolver != null) {
      try {
        stylesheetSource = this.uriResolver.resolve(systemId, "");
      } catch (TransformerException e) {
        throw new FilterConfigurationException( messages[0] + systemId + messages[6] + xsltName + messages[3], e, systemId);
      }
    }
    
    if (stylesheetSource == null) {
      
      InputSource is;
      // The stream is opened here; an IOException is rethrown with fragment 1 and the system id.
      try {
        is = new InputSource(url.openStream());
      } catch (IOException ioe) {
        throw new FilterConfigurationException( messages[1] + systemId + messages[6] + xsltName + messages[3], ioe, systemId);
      }

      // Setting the system id gives the parser and compiler a base for relative references inside
      // the stylesheet.
      is.setSystemId(systemId);

      try {
        stylesheetSource = new SAXSource(XmlFactoryLoader.loadFactory().createXMLReader(), is);
      } catch (ParserInstantiationException e) {
        throw new FilterConfigurationException( messages[2] + systemId + messages[6] + xsltName + messages[3], e, systemId);
      }
    }
    
    XsltCompiler compiler =  processor.newXsltCompiler();
    // On a compile failure the cause passed on is the error this collector recorded, not the
    // SaxonApiException itself.
    ErrorCollector ec = new ErrorCollector();
    compiler.setErrorListener(ec);
    compiler.setURIResolver(this.uriResolver);
    
    try {
      executable = compiler.compile(stylesheetSource);
    } catch (SaxonApiException e) { 
      throw new FilterConfigurationException( messages[5] + systemId + messages[4]+ xsltName + messages[3], ec.getException(), systemId);
    }
    
    // Runs only after executable is set by compilation; the transformer is then loaded from it and
    // default parameters are applied last.
    registerGlobalParameters();
    transformer = executable.load();
    applyDefaultParameters();
  }

  /**
   * Only a one-character chunk is flipped with 0x4F; longer chunks pass through unchanged.
   */
  private static char[] unmask(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x4F;
    }
    return chars;
  }

  /**
   * Each char is XORed with key ^ mask, the mask picked by position modulo 7; for key 225 at
   * position 8, 8 % 7 = 1 gives mask 171 and 225 ^ 171 = 74.
   */
  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7){
        case 0: mask = 34; break;
        case 1: mask = 171; break;
        case 2: mask = 252; break;
        case 3: mask = 247; break;
        case 4: mask = 200; break;
        case 5: mask = 90; break;
        default: mask = 79; break;
      }
      chars[i] = (char)(chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
