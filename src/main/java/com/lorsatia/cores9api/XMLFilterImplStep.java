/*
 * Wraps a SAX XMLFilterImpl as a pipeline step that filters Saxon XdmNode trees. Either
 * constructor holds a filter instance and indexes its public one-argument methods whose names
 * start with a stored prefix, skipping those declared by the filter base classes, as parameters.
 * setParameterValue invokes those methods reflectively and records the value. process pushes the
 * input node through a ContentHandlerProxy into the filter adapter, whose output feeds a
 * ReceivingContentHandler that builds an XdmDestination, and returns that tree. Exception texts
 * come from a static array filled once when the class loads.
 */
package com.lorsatia.cores9api;

import com.lorsatia.core.FilterClassInstantiationException;
import com.lorsatia.core.FilterParameterizationException;
import com.lorsatia.cores9api.saxons.MsvVersions;
import com.lorsatia.pipe.XMLFilterImpl2;
import com.lorsatia.pipe.XMLFilterImpl3;
import com.lorsatia.pipe.XMLPushFilter;
import com.lorsatia.pipe.XMLPushFilterAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.SAXResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sender;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.XMLFilter;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The <code>XMLFilterImplStep</code> encapsulates a <code>org.xml.sax.helpers.XMLFilterImpl</code>.
 * 
 *
 */
class XMLFilterImplStep extends FilterStep {

  /**
   * Validates the name first, then instantiates through the no-argument constructor; any failure
   * is wrapped in FilterClassInstantiationException carrying the class.
   */
  XMLFilterImplStep(Class<? extends XMLFilterImpl> filterClass, String filterName, Processor s9procExc) throws FilterClassInstantiationException, IllegalArgumentException {
    this.validateName(filterName);
    this.filterName = filterName;
    this.className = filterClass.getCanonicalName();
    this.processor = s9procExc;
    // Built before instantiation so all three catch branches report the same text.
    String exceptionMessage = MESSAGES[2] + filterClass.getName() + MESSAGES[0];
    try {
      filterImpl = filterClass.newInstance();
    } catch (InstantiationException e) {
      throw new FilterClassInstantiationException(exceptionMessage, e, filterClass);
    } catch (IllegalAccessException e) {
      throw new FilterClassInstantiationException(exceptionMessage, e, filterClass);
    } catch (SecurityException e) {
      throw new FilterClassInstantiationException(exceptionMessage, e, filterClass);
    }
    // Must run after filterImpl is assigned, since it reflects over that instance's class.
    indexSetters();
  }
  
  /**
   * Takes a ready instance; unlike the other constructor it does not call validateName.
   */
  XMLFilterImplStep(XMLFilterImpl filterImpl, String filterName, Processor s9procExc) {
    this.filterName = filterName;
    className = filterImpl.getClass().getCanonicalName();
    processor = s9procExc;
    this.filterImpl = filterImpl;
    indexSetters();
  }
  
  private static final String[] MESSAGES;

  /**
   * Methods declared by these classes are never indexed as parameters, so inherited SAX and Object
   * methods cannot be set by name.
   */
  private static Set<Class<?>> baseClasses = new HashSet<Class<?>>();
  
  static {
    // messages are stored masked and decoded once when the class is loaded
    String[] messages = new String[8];
    int count = unpackMessages(messages, 0, "", '$', 230);
    // Continues filling at the index returned by the first call, using a different key, so both
    // groups share one array of eight slots.
    unpackMessages(messages, count, "", '\u0011', 162);
    MESSAGES = messages;

    baseClasses.add(Object.class);
    baseClasses.add(XMLFilter.class);
    baseClasses.add(XMLFilterImpl.class);
    baseClasses.add(XMLFilterImpl2.class);
    baseClasses.add(XMLFilterImpl3.class);
  }

  /**
   * getMethods includes inherited public methods. A qualifying method's key is its name from the
   * fourth character on, and the same key goes into both parameters and setterMethods. Overloads
   * sharing a name overwrite each other, so the last one returned wins.
   */
  private void indexSetters() {
    for (Method m : filterImpl.getClass().getMethods()) {
      // skip methods declared by the filter base classes
      if (! baseClasses.contains(m.getDeclaringClass())) {
        if (m.getName().startsWith(MESSAGES[7]) && m.getParameterTypes().length == 1) {
          Class<?> parameterClass = m.getParameterTypes()[0];
          parameters.put(m.getName().substring(3), new FilterParameter(parameterClass));
          setterMethods.put(m.getName().substring(3), m);
        }
      }
    }
  }
  
  /**
   * Keyed exactly like parameters, so a key found here is also present there.
   */
  private Map<String, Method> setterMethods = new HashMap<String, Method>();

  @Override
  public void setParameterValue(String name, Object value) throws IllegalArgumentException, FilterParameterizationException {
    String key = name;
    validateName(key,true);
    Method method = setterMethods.get(key);
    if (method == null) {
      // check for set<Name> not set<name>
      key = name.substring(0,1).toUpperCase() + name.substring(1);
      method = setterMethods.get(key);
    }
    String exceptionMessage = MESSAGES[4] + name + MESSAGES[1] + filterName + "";
    if (method == null) {
      throw new FilterParameterizationException(exceptionMessage, null, name);
    }
    try {
      // A value of the wrong type surfaces as IllegalArgumentException. An exception thrown by the
      // setter itself is unwrapped from InvocationTargetException so its own cause is reported.
      method.invoke(filterImpl, value);
    } catch (IllegalArgumentException e) {
      throw new FilterParameterizationException(exceptionMessage, e, name);
    } catch (IllegalAccessException e) {
      throw new FilterParameterizationException(exceptionMessage, e, name);
    } catch (InvocationTargetException e) {
      throw new FilterParameterizationException(exceptionMessage, e.getCause(), name);
    }
    // Reached only after the invoke succeeds, so a failed call leaves the recorded value
    // unchanged.
    parameters.get(key).setValue(value);
  }

  @Override
  XdmNode process(XdmNode _nodeIn,  PipelineLocationEntry plEntry, Iterable<PipelineProgressListener> progressListeners) throws FilterProcessingSingleException {
    String exceptionMessage = MESSAGES[5] + plEntry + MESSAGES[6] + className + MESSAGES[3];
    XdmDestination dest = new XdmDestination();
    Configuration configuration = processor.getUnderlyingConfiguration();
    PipelineConfiguration pipeConfig = configuration.makePipelineConfiguration();
    ContentHandlerProxy chp = new ContentHandlerProxy();
    XMLPushFilter xPushFilter = new XMLPushFilterAdapter(filterImpl);
    chp.setUnderlyingContentHandler(xPushFilter);
    chp.setPipelineConfiguration(pipeConfig);
    ReceivingContentHandler rch = new ReceivingContentHandler();
    rch.setPipelineConfiguration(pipeConfig);
    try {
      // The receiver comes from a Saxon-version-specific helper. If none can be obtained,
      // processing stops before any event is sent.
      rch.setReceiver(MsvVersions.getSaxonVersion().getReceiverFromDestination(dest, configuration));
    } catch (SaxonApiException e1) {
      // could not get a receiver
      throw new FilterProcessingSingleException(exceptionMessage, e1, null, -1, className);
    }

    SAXResult sResult = new SAXResult(rch);
    // Directs the filter's output into rch, so events the filter emits become the destination
    // tree.
    xPushFilter.setResult(sResult);
    
    try {
      // Sends the input node's events into chp, which forwards them as SAX calls to the adapter.
      // When the XPathException has a cause, that cause is reported so the filter's own error
      // surfaces.
      Sender.send(_nodeIn.asSource(), chp, null);
    } catch (XPathException fpe) {
      Throwable thr = fpe;
      if (fpe.getCause() != null) {
        thr = fpe.getCause();
      }
      throw new FilterProcessingSingleException(exceptionMessage, thr, null, -1, className);
    }
 
    return dest.getXdmNode();
  }

  @Override
  public Object getUnderlyingFilter() {
    return filterImpl;
  }

  /**
   * The same instance serves every process call and receives every parameter set.
   */
  private XMLFilterImpl filterImpl;

  /**
   * Decodes the length-prefixed segments of a packed string into the target array,
   * starting at the given index, and returns the next free index.
   */
  private static int unpackMessages(String[] target, int index, String packed, int firstLength, int key) {
    int length = packed.length();
    int segmentLength = firstLength;
    int pos = -1;
    // pos starts at -1 so the first increment lands on 0. After each segment, the char at pos
    // gives the next segment's length, and the following increment skips that length char.
    while (true) {
      pos++;
      target[index++] = unmask(key, toMaskedChars(packed.substring(pos, pos + segmentLength)));
      if ((pos += segmentLength) >= length) {
        return index;
      }
      segmentLength = packed.charAt(pos);
    }
  }

  private static char[] toMaskedChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      // Single-char segments get an extra XOR with 0xb6 before unmasking.
      chars[0] ^= 0xb6;
    }
    return chars;
  }

  /**
   * Each char is XORed with key^salt, where salt cycles with position modulo 7. For example,
   * position 8 uses salt 98, and with key 230 the mask is 230^98 = 132. The result is interned.
   */
  private static String unmask(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int salt;
      switch (i % 7) {
        case 0:
          salt = 196;
          break;
        case 1:
          salt = 98;
          break;
        case 2:
          salt = 162;
          break;
        case 3:
          salt = 25;
          break;
        case 4:
          salt = 54;
          break;
        case 5:
          salt = 102;
          break;
        default:
          salt = 182;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ salt));
    }
    return new String(chars).intern();
  }
}
