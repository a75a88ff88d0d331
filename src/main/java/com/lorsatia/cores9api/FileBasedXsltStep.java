package com.lorsatia.cores9api;

import com.lorsatia.clark.CipherStreams;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.cores9api.license.ErrorCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;

import org.xml.sax.InputSource;

class FileBasedXsltStep extends XsltStep {

  FileBasedXsltStep(File source, String description, Processor processor, URIResolver resolver)
      throws FilterConfigurationException, IllegalArgumentException {
    parseXmlItems(description);
    this.stylesheetName = description;
    this.systemId = source.toURI().toString();
    this.processor = processor;

    if (resolver != null) {
      this.resolver = resolver;
    }

    final String sourceUrlS = ResourceUtils.toUrlString(source);

    InputStream is = null;
    Source xsltSource;
    try {
      is = CipherStreams.openDecrypted(source);
    }
    catch (GeneralSecurityException ex) {
      throw new FilterConfigurationException(
          messages[3]+ sourceUrlS + messages[5] + description + messages[6], ex, sourceUrlS);
    }
    catch (IOException ex) {
      throw new FilterConfigurationException(
          messages[1]+ sourceUrlS + messages[5] + description + messages[6], ex, sourceUrlS);
    }
    try {
      final InputSource xsltIn = new InputSource(is);
      xsltIn.setSystemId(sourceUrlS);
      xsltSource = ResourceUtils.toAugmentedSource(xsltIn);
    }
    catch (ParserInstantiationException pi) {
      throw new FilterConfigurationException(
          messages[0]+ sourceUrlS + messages[5] + description+ messages[6], pi, sourceUrlS);
    }
    
    // Saxon s9api compilation
    final XsltCompiler compiler = this.processor.newXsltCompiler();
    final ErrorCollector collector=new ErrorCollector();
    compiler.setErrorListener(collector);
    compiler.setURIResolver(this.resolver);
    try {
      executable = compiler.compile(xsltSource);
    } catch (SaxonApiException e) {
      throw new FilterConfigurationException(
          messages[2]+ sourceUrlS +  messages[4] + description+ messages[6], collector.takeError(), sourceUrlS);     
    }

    registerGlobalParameters();
    this.transformer = executable.load();
    applyDefaultParameters();

  }
  
  /**
   * Messages for this class.
   */
  private static final String [] messages;

  private static final String decodeMessage(int seed, char coded[]) {
    int len = coded.length;
    int key;
    for (int i=0; i < len; i++) {
      switch(i%7) {
        case 0:
          key = 199;
          break;
        case 1:
          key = 139;
          break;
        case 2:
          key = 146;
          break;
        case 3:
          key = 128;
          break;
        case 4:
          key = 177;
          break;
        case 5:
          key = 13;
          break;
        default:
          key = 76;
          break;
      }
      coded[i] ^= (seed ^ key);
    }
    return new String(coded).intern();
  }

  private static final char[] toXorChars(String orig) {
    char[] xorChars = orig.toCharArray();
    if (xorChars.length < 2) {
      xorChars[0] ^= 0x4c;
    }
    return xorChars;
  }

  static {
    String[] decoded = new String[7];
    int idx = 0;
    // two blocks of chunks with different seeds; each chunk after the first
    // of a block is preceded by its length
    String source = "";
    int lastIdx = "".length();
    char chunkSz = '-';
    int idxChar = -1;
    while (true) {
      idxChar++;
      decoded[idx++] = decodeMessage(100, toXorChars(source.substring(idxChar, idxChar + chunkSz)));
      if ((idxChar += chunkSz) >= lastIdx) {
        break;
      }
      chunkSz = source.charAt(idxChar);
    }
    source = "";
    lastIdx = "".length();
    chunkSz = '\u000e';
    idxChar = -1;
    while (true) {
      idxChar++;
      decoded[idx++] = decodeMessage(159, toXorChars(source.substring(idxChar, idxChar + chunkSz)));
      if ((idxChar += chunkSz) >= lastIdx) {
        break;
      }
      chunkSz = source.charAt(idxChar);
    }
    messages = decoded;
  }
}
