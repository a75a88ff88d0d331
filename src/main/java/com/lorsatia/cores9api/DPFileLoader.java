/*
 * Turns a parameterized configuration document into a compiled XSLT filter, checking it along the
 * way. loadDcp runs the caller's transformer with boolean and string parameters, then can stream
 * the result through a pipe into a schema validator. checkStructure checks one group of the
 * result. compileStylesheet first transforms the result with a stylesheet found as a resource,
 * then compiles the output as XSLT. Every message and name comes from a string table built once in
 * the static initializer, and the error paths number their entries, add node paths and throw a
 * configuration exception.
 */
package com.lorsatia.cores9api;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.api.MethodNameResolver;
import com.lorsatia.clark.CipherStreams;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.core.DXPConfigurationError;
import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.cores9api.saxons.MsvVersions;
import com.lorsatia.factory.XmlFactoryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/*
   ------ Dynamic Filter File Support ------
   Responsibilities:
     validate DCP configurations against the schema
     transform DF Config (parameterized/dcp form) to dynamic filter file
     compile dynamic filter file
*/

final class DPFileLoader {

  /**
   * Namespace bound to a prefix for the XPath expressions compiled in selectSingle.
   */
  private static final String namespaceUri;
  private static final String rootName;
  /**
   * Resource path of the stylesheet that compileStylesheet applies to the parameterized document.
   */
  private static final String stylesheetPath;
  private static final String attributeName;
  /**
   * Local names of elements that checkStructure exempts from its attribute check; isKnownName
   * scans it.
   */
  private static final String[] knownNames;
  /**
   * Line separator used in every error message, read from the system property named by a table
   * entry.
   */
  private static final String lineSeparator;
  /**
   * String table filled by the static initializer; every method indexes it directly, so the entry
   * order must not change.
   */
  private static final String[] strings;

static {
  // Each decoded chunk takes the next slot in order; the first chunk length of each block is fixed
  // in code, and every later length is the character just before that chunk, which pos++ steps
  // over.
  String[] decoded = new String[59];
  int count = 0;
  // the strings are packed in two blocks of length-prefixed chunks, each block masked with its own key
  String packed = "";
  int packedLength = packed.length();
  int chunkLength = 12;
  int pos = -1;
  int key = 30;
  boolean secondBlock = false;
  while (true) {
    pos++;
    String chunk = packed.substring(pos, pos + chunkLength);
    decoded[count++] = DPFileLoader.decode(key, DPFileLoader.toChars(chunk));
    // When the current block is used up, the loop switches once to the second block with its own
    // key and first length, and stops after that block.
    if ((pos += chunkLength) < packedLength) {
      chunkLength = packed.charAt(pos);
      continue;
    }
    if (secondBlock) {
      break;
    }
    secondBlock = true;
    packed = "";
    packedLength = packed.length();
    chunkLength = 'A';
    pos = -1;
    key = 34;
  }
  // The named fields below are aliases into the finished table, so they can only be set after both
  // blocks are decoded.
  strings = decoded;
  rootName = strings[28];
  stylesheetPath = strings[3];
  attributeName = strings[33];
  namespaceUri = strings[36];
  knownNames = new String[]{ strings[20], strings[22], strings[43], strings[27], strings[41], strings[54], strings[18], strings[49] };
  lineSeparator = System.getProperty(strings[21]);
}

private DPFileLoader() {
}

/**
 * Returns the parameterized node whether or not it was validated; validation errors are thrown as
 * a PDConfigurationException with the header for uncompiled input.
 */
static XdmNode loadDcp(XsltTransformer transformer, boolean validate, Map<String, Boolean> boolParams, Map<String, String> stringParams, Object refObj) throws PDConfigurationException {
  XdmNode parameterized = DPFileLoader.runTransform(transformer, boolParams, stringParams);
  Source source;
  try {
    // Serializing on another thread lets the validator read the document as a stream while it is
    // being written.
    source = validate ? DPFileLoader.serializeToSource(DPFileLoader.processorOf(parameterized), parameterized) : null;
  } catch (IOException ioe) {
    throw new LorsaTiaError(ioe.getMessage());
  } catch (SaxonApiException sae) {
    throw new LorsaTiaError(sae.getMessage());
  }
  if (validate) {
    try {
      List<SAXParseException> errors = DPFileLoader.validateAgainstSchema(source, refObj);
      DPFileLoader.reportErrors(errors, false);
    } finally {
      // releases the serializer thread if validation stopped before reading the whole pipe
      try {
        ((StreamSource) source).getInputStream().close();
      } catch (IOException ioe) {
      }
    }
  }
  return parameterized;
}

/**
 * Linear scan with equals, so name must be non-null; a null name would throw NullPointerException.
 */
private static boolean isKnownName(String name) {
  String[] knownNames = DPFileLoader.knownNames;
  for ( String knownName : knownNames ) {
    if (name.equals(knownName)) {
      return true;
    }
  }
  return false;
}

/**
 * Parses through the reader from XmlFactoryLoader rather than the JAXP default, so each call gets
 * a new reader.
 */
static Source createSaxSource(InputSource is) throws ParserInstantiationException {
  XMLReader reader = XmlFactoryLoader.loadFactory().createReader();
  return new SAXSource(reader, is);
}

// makes a new thread
static Source serializeToSource(final Processor processor, final XdmNode node) throws SaxonApiException, LorsaTiaError, IOException {
  // The node is written on a new thread into a PipedOutputStream, and the returned StreamSource
  // reads the connected PipedInputStream. The caller must read or close that stream on its own
  // thread, because the writer blocks once the pipe buffer is full.
  final Serializer serializer = processor.newSerializer();
  final PipedInputStream pis = new PipedInputStream();
  final PipedOutputStream stream = new PipedOutputStream(pis);
  serializer.setOutputStream(stream);
  Runnable runnable = new Runnable() {

    public void run() {
      try {
        serializer.serializeNode(node);
        stream.flush();
        stream.close();
      } catch (SaxonApiException sae) {
        throw new LorsaTiaError(sae.getMessage());
      } catch (IOException ioe) {
        throw new LorsaTiaError(ioe.getMessage());
      } finally {
        try {
          // Closing a second time after the close in the try body lets the reader see end of
          // stream even when serialization failed part way.
          stream.close();
        } catch (IOException ioe) {
          throw new LorsaTiaError(ioe.getMessage());
        }
      }
    }

  };
  new Thread(runnable).start();
  return new StreamSource(pis);
}

/**
 * Writes one numbered line per error with message, line and column, counting from 1. It returns
 * true only when the list was empty, so an empty list adds nothing.
 */
private static boolean appendErrors(List<SAXParseException> saxErrors, StringBuilder sb) {
  int i = 0;
  for ( SAXParseException e : saxErrors ) {
    sb.append(String.valueOf(++i) + DPFileLoader.strings[55] + e.getMessage() + DPFileLoader.strings[34] + e.getLineNumber() + DPFileLoader.strings[19] + e.getColumnNumber() + DPFileLoader.lineSeparator);
  }
  return i == 0;
}

/**
 * Throws only when at least one error exists; compiled picks which header entry starts the
 * message, and the first error becomes the cause.
 */
static void reportErrors(List<SAXParseException> saxErrors, boolean compiled) throws PDConfigurationException {
  StringBuilder strbuilder = new StringBuilder();
  boolean noErrors = DPFileLoader.appendErrors(saxErrors, strbuilder);
  if (!(noErrors)) {
    String amd = !(compiled) ? DPFileLoader.strings[12] + DPFileLoader.lineSeparator : DPFileLoader.strings[24] + DPFileLoader.lineSeparator;
    throw new PDConfigurationException(amd + strbuilder.toString(), ((SAXParseException) (saxErrors.get(0))));
  }
}

/**
 * Builds the schema from a resource located through findInputSource with refObj, then validates
 * source against it. It returns the list the handler reports instead of throwing on validation
 * errors, while every checked setup or I/O failure becomes an Error carrying only the message.
 */
static List<SAXParseException> validateAgainstSchema(Source source, Object refObj) {
  Source schemaSource;
  try {
    schemaSource = DPFileLoader.createSaxSource(DPFileLoader.findInputSource(DPFileLoader.strings[33], refObj));
  } catch (FilterConfigurationException fce) {
    throw new Error(fce.getMessage());
  } catch (ParserInstantiationException ex) {
    throw new Error(ex.getMessage());
  }
  try {
    // The SchemaFactory class is loaded by name through ResourceUtils relative to
    // DocumentComparator's class, not found through SchemaFactory.newInstance.
    Class c = ResourceUtils.loadClass(DPFileLoader.strings[28], DocumentComparator.class);
    SchemaFactory schemaFactory = (SchemaFactory)c.newInstance();
    Schema schema = schemaFactory.newSchema(schemaSource);
    Validator validatorImpl = schema.newValidator();
    SchemaErrorHandler eh = new SchemaErrorHandler();
    validatorImpl.setErrorHandler(eh);
    validatorImpl.validate(source);
    return eh.getExceptions();
  } catch (SAXException sxe) {
    throw new Error(sxe.getMessage());
  } catch (IOException ioe) {
    throw new Error(ioe.getMessage());
  } catch (InstantiationException ie) {
    throw new Error(ie.getMessage());
  } catch (IllegalAccessException iae) {
    throw new Error(iae.getMessage());
  } catch (ClassNotFoundException cnfe) {
    throw new Error(cnfe.getMessage());
  }
}

/**
 * Finds the single group child of root and checks each item its XPath selects. Items with a known
 * local name are skipped; every other item needs exactly one of three alternative attributes. All
 * faults are gathered into one StaticPDFormatException, not thrown one at a time.
 */
static void checkStructure(XdmNode root, Object refObj) throws StaticPDFormatException {
  int errors = 0;
  StringBuilder sb = new StringBuilder();
  QName qnameA = new QName(DPFileLoader.strings[38]);
  QName qnameUse = new QName(DPFileLoader.strings[46]);
  QName qnameRename = new QName(DPFileLoader.strings[37]);
  QName qnameId = new QName(DPFileLoader.strings[14]);
  // getSingleChild returns null both when the group is missing and when it appears twice, so
  // either case fails here.
  XdmNode group = DPFileLoader.getSingleChild(root, DPFileLoader.strings[11]);
  if (group == null) {
    throw new StaticPDFormatException(DPFileLoader.strings[45] + DPFileLoader.lineSeparator + DPFileLoader.strings[6]);
  }
  Iterator<XdmItem> groupChildren = DPFileLoader.selectItems(group, DPFileLoader.strings[29]);
  while (groupChildren.hasNext()) {
    int attCount;
    // The cast assumes the XPath selects only nodes; an atomic result would throw
    // ClassCastException.
    XdmNode node = (XdmNode) groupChildren.next();
    String name = node.getNodeName().getLocalName();
    // counts how many of the alternative attributes are present; exactly one is expected
    if (!(DPFileLoader.isKnownName(name))) {
      attCount = 0;
      QName[] atts = { qnameA, qnameUse, qnameRename };
      for ( QName att : atts ) {
        String val = node.getAttributeValue(att);
        if (val != null) {
          attCount++;
        }
      }
      // Example: an item carrying two of the three attributes gives attCount 2 and gets the "more
      // than one" entry, while one with none gets the "missing" entry.
      if (attCount != 1) {
        errors++;
        // The path is built without hiding internal elements, and the id, when present, is
        // appended so duplicate element names can be told apart.
        String pathStr = DPFileLoader.pathOf(node.getUnderlyingNode(), false);
        String id = node.getAttributeValue(qnameId);
        if (id != null) {
          pathStr = pathStr + DPFileLoader.strings[35] + id + DPFileLoader.strings[8];
        }
        sb.append(String.valueOf(errors) + DPFileLoader.strings[55]);
        if (attCount == 0) {
          sb.append(DPFileLoader.strings[57]);
        } else if (attCount > 1) {
          sb.append(DPFileLoader.strings[15]);
        }
        sb.append(pathStr + DPFileLoader.lineSeparator);
      }
    }
  }
  if (errors > 0) {
    String amd = DPFileLoader.strings[7];
    throw new StaticPDFormatException(amd + DPFileLoader.lineSeparator + sb.toString());
  }
}

/**
 * Runs in two stages: the parameterized document is transformed into the filter stylesheet, which
 * is then compiled. A Saxon failure in the first stage is wrapped as StaticPDFormatException, and
 * compile errors come from loadTransformer.
 */
static XsltTransformer compileStylesheet(XdmNode parameterized, DCPConfiguration config, URIResolver uriResolver) throws StaticPDFormatException {

    XdmNode dynamicFilterFile;
    try {
      dynamicFilterFile = DPFileLoader.transformWithStylesheet(parameterized, DPFileLoader.stylesheetPath, config, uriResolver);
    } catch (SaxonApiException sae) {
      throw new StaticPDFormatException(sae);
    }
    return DPFileLoader.loadTransformer(dynamicFilterFile, uriResolver);
}

/**
 * Runs the caller's transformer from a named initial template and returns the produced document.
 * Errors and fatal errors are collected by the listener and warnings are dropped, so the message
 * can list every error, not only the one that stopped the transform.
 */
private static XdmNode runTransform(XsltTransformer transformer, Map<String,Boolean> boolParams, Map<String,String> stringParams) throws DynamicPDFormatException {
  DPFileLoader.setParameters(transformer, boolParams, stringParams);
  XdmDestination destination = new XdmDestination();
  transformer.setDestination(destination);
  final DPMessageListener msgListener = new DPMessageListener();
  transformer.setMessageListener(msgListener);
  final List<TransformerException> errors = new ArrayList<TransformerException>();
  transformer.setErrorListener(new ErrorListener() {

    public void warning(TransformerException exception) throws TransformerException {
    }

    public void error(TransformerException exception) throws TransformerException {
      errors.add(exception);
    }

    public void fatalError(TransformerException exception) throws TransformerException {
      errors.add(exception);
    }

  });
  try {
    transformer.setInitialTemplate(new QName(DPFileLoader.strings[47]));
    transformer.transform();
  } catch (SaxonApiException sae) {
    // A Saxon failure with nothing collected has no listener detail, so it is rethrown as
    // DXPConfigurationError; with collected errors it falls through to the report below.
    if (errors.isEmpty()) {
      throw new DXPConfigurationError(sae.getMessage());
    }
  }
  if (!(errors.isEmpty())) {
    StringBuilder amd = new StringBuilder();
    // The last message from the stylesheet's message listener is included to give the context of
    // the failure.
    amd.append(DPFileLoader.strings[16] + DPFileLoader.lineSeparator + DPFileLoader.strings[9] + msgListener.getLastMessage() + DPFileLoader.lineSeparator + " ");
    int counter = 0;
    for ( TransformerException e : errors ) {
      counter++;
      amd.append(counter + DPFileLoader.strings[55]);
      DPFileLoader.appendException(amd, e, true);
      amd.append(DPFileLoader.lineSeparator);
    }
    throw new DynamicPDFormatException(amd.toString());
  }
  return destination.getXdmNode();
}

/**
 * Uses the processor that owns the input node, so the compiled stylesheet and the input share one
 * configuration. The base output URI is set only when the configuration's system id is non-empty.
 */
private static XdmNode transformWithStylesheet(XdmNode input, String stylePath, DCPConfiguration cfg, URIResolver uriResolver) throws SaxonApiException {
  Processor proc = DPFileLoader.processorOf(input);
  InputSource is;
  try {
    is = DPFileLoader.findInputSource(stylePath, cfg);
  } catch (FilterConfigurationException fce) {
    throw new LorsaTiaError(fce);
  }
  XsltCompiler compiler = proc.newXsltCompiler();
  compiler.setURIResolver(uriResolver);
  XsltTransformer transformer = DPFileLoader.compileSource(compiler, is);
  String baseUri = cfg.getSystemId();
  if (baseUri.length() != 0) {
    transformer.setBaseOutputURI(baseUri);
  }
  transformer.setInitialContextNode(input);
  XdmDestination destination = new XdmDestination();
  transformer.setDestination(destination);
  transformer.transform();
  return destination.getXdmNode();
}

/**
 * Compiles the generated filter document with the caller's URI resolver and returns a new
 * transformer for it. Compile errors are collected through the listener and thrown together as one
 * StaticPDFormatException.
 */
private static XsltTransformer loadTransformer(XdmNode dynamicFilterFile, URIResolver uriResolver) throws StaticPDFormatException {
  Processor proc = DPFileLoader.processorOf(dynamicFilterFile);
  XsltCompiler compiler = proc.newXsltCompiler();
  final List<TransformerException> errors = new ArrayList<TransformerException>();
  compiler.setURIResolver(uriResolver);
  compiler.setErrorListener(new ErrorListener() {

    public void warning(TransformerException exception) throws TransformerException {
    }

    public void error(TransformerException exception) throws TransformerException {
      errors.add(exception);
    }

    public void fatalError(TransformerException exception) throws TransformerException {
      errors.add(exception);
    }

  });
  XsltExecutable executable = null;
  try {
    executable = compiler.compile(dynamicFilterFile.asSource());
  } catch (SaxonApiException sae) {
  } // exception info is found in error listener anyway
  if (!(errors.isEmpty())) {
    StringBuilder amd = new StringBuilder();
    amd.append(DPFileLoader.strings[44] + DPFileLoader.lineSeparator);
    int counter = 0;
    for ( TransformerException e : errors ) {
      counter++;
      amd.append(String.valueOf(counter) + DPFileLoader.strings[55]);
      DPFileLoader.appendException(amd, e, true);
      amd.append(DPFileLoader.lineSeparator);
    }
    throw new StaticPDFormatException(amd.toString());
  }
  // Reached only when the listener recorded no error, which is the case where compile is expected
  // to have returned an executable.
  return executable.load();
}

/**
 * Every caller goes through the reflective variant; appendDetails is a separate path that uses a
 * directly named locator method.
 */
static void appendException(StringBuilder sb, TransformerException e, boolean hideinternal) {
  DPFileLoader.appendDetailsReflective(sb, e, hideinternal);
}

/**
 * Adds the error code, message and, past the first line, the location. It then asks for the source
 * locator through a method looked up by name, and adds the node path only when the locator is a
 * NodeInfo. Lookup failures are printed and leave the path out.
 */
static void appendDetails(StringBuilder sb, TransformerException e, boolean hideinternal) {
  if (e instanceof XPathException) {
    XPathException xpe = (XPathException) e;
    sb.append("" + xpe.getErrorCodeLocalPart() + DPFileLoader.strings[53]);
    sb.append(xpe.getMessage() + " ");

    if ((e.getLocationAsString() != null)&&(e.getLocator() != null)&&(e.getLocator().getLineNumber() > 1)) {
      sb.append(DPFileLoader.strings[1] + e.getLocationAsString());
    }
    Method getSourceLocatorMethod = null;
    SourceLocator sourceLocator = null;
    try {
      getSourceLocatorMethod = XPathException.class.getMethod(DPFileLoader.strings[42]);
      sourceLocator = (SourceLocator) getSourceLocatorMethod.invoke(xpe);
    } catch (NoSuchMethodException nsme) {
      nsme.printStackTrace();
    } catch (SecurityException se) {
      se.printStackTrace();
    } catch (IllegalAccessException iae) {
      iae.printStackTrace();
    } catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    } catch (InvocationTargetException ite) {
      ite.printStackTrace();
    }
    if (sourceLocator instanceof NodeInfo) {
      NodeInfo node = (NodeInfo) sourceLocator;
      String path = DPFileLoader.pathOf(node, hideinternal);
      path = path + DPFileLoader.nameSuffix(node);
      sb.append(DPFileLoader.strings[51] + path);
    }
  } else {
    sb.append(e.getMessage());
  }
}

/**
 * Formats a TransformerException for a message. For XPathException it adds code, message and
 * location, then uses reflection through classes and method names from the table to reach the node
 * behind the locator. Reflection failures are appended to the text instead of thrown, so reporting
 * one error never hides it behind another.
 */
static void appendDetailsReflective(StringBuilder sb, TransformerException e, boolean hideinternal) {
  if (e instanceof XPathException) {
    XPathException xpe = (XPathException) e;
    sb.append("" + xpe.getErrorCodeLocalPart() + DPFileLoader.strings[53]);
    sb.append(xpe.getMessage() + " ");

    if ((e.getLocationAsString() != null)&&(e.getLocator() != null)&&(e.getLocator().getLineNumber() > 1)) {
      sb.append(DPFileLoader.strings[1] + e.getLocationAsString());
    }

    Location aLocation = xpe.getLocator();
    try {
      Class nodeInfoClass = ResourceUtils.loadClass(DPFileLoader.strings[30], DPFileLoader.class);
      Class nodeClass = ResourceUtils.loadClass(DPFileLoader.strings[31], DPFileLoader.class);
      if (nodeInfoClass.isInstance(aLocation)) { // only adds the node path to the error message
        Class[] noParams = null;
        // MethodNameResolver maps the table name to the method actually present on the loaded
        // class before getMethod is called.
        Method getNodeMethod = nodeInfoClass.getMethod(MethodNameResolver.resolve(DPFileLoader.strings[17], nodeInfoClass, noParams), noParams);
        Object node = getNodeMethod.invoke(aLocation, (Object[]) null);
        if ((node != null)&&(nodeClass.isInstance(node))) {
          Method getUndUnderMethod = nodeClass.getMethod(MethodNameResolver.resolve(DPFileLoader.strings[56], nodeClass, noParams), noParams);
          NodeInfo nodeInfo = (NodeInfo) getUndUnderMethod.invoke(node, (Object[]) null);
          String infPath = DPFileLoader.pathOf(nodeInfo, hideinternal);
          infPath = infPath + DPFileLoader.nameSuffix(nodeInfo);
          sb.append(DPFileLoader.strings[51] + infPath);
        }
      }
    } catch (ClassNotFoundException cnfe) {
      sb.append(DPFileLoader.strings[23] + cnfe.getMessage());
    } catch (NoSuchMethodException cnfe) {
      sb.append(DPFileLoader.strings[23] + cnfe.getMessage());
    } catch (SecurityException se) {
      sb.append(DPFileLoader.strings[23] + se.getMessage());
    } catch (IllegalAccessException iae) {
      sb.append(DPFileLoader.strings[23] + iae.getMessage());
    } catch (IllegalArgumentException iae) {
      sb.append(DPFileLoader.strings[23] + iae.getMessage());
    } catch (InvocationTargetException ite) {
      sb.append(DPFileLoader.strings[23] + ite.getMessage());
    }
    // A locator that is itself a NodeInfo gets its path added directly, without reflection.
    if (aLocation instanceof NodeInfo) {
      NodeInfo node = (NodeInfo) ((XPathException)e).getLocator();
      String path = DPFileLoader.pathOf(node, hideinternal);
      path = path + DPFileLoader.nameSuffix(node);
      sb.append(DPFileLoader.strings[51] + path);
    }
  } else {
    sb.append(e.getMessage());
  }
}

/**
 * Returns the id-bracket suffix only for element nodes that carry the id attribute; every other
 * case gives an empty string.
 */
private static String nameSuffix(NodeInfo node) {
  String nameSuffix = "";
  if ((node != null)&&(node.getNodeKind() == Type.ELEMENT)) {
    XdmNode xdmnode = new XdmNode(node);
    String id = xdmnode.getAttributeValue(new QName(DPFileLoader.strings[14]));
    if (id != null) {
      nameSuffix = DPFileLoader.strings[35] + id + DPFileLoader.strings[8];
    }
  }
  return nameSuffix;
}

/**
 * Starts at 1 so the result is the node's 1-based position among siblings of matchType. Example:
 * two matching preceding siblings give 3. A null matchType counts every sibling.
 */
private static int countSiblings(XdmSequenceIterator siblings, XdmNodeKind matchType) {
  int count = 1;
  while (siblings.hasNext()) {
    XdmNode node = (XdmNode) siblings.next();
    if ((matchType == null)||(node.getNodeKind() == matchType)) {
      count++;
    }
  }
  return count;
}

/**
 * Builds a path for node by recursing through parents up to the root. Each step names the node and
 * its position among like siblings; attributes get no position. The document node ends the
 * recursion with an empty string.
 */
private static String pathOf(NodeInfo node, boolean hideInternal) {
  if (node == null) {
    return null;
  }
  XdmNode xdmnode = new XdmNode(node);
  String step;
  switch (node.getNodeKind()) {
    case Type.DOCUMENT:
      return "";
    case Type.ELEMENT:
      QName name = xdmnode.getNodeName();
      // With hideInternal, a matching wrapper element returns empty without recursing, so its
      // ancestors drop out of the path and its children start at the top.
      if ((hideInternal)&&(DPFileLoader.strings[0].equals(name.toString()))) {
        return "";
      } else {
        // The preceding-sibling axis is already filtered by name here, so the count gives the
        // position among same-named elements.
        XdmSequenceIterator siblings = xdmnode.axisIterator(Axis.PRECEDING_SIBLING, name);
        int siblingNum = countSiblings(siblings, XdmNodeKind.ELEMENT);
        step = name.toString() + "" + siblingNum + "";
      }
      break;
    case Type.PROCESSING_INSTRUCTION:
      name = xdmnode.getNodeName();
      XdmSequenceIterator siblings = xdmnode.axisIterator(Axis.PRECEDING_SIBLING, name);
      int siblingNum = countSiblings(siblings, XdmNodeKind.PROCESSING_INSTRUCTION);
      step = DPFileLoader.strings[50] + name.toString() + DPFileLoader.strings[26] + siblingNum + "";
      break;
    case Type.TEXT:
      // Text and comment nodes have no name, so the axis is unfiltered and countSiblings keeps
      // only nodes of the same kind.
      XdmSequenceIterator siblings2 = xdmnode.axisIterator(Axis.PRECEDING_SIBLING);
      int siblingNum2 = countSiblings(siblings2, XdmNodeKind.TEXT);
      step = DPFileLoader.strings[13] + siblingNum2 + "";
      break;
    case Type.COMMENT:
      XdmSequenceIterator siblings3 = xdmnode.axisIterator(Axis.PRECEDING_SIBLING);
      int siblingNum3 = countSiblings(siblings3, XdmNodeKind.COMMENT);
      step = DPFileLoader.strings[32] + siblingNum3 + "";
      break;
    case Type.NAMESPACE:
      name = xdmnode.getNodeName();
      // Namespace nodes are counted on the preceding axis filtered by name.
      XdmSequenceIterator siblings4 = xdmnode.axisIterator(Axis.PRECEDING, name);
      int siblingNum4 = countSiblings(siblings4, XdmNodeKind.NAMESPACE);
      step = DPFileLoader.strings[10] + name.toString() + DPFileLoader.strings[26] + siblingNum4 + "";
      break;
    case Type.ATTRIBUTE:
      name = xdmnode.getNodeName();
      step = "" + name.toString();
      break;
    default:
      // Any other node kind has no path step defined, so it throws instead of returning a partial
      // path.
      throw new RuntimeException(DPFileLoader.strings[2]);
  }
  // A null parent means a parentless node, whose own step is the whole path.
  String parent = DPFileLoader.pathOf(node.getParent(), hideInternal);
  if (parent == null) {
    return step;
  } else if ("".equals(parent)) {
      return "" + step;
    } else {
      return parent + "" + step;
    }
}

  /**
   * Locates a resource and returns it as an InputSource.
   *
   * @param relPath the resource path
   *
   * @param refObj object passed on when locating the resource
   *
   * @return Resource as InputSource. Never null.
   */
  protected static InputSource findInputSource(String relPath, Object refObj) throws FilterConfigurationException {

    // When the plain resource exists, only its URL string is given, so the parser opens it itself.
    URL url = ResourceUtils.findResource(relPath, refObj);
    if ((url != null)) {
      return new InputSource(url.toString());
    } else { // fall back to the alternative resource, read through a decrypting stream
      // The alternative resource is looked up under relPath plus a suffix from the table.
      url = ResourceUtils.findResource(relPath + DPFileLoader.strings[40], refObj);
      if (url == null) {
        throw new FilterConfigurationException(DPFileLoader.strings[58] + relPath + "" , null, relPath);
      }
      InputStream inputStream;
      try {
        inputStream = CipherStreams.decryptingStream(url.openStream());
        InputSource is = new InputSource(inputStream);
        // The system id is set even though a stream is supplied, so relative references inside the
        // resource resolve against its URL.
        is.setSystemId(url.toExternalForm());
        return is;
      } catch (GeneralSecurityException gse) {
        throw new FilterConfigurationException(DPFileLoader.strings[39] + relPath + "", gse, relPath);
      } catch (IOException ioe) {
        throw new FilterConfigurationException(DPFileLoader.strings[25] + relPath + DPFileLoader.strings[48], ioe, relPath);
      }
    }
  }

  /**
   * Compiles the source through an augmented SAX source from ResourceUtils and loads a new
   * transformer. Parser or compile failures become Error with the source's system id, so a missing
   * stylesheet stops the caller hard.
   */
  private static XsltTransformer compileSource(XsltCompiler compiler, InputSource source) {
    XsltExecutable executable = null;
    try {
      try {
        Source saxSource = ResourceUtils.toAugmentedSource(source);
        executable = compiler.compile(saxSource);
      } catch (ParserInstantiationException ex) {
        throw new Error(DPFileLoader.strings[4] + source.getSystemId());
      }
    }
    catch (SaxonApiException sae) {
      throw new Error(DPFileLoader.strings[52] + sae.getMessage() + " " + source.getSystemId());
    }
    return executable.load();
  }

  /**
   * Either map may be null and is then skipped; each key becomes a no-namespace QName. A null
   * Boolean value throws NullPointerException when it is unboxed.
   */
  private static void setParameters(XsltTransformer transformer, Map<String,Boolean> boolParams, Map<String,String> stringParams) {
    if (null != boolParams) {
      for ( String key : boolParams.keySet() ) {
        boolean value = boolParams.get(key).booleanValue();
        transformer.setParameter(new QName(key), new XdmAtomicValue(value));
      }
    }
    if (null != stringParams) {
      for ( Iterator keys = stringParams.keySet().iterator(); keys.hasNext(); ) {
        String key = (String)keys.next();
        String value = (String)stringParams.get(key);
        transformer.setParameter(new QName(key), new XdmAtomicValue(value));
      }
    }
  }

  protected static XdmNode getSingleChild(XdmNode node, String childName) {
    // The string is taken as a local name in no namespace.
    return DPFileLoader.getSingleChild(node, new QName(childName));
  }

  /**
   *
   * @param parent context node
   * @param childName name of child in no namespace
   * @return child of name childName or null if it didn't exist, or if more than one existed
   */
  protected static XdmNode getSingleChild(XdmNode parent, QName childName) {
    // Reads at most two children, enough to tell none, one and several apart.
    XdmSequenceIterator children = parent.axisIterator(Axis.CHILD, childName);
    if (children.hasNext()) {
      XdmNode child = (XdmNode) children.next();
      if (children.hasNext()) {
        return null;
      }
      return child;
    }
    return null;
  }

  /**
   *
   * @param parent context node
   * @param piName name of the processing instruction
   * @return first processing instruction child named piName, or null if there is none
   */
  protected static XdmNode findProcessingInstruction(XdmNode parent, QName piName) {
    // Checks only processing-instruction children and returns the first whose name equals piName.
    XdmSequenceIterator children = parent.axisIterator(Axis.CHILD);
    while (children.hasNext()) {
      XdmNode child = (XdmNode) children.next();
      if (child.getNodeKind() == XdmNodeKind.PROCESSING_INSTRUCTION) {
        QName qname = child.getNodeName();
        if (qname.equals(piName)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Declares no namespace prefixes, unlike selectSingle, so xpath must use unprefixed names.
   * Compile errors become RuntimeException, and the iterator comes from the Saxon version adapter
   * in MsvVersions.
   */
  protected static Iterator<XdmItem> selectItems(XdmNode context, String xpath) {
    Processor proc = DPFileLoader.processorOf(context);
    XPathCompiler xpc = proc.newXPathCompiler();
    try {
      XPathExecutable xpe = xpc.compile(xpath);
      XPathSelector xps = xpe.load();
      xps.setContextItem(context);
      return (Iterator<XdmItem>) MsvVersions.getSaxonVersion().getIteratorFromXPathSelector(xps);
    } catch (SaxonApiException sae) {
      throw new RuntimeException(sae.getMessage());
    }
  }

  /**
   * The declared prefix lets xpath name elements in namespaceUri; evaluateSingle gives the first
   * item, or null for an empty result.
   */
  protected static XdmItem selectSingle(XdmNode context, String xpath) throws SaxonApiException {
    Processor proc = DPFileLoader.processorOf(context);
    XPathCompiler xpc = proc.newXPathCompiler();
    xpc.declareNamespace(DPFileLoader.strings[5], DPFileLoader.namespaceUri);
    XPathExecutable xpe = xpc.compile(xpath);
    XPathSelector xps = xpe.load();
    xps.setContextItem(context);
    return xps.evaluateSingle();
  }

  protected static Processor processorOf(XdmNode node) {
    // Returns the processor tied to the node's own configuration through the version adapter, so
    // XPath and XSLT compiled for a node match the configuration that built it.
    return MsvVersions.getSaxonVersion().getProcessorFromConfiguration(node.getUnderlyingNode().getConfiguration());
  }

  /**
   * A chunk of one character gets an extra XOR before the shared decode step; longer chunks pass
   * through unchanged.
   */
  private static char[] toChars(String chunk) {
    char[] chars = chunk.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x6f;
    }
    return chars;
  }

  /**
   * XORs each character with the block key combined with a mask that repeats every seven
   * positions, so a character's result depends on its index modulo 7. The result is interned, so
   * equal table entries share one instance.
   */
  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 54;
          break;
        case 1:
          mask = 7;
          break;
        case 2:
          mask = 244;
          break;
        case 3:
          mask = 240;
          break;
        case 4:
          mask = 107;
          break;
        case 5:
          mask = 137;
          break;
        default:
          mask = 111;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
