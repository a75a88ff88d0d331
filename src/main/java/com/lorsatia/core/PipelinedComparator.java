package com.lorsatia.core;

import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.api.XMLComparator;
import com.lorsatia.api.XMLComparatorConfigurationException;
import com.lorsatia.api.XMLComparatorFactory;
import com.lorsatia.api.XMLComparatorFactoryConfigurationError;
import com.lorsatia.pipe.XMLPushFilter;
import com.lorsatia.pipe.XMLPushFilterAdapter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * PipelinedComparator is the core of the XML Compare pipeline.
 *
 */

public class PipelinedComparator {

  /**
   * Filters for the first and second input. Every setter replaces both arrays with the same
   * length, and index i in each is built from the same filter definition.
   */
  private XMLFilter[] s1filters = new XMLFilter[0];
  private XMLFilter[] s2filters = new XMLFilter[0];

  // Order: XMLPushFilters/ContentHandlers and TransformerHandlers
  private Object[] outputFilters = new Object[0];

  private SAXTransformerFactory stf;
  private XMLReader dummyXMLReader;
  
  // Namespace processing is always on and namespace-prefixes always off for the input parsers
    private final boolean namespacesFeature = true;

    private final boolean namespacePrefixesFeature = false;

    private final String SAX_NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";

    private final String SAX_NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
    
    /**
     * Holds only names and values already accepted by dummyXMLReader; they are replayed on every
     * reader compare creates.
     */
    private Map storedParserFeatures = new HashMap();
    private Map storedParserProperties = new HashMap();

    private boolean isFullDeltaFeature = false;
    private final String COMPARATOR_FULL_FEATURE = "http://lorsatia.com/api/feature/isFullDelta";

    private String doctypePublic = null;
    private String doctypeSystem = null;
    private String encoding = null;
    private String indent = "no";
    private String omitXmlDeclaration = "no";
    private String standalone = "no";

    
    /**
     * Constructs a new PipelinedComparator object using the default JAXP TransformerFactory.
     *
     * @throws ParserInstantiationException if an XMLReader cannot be created.
     * @throws TransformerInstantiationException if a JAXP Transformer factory does not exist or
     * does not have the appropriate FEATURES. A JAXP compliant
     * transformation factory with SAX (+ SAX with XMLFilter) support is needed.
     */ 

    public PipelinedComparator () 
      throws ParserInstantiationException, TransformerInstantiationException {
      // The factory must offer SAX and stream sources and results, plus SAXTransformerFactory with
      // XMLFilter support. Input filters, output handlers and the identity transformer all depend
      // on these.
      TransformerFactory tf;
      try {
        tf = TransformerFactory.newInstance();
      } catch (TransformerFactoryConfigurationError tre) {
        throw new TransformerInstantiationException("Cannot instantiate a JAXP TransformerFactory", tre);
      }
      if (tf.getFeature(SAXSource.FEATURE) &&
          tf.getFeature(SAXResult.FEATURE) &&
          tf.getFeature(StreamSource.FEATURE) &&
          tf.getFeature(StreamResult.FEATURE) &&
          tf.getFeature(SAXTransformerFactory.FEATURE + "/xmlfilter") &&
          tf.getFeature(SAXTransformerFactory.FEATURE)) {

        // Under JAXP a factory reporting SAXTransformerFactory.FEATURE is a SAXTransformerFactory,
        // so this cast holds once the checks above pass.
        stf = (SAXTransformerFactory) tf;

        stf.setErrorListener(new RethrowingTransformerErrorHandler());
        
        try {
          // dummyXMLReader never parses anything. It only checks parser feature and property names
          // and values, and supplies defaults to getParserFeature and getParserProperty.
          dummyXMLReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (ParserConfigurationException pce) {
          throw new ParserInstantiationException("Cannot create an XMLReader instance", pce);
        } catch (SAXException saxe) {
          throw new ParserInstantiationException("Cannot create an XMLReader instance", saxe);
        }
      } else {
        throw new TransformerInstantiationException("TransformerFactory does not support appropriate FEATURES");
      }
    }

    // -------- Optional Configuration Methods -------- 

    /**
     * Sets various features on the parser in use by the Pipeline object.
     *
     * @param name the string name of the feature to be set.
     * @param value boolean flag value for whether feature is true.
     * @throws FeatureSettingNotSupportedException if an certain combinations of features and flags (such as namespaces=false) are not supported.
     * @throws FeatureNotRecognizedException if a feature name cannot be recognized by any parser currently in use by the Pipeline object.
     * @throws IllegalArgumentException if name is null
     */
    public void setParserFeature (String name, boolean value) throws FeatureSettingNotSupportedException, FeatureNotRecognizedException, IllegalArgumentException {

      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      // The two namespace features are fixed: namespaces must be true and namespace-prefixes
      // false. Setting either to its fixed value is accepted but not stored, since configureReader
      // applies them anyway.
      if (name.equals(SAX_NAMESPACES_FEATURE)) {
        if (value == false) {
            throw new FeatureSettingNotSupportedException ("Setting the PipelinedComparator parser feature: " +
                name + " to "+ value + " is not allowed", name, value);
        }
        return;
      }

      if (name.equals(SAX_NAMESPACE_PREFIXES_FEATURE)) {
        if (value == true) {
          throw new FeatureSettingNotSupportedException ("Setting the PipelinedComparator parser feature: " +
              name + " to "+ value + " is not allowed", name, value);
        }
        return;
      }

      // A feature is checked on dummyXMLReader before it is stored. A rejected name or value is
      // therefore never stored and never replayed on the readers made in compare.
      try {
        dummyXMLReader.setFeature(name, value);
      } catch (SAXNotSupportedException saxe) {
        throw new FeatureSettingNotSupportedException ("foo", name, value);
      } catch (SAXNotRecognizedException saxe) {
          throw new FeatureNotRecognizedException ("The feature: " + name + " is not recognized by the parser currently " +
              "in use with the PipelinedComparator (" + dummyXMLReader.getClass().getName() + ")", name);
      }

      storedParserFeatures.put(name, new Boolean(value));
    }


    /**
     * Gets the set value for parser feature currently in use with the Pipeline object.
     *
     * @param name the string name of the feature whose current setting is being queried.
     * @return whether feature is set to true (false).
     * <p>As a number of features are required by the PipelineComparator these may not
     * necessarily be present in the underlying parser -- the following features
     * are always present:
     * <pre>
     *   http://xml.org/sax/features/namespaces true
     *   http://xml.org/sax/features/namespace-prefixes false
     * </pre>
     * @throws FeatureNotRecognizedException if a feature name cannot be recognized by any parser currently in use by the PipelinedComparator object.
     */
     public boolean getParserFeature (String name) throws FeatureNotRecognizedException, IllegalArgumentException {
      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      if (name.equals(SAX_NAMESPACES_FEATURE)) {
        return namespacesFeature;
      }
      if (name.equals(SAX_NAMESPACE_PREFIXES_FEATURE)) {
        return namespacePrefixesFeature;
      }

      // A stored value takes precedence; otherwise the parser's default is reported. An
      // unsupported feature is also reported as not recognized.
      Object internal = storedParserFeatures.get(name);
      if (internal != null) {
        return ((Boolean) internal).booleanValue();
      }

      try {
        return dummyXMLReader.getFeature(name);
      } catch (SAXNotRecognizedException saxe) {
         throw new FeatureNotRecognizedException ("The feature: " + name + " is not recognized by the parser currently " +
                "in use with the PipelinedComparator", name);
      } catch (SAXNotSupportedException saxe) {
         throw new FeatureNotRecognizedException ("The feature: " + name + " is not recognized by the parser currently " +
                "in use with the PipelinedComparator", name);
      }
    }

    /**
     * Sets various properties on the parser in use by the PipelinedComparator object.
     *
     * @param name the string name of the property to be set.
     * @param value object value of the property.
     * @throws PropertyNotRecognizedException if a property name cannot be recognized by the underlying parser.
     * @throws PropertySettingNotSupportedException if the value of the property cannot be correctly set.
     * @throws IllegalArgumentException if either parameter is null.
     */
    public void setParserProperty(String name, Object value) throws PropertyNotRecognizedException, PropertySettingNotSupportedException, IllegalArgumentException {
      // Null values are refused, which keeps a null lookup in storedParserProperties meaning "not
      // set" in getParserProperty.
      if (name == null || value == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      try {
        dummyXMLReader.setProperty(name, value);
      } catch (SAXNotSupportedException saxe) {
        throw new PropertySettingNotSupportedException ("foo", name, value.getClass(), String.class);
      } catch (SAXNotRecognizedException saxe) {
        throw new PropertyNotRecognizedException("The property: " + name + " is not recognized by the parser currently " +
            "in use with the PipelinedComparator (" + dummyXMLReader.getClass().getName() + ")", name);
      }

      storedParserProperties.put(name, value);
    }


    /**
     * Returns values of PipelinedComparator parser properties. Values set through
     * setParserProperty are returned, otherwise the underlying parser is queried.
     * 
     * @param name string name of the property whose current value is being queried.
     * @return the object value of the property.
     * @throws PropertyNotRecognizedException if a property name cannot be recognized by the underlying parser.
     */
    public Object getParserProperty (String name) throws PropertyNotRecognizedException, IllegalArgumentException {
      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      Object internal = storedParserProperties.get(name);
      if (internal != null) {
        return internal;
      }

      try {
        return dummyXMLReader.getProperty(name);
      } catch (SAXNotRecognizedException e) {
        throw new PropertyNotRecognizedException("The property:" + name + " is not recognized as a " +
            "PipelinedComparator parser property", name);
      } catch (SAXNotSupportedException e) {
        throw new PropertyNotRecognizedException("The property:" + name + " is not recognized as a " +
            "PipelinedComparator parser property", name);
      }
    }

    /**
     * Sets comparator features for lorsatia's comparator. Currently, the only recognised
     * feature is: http://lorsatia.com/api/feature/isFullDelta.
     * 
     * @param name string name of the feature whose setting is being adjusted.
     * @param enabled should the feature be enabled.
     * @throws FeatureNotRecognizedException if a feature's name is not recognized by PipelinedComparator's embedded comparator.
     * @throws IllegalArgumentException if name is null
     */
    public void setComparatorFeature(String name, boolean enabled) throws FeatureNotRecognizedException, IllegalArgumentException {

      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      // Only the full-delta feature exists. It is stored here and passed to each comparator that
      // compare creates.
      if (name.equals(COMPARATOR_FULL_FEATURE)) {
        isFullDeltaFeature = enabled;
        return;
      }

      throw new FeatureNotRecognizedException("The PipelinedComparator comparator feature: " + name + " is not recognized",
          name);
    }

    /**
     * Gets the set value of unique comparator features. Currently, the only such
     * is the feature is http://lorsatia.com/api/feature/isFullDelta.
     *  
     * @param name string name of the feature whose setting is being queried.
     * @return should the feature be enabled.
     * @throws FeatureNotRecognizedException if a feature name is not recognized by pipeline's underlying comparator.
     * @throws IllegalArgumentException if name is null.
     */

    public boolean getComparatorFeature(String name) throws FeatureNotRecognizedException, IllegalArgumentException {
      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      if (name.equals(COMPARATOR_FULL_FEATURE)) {
        return isFullDeltaFeature;
      }

      throw new FeatureNotRecognizedException("The PipelinedComparator comparator feature: " + name + " is not recognized",
          name);
    }

    /**
     * Sets the comparator specific properties - currently there are none available.
     * 
     * @param name string name of the comparator property whose value is being set.
     * @param value object value of the property
     * @throws PropertyNotRecognizedException if a property name cannot be recognized by the Pipeline object
     * @throws IllegalArgumentException is either name of value is null.
     */
    public void setComparatorProperty(String name, Object value) throws PropertyNotRecognizedException, IllegalArgumentException {
      // No comparator properties exist, so any non-null name and value are refused.
      if (name == null || value == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }
      throw new PropertyNotRecognizedException("unrecognized comparator property name: " + name, name);
    }


    /**
     * Returns the object value of comparator properties.
     * 
     * @param name string property name
     * @return object value of comparator property.
     * @throws PropertyNotRecognizedException if a property name cannot be recognized.
     * @throws IllegalArgumentException if name is null.
     */
    public Object getComparatorProperty (String name) throws PropertyNotRecognizedException, IllegalArgumentException {
      if (name == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }
      throw new PropertyNotRecognizedException("unrecognized comparator property name: " + name, name);
    }


    /*
     *
     * === Output Properties Available ===  <br />
       - omit-xml-declaration ("yes" | "no")     <br />
       - standalone ("yes "| "no") <br />
       - doctype-public     <br />
       - doctype-system  <br />
       - encoding <br />
       - indent  ("yes" | "no") <br />

       If these properties are set then they apply to the identity transformer that writes the Pipeline comparator's output. They have the equivalent meaning of the JAXP transformer output properties.
       *
     */
    /**
     * Sets output properties on any XML produced by the Pipeline object (or it's underlying embedded comparator).
     * 
     * @param key string name of the output property.
     * @param value string value of output property.
     * @throws PropertyNotRecognizedException if a property name cannot be recognized by Pipeline object.
     * @throws IllegalArgumentException if either key or the value is null.
     */
    public void setOutputProperty(String key, String value) throws PropertyNotRecognizedException, IllegalArgumentException {

      if (key == null || value == null) {
        throw new IllegalArgumentException("parameters must not be null");
      }

      // These values are used only by the identity transformer that compare appends. A user output
      // filter placed last does not receive them.
      if (key.equals("doctype-public")) {
        doctypePublic = value;
      } else if (key.equals("doctype-system")) {
        doctypeSystem = value;
      } else if (key.equals("encoding")) {
        encoding = value;
      } else if (key.equals("indent")) {
        indent = value;
      } else if (key.equals("omit-xml-declaration")) {
        omitXmlDeclaration = value;
      } else if (key.equals("standalone")) {
        standalone = value;
      } else {
        throw new PropertyNotRecognizedException("The output property: " + key + " is not recognized as a valid property", key);
      }
    }

     /**
       * Returns the current operating value of supported output properties --
       * unset properties return their default value.
       *
       * @param key string name of property
       * @return String value of the property
       * @throws PropertyNotRecognizedException if the name cannot be recognized as an output property.
       * @throws IllegalArgumentException if key is null.
       */
      public String getOutputProperty(String key) throws PropertyNotRecognizedException, IllegalArgumentException {
      if (key == null) {
        throw new IllegalArgumentException("null parameter not allowed");
      }

      // doctype-public, doctype-system and encoding return null until set; indent,
      // omit-xml-declaration and standalone default to "no". Values are not checked, so any string
      // is returned as it was given.
      if (key.equals("doctype-public")) {
        return doctypePublic;
      }
      if (key.equals("doctype-system")) {
        return doctypeSystem;
      }
      if (key.equals("encoding")) {
        return encoding;
      }
      if (key.equals("indent")) {
        return indent;
      }
      if (key.equals("omit-xml-declaration")) {
        return omitXmlDeclaration;
      }
      if (key.equals("standalone")) {
        return standalone;
      }

      throw new PropertyNotRecognizedException("The output property: " + key + " is not recognized as a valid property", key);
    }


    // -------- Filter setting methods from JAXP Templates -------- 

    /**
     * Sets input filters for both files based on JAXP Templates objects.
     * If this method or any other input filter setting method is not called, then the number of 
     * input filters of the comparator is set to zero. If some or all of the filters features cannot be
     * supported by this implementation then an exception will be thrown.
     * Each input file gets its own XMLFilter created from the same Templates object.

     * @param templates a array of JAXP Templates object.
     * @throws FilterConfigurationException if an error occurs constructing the input filters from supplied code.
     * @throws IllegalArgumentException if Templates object is null.
     */
    public void setInputFilters(Templates[] templates)  throws FilterConfigurationException, IllegalArgumentException {

      if (templates == null) {
        throw new IllegalArgumentException("setInputFilters(Templates[]) method parameter should not be null");
      }

      // Both arrays are replaced before the loop, so any setInputFilters call drops the previous
      // filters. An empty array means both inputs are parsed unfiltered.
      s1filters = new XMLFilter[templates.length];
      s2filters = new XMLFilter[templates.length];

      for (int i=0; i < templates.length; i++) {
        templateToXMLFilters(templates[i], i, s1filters, s2filters);
      }
    }


    private void templateToXMLFilters(Templates template, int index, XMLFilter[] first, XMLFilter[] second) throws FilterConfigurationException {
        try {
          // Two filters are made from one Templates because each XMLFilter has a single parent and
          // cannot serve both input chains. One Templates object can create any number of
          // transformers.
          first[index] = stf.newXMLFilter(template);
          second[index] = stf.newXMLFilter(template);
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem constructing input filter from template", tce, template.toString(), index);
        }
    }

     /**
       * Sets input filters on both input files based on XML SAX 2.0
       * classes (that implement the <code>org.xml.sax.XMLFilter interface</code>).
       * 
       * @param filterclass an array of Class items
       * @see #setInputFilters(Templates[])
       * @throws FilterClassIncompatibilityException if a supplied Class is not a SAX2 <code>XMLFilter</code> class.
       * @throws FilterClassInstantiationException an exception occurred while trying to instantiate
       * supplied classes
       * @throws IllegalArgumentException
       */
    public void setInputFilters(Class[] filterclass) 
      throws FilterClassIncompatibilityException, FilterClassInstantiationException, IllegalArgumentException {

      if (filterclass == null) {
        throw new IllegalArgumentException("setInputFilters(Class[]) method parameter should not be null");
      }

      s1filters = new XMLFilter[filterclass.length];
      s2filters = new XMLFilter[filterclass.length];

      for (int i = 0; i < filterclass.length; i++) {
        classToXMLFilters(filterclass[i], i, s1filters, s2filters);
      }
    }

      private void classToXMLFilters(Class transClass, int index, XMLFilter[] first, XMLFilter[] second) 
         throws FilterClassIncompatibilityException, FilterClassInstantiationException {

        // The type is checked before instantiation. Class.newInstance needs an accessible
        // no-argument constructor, and two separate instances are created, one per input.
        if (XMLFilter.class.isAssignableFrom(transClass) ) {
          try {
            first[index] = (XMLFilter) transClass.newInstance();
            second[index] = (XMLFilter) transClass.newInstance();
          } catch (InstantiationException e) {
            throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be instantiated " +
                "by setInputFilters(Class[])", e, transClass, index);
          } catch (IllegalAccessException e) {
            throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be accessed " +
                "by setInputFilters(Class[])", e, transClass, index);
          }
        } else {
          throw new FilterClassIncompatibilityException("The class: " + transClass.getName() + " is not a suitable argument " +
              "for setInputFilters",  transClass, new Class[] {XMLFilter.class}, index);
        }
  }
       /**
        * Sets input filters on both the input files from a list whose members are
        * <code>Templates</code>, <code>Class</code>, <code>File</code>, <code>URL</code>
        * or <code>ParameterizedFilter</code> objects.
        * @param filterlist the list of input filters.
        * @see #setInputFilters(Class[])
        * @see #setInputFilters(Templates[])
        * @see #setInputFilters(File[])
        * @see #setInputFilters(java.net.URL[])
        * @throws UnsupportedFilterListMemberException if a list member is of an unsupported type.
        * @throws FilterConfigurationException if an error occurs constructing the input filters from supplied code.
        * @throws IllegalArgumentException if the parameter is null.
        */ 
       public void setInputFilters(List filterlist) 
                      throws FilterClassInstantiationException, FilterClassIncompatibilityException,
                             UnsupportedFilterListMemberException, FilterConfigurationException,
                             IllegalArgumentException, FilterParameterizationException, FilterParameterizationNotSupportedException {

        if (filterlist == null) {
          throw new IllegalArgumentException("setInputFilters(List) method parameter should not be null");
        }

        // List members may be of mixed types. Each is converted by its runtime type, and an
        // unsupported type throws with its index.
        s1filters = new XMLFilter[filterlist.size()];
        s2filters = new XMLFilter[filterlist.size()];

        for (int i=0; i < filterlist.size(); i++) {
          Object possiblefilter = filterlist.get(i);

          if (possiblefilter instanceof Templates) {
            templateToXMLFilters((Templates) possiblefilter, i, s1filters, s2filters);
          } else if (possiblefilter instanceof Class) {
            classToXMLFilters((Class) possiblefilter, i, s1filters, s2filters);
          } else if (possiblefilter instanceof File) {
            fileToXMLFilters((File) possiblefilter, i, s1filters, s2filters);
          } else if (possiblefilter instanceof URL) {
            urlToXMLFilters((URL) possiblefilter, i, s1filters, s2filters);
          } else if (possiblefilter instanceof ParameterizedFilter) {
            pfToXMLFilters((ParameterizedFilter) possiblefilter, i, s1filters, s2filters);
          } else {
            throw new UnsupportedFilterListMemberException("Unrecognized filter with setInputFilters(List["+
                i + "])", possiblefilter.getClass(), i);
          }
        }
      }

      private void pfToXMLFilters(ParameterizedFilter pf, int index, XMLFilter[] first, XMLFilter[] second) 
        throws FilterConfigurationException, FilterClassIncompatibilityException, FilterClassInstantiationException,
               FilterParameterizationException, FilterParameterizationNotSupportedException
      {
        // The filter itself is built first; then the string parameters are applied to both copies.
        if (pf.getType() == ParameterType.URL) {
          urlToXMLFilters(pf.getURL(), index, first, second);
        } else if (pf.getType() == ParameterType.FILE) {
          fileToXMLFilters(pf.getFile(), index, s1filters, s2filters);
        } else if (pf.getType() == ParameterType.CLASS) {
          classToXMLFilters(pf.getClassParam(), index, s1filters, s2filters);
        } else if (pf.getType() == ParameterType.TEMPLATES) {
          templateToXMLFilters(pf.getTemplate(), index, s1filters, s2filters);
        }

        Iterator it = pf.getStringParametersIterator();
        while (it.hasNext()) {
          Map.Entry me = (Map.Entry) it.next();
          String key = (String) me.getKey();
          String value = (String) me.getValue();

          if (pf.getType() == ParameterType.CLASS) {
            try {

              // Parameters of a class filter go to a method named "set" plus the key, taking one
              // String and declared on the filter's own class; getDeclaredMethod does not find
              // inherited setters. For key "Mode" and value "x", setMode("x") is invoked on each
              // copy. The key is used exactly as given, so "mode" looks for setmode.
              Method m1 = first[index].getClass().getDeclaredMethod("set" + key, String.class);
              Method m2 = second[index].getClass().getDeclaredMethod("set" + key, String.class);
              m1.invoke(first[index], value);
              m2.invoke(second[index], value);
            }catch (NoSuchMethodException nsme) {
              throw new FilterParameterizationException("cannot find parameter setting method: set" + key, nsme, key);
            } catch (SecurityException se) {
              throw new FilterParameterizationException("Security issue with setting filter parameter", se, key);
            } catch (IllegalAccessException iae) {
              throw new FilterParameterizationException("IllegalAccessException when invoking method to set filter parameter: " + key, iae, key);
            } catch (InvocationTargetException ite) {
                throw new FilterParameterizationException("InvocationTargetException when invoking method to set filter parameter: " + key, ite, key);
            }
          } else {
            Method m1 = null;
            Method m2 = null;
            try {
            // XMLFilter has no accessor for its Transformer, so a public getTransformer() is
            // looked up by reflection on the processor's filter class. Processors without it
            // cannot take parameters.
            m1 = first[index].getClass().getMethod("getTransformer");
            m2 = second[index].getClass().getMethod("getTransformer");
            } catch (NoSuchMethodException e) {
              throw new FilterParameterizationNotSupportedException("XSLT processor ("+ first[index].getClass().getName() +") does not support getTransformer()", e, first[index].getClass());
            }
            try {
              // Each copy gets the parameter on its own Transformer.
              Transformer t1 = (Transformer) m1.invoke(first[index]);
              t1.setParameter(key, value);
              Transformer t2 = (Transformer) m2.invoke(second[index]);
              t2.setParameter(key, value);
            } catch (IllegalAccessException e) {
              throw new FilterParameterizationException("problem getting underlying XSLT Transformer when trying to set parameter: "+ key, e, key);
            } catch (InvocationTargetException e) {
              throw new FilterParameterizationException("problem getting underlying XSLT Transformer when trying to set parameter: "+ key, e, key);
            }
          }
        }
      }

     /**
       * Sets input filters on both the input files from an array of URL objects, each
       * locating an XSLT stylesheet.
        * @param filterfile an array of URLs of the filter stylesheets.
        * @see #setInputFilters(Templates[])
        * @throws FilterConfigurationException if an error occurs constructing the input filters from supplied code.
        * @throws IllegalArgumentException if the parameter is null.
      */ 
     public void setInputFilters(URL[] filterfile) throws FilterConfigurationException, IllegalArgumentException {
       if (filterfile == null) {
         throw new IllegalArgumentException("setInputFilters(URL[]) method parameter should not be null");
       }

        s1filters = new XMLFilter[filterfile.length];
        s2filters = new XMLFilter[filterfile.length];

        for (int i=0; i < filterfile.length; i++) {
          urlToXMLFilters(filterfile[i], i, s1filters, s2filters);
        }
    }
    
     /**
      * The URL's string form becomes the stylesheet's system id. The stylesheet is compiled once
      * and both filters come from that one Templates.
      */
     private void urlToXMLFilters(URL url, int index, XMLFilter[] first, XMLFilter[] second ) throws FilterConfigurationException {
       Templates trans = null;

        try {
          trans = stf.newTemplates(new StreamSource(url.toString()));
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem construcing input filter template from URL: " + url.toString(), tce, url.toString(), index);
        }

        try {
          first[index] = stf.newXMLFilter(trans);
          second[index] = stf.newXMLFilter(trans);
         } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem converting an input template (corresponding to: " + url.toString() + ") into an XMLFilter", tce, url.toString(), index);
        }
     }

    /**
     * Sets input filters on both the input files from an array of File objects -- see
     * description of URL input filters above for more information.
     * @see #setInputFilters(URL[])
     * @throws FilterConfigurationException if an error occurs constructing the input filters from supplied code.
     * @throws IllegalArgumentException if the parameter is null.
     */ 
    public void setInputFilters(File[] filterfile) throws FilterConfigurationException, IllegalArgumentException {

       if (filterfile == null) {
         throw new IllegalArgumentException("setInputFilters(File[]) method parameter should not be null");
       }

        s1filters = new XMLFilter[filterfile.length];
        s2filters = new XMLFilter[filterfile.length];

        for (int i=0; i < filterfile.length; i++) {
          fileToXMLFilters(filterfile[i], i, s1filters, s2filters);
        }
    }


     private void fileToXMLFilters(File file, int index, XMLFilter[] first, XMLFilter[] second) throws FilterConfigurationException {
       Templates trans = null;

        try {
          trans = stf.newTemplates(new StreamSource(file));
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem constructing input filter template from file: " + file.getAbsolutePath(), tce, file.getAbsolutePath(), index);
        }

        try {
          first[index] = stf.newXMLFilter(trans);
          second[index] = stf.newXMLFilter(trans);
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem converting an input template (corresponding to file: " + file.getAbsolutePath() + ") into an XMLFilter", tce, file.getAbsolutePath(), index);
        }
     }

     /**
      * Sets the output filters for the Pipelined Comparator from JAXP Templates objects.
      * See <code>setInputFilters(Templates[])</code> for further details.
      *
      * @see #setInputFilters(Templates[])
      * @throws FilterConfigurationException should be raised if a filter cannot be created from the supplied JAXP Templates object.
      * @throws IllegalArgumentException if parameter object is null.
      */

    public void setOutputFilters(Templates[] templates) 
      throws FilterConfigurationException {

        if (templates == null) {
          throw new IllegalArgumentException("setOutputFilters(Templates[]) method parameter should not be null");
        }

        // The new array replaces earlier output filters.
        outputFilters = new Object[templates.length];

        for (int i=0; i < templates.length; i++) {
          outputFilters[i] = templateToHandler(templates[i], i);
        }
    }

     private TransformerHandler templateToHandler(Templates template, int index) throws FilterConfigurationException {
       try {
         TransformerHandler handler = stf.newTransformerHandler(template);
         handler.getTransformer().setErrorListener(new RethrowingTransformerErrorHandler());
         return handler;
       } catch (TransformerConfigurationException tce) {
         throw new FilterConfigurationException("Problem converting an output template into a TransformerHandler", tce, template.toString(), index);
       }
    }

    /**
     * <p>Sets output filters based on XML SAX2.0 classes -- currently these
     * must either extend <code>org.xml.sax.helpers.XMLFilterImpl</code> or be an
     * implementation of the <code>com.lorsatia.pipe.XMLPushFilter</code> interface.
     *
     * @param filterclass an array of <code>Class</code> objects.
     * @see #setOutputFilters(Templates[])
     * @throws FilterClassIncompatibilityException if a supplied Class object is of incorrect type as a filter.
     * @throws FilterClassInstantiationException if a filter class cannot be correctly instantiated.
     * @throws IllegalArgumentException if parameter object is null.
     */
    public void setOutputFilters(Class[] filterclass) throws IllegalArgumentException, FilterClassIncompatibilityException, FilterClassInstantiationException {

      if (filterclass == null) {
        throw new IllegalArgumentException("setOutputFilters(Class[]) method parameter should not be null");
      }

      outputFilters  = new Object[filterclass.length];

      for (int i = 0; i < filterclass.length; i++) {
        outputFilters[i] = classToPushFilter(filterclass[i], i);
      }
    }


    private XMLPushFilter classToPushFilter(Class transClass, int index)
            throws FilterClassIncompatibilityException, FilterClassInstantiationException {

        // Subclasses of XMLFilterImpl are wrapped in XMLPushFilterAdapter, so every class-based
        // output filter is stored as an XMLPushFilter. This test comes first, so a class that is
        // both kinds is wrapped.
        if (XMLFilterImpl.class.isAssignableFrom(transClass)) {
          XMLFilterImpl impl = null;

          try {
            impl = (XMLFilterImpl) transClass.newInstance();
          } catch (InstantiationException e) {
            throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be instantiated by setOutputFilters(Class[])", e, transClass, index);
          } catch (IllegalAccessException e) {
            throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be accessed by setOutputFilters(Class[])" , e, transClass, index);
          }
          return new XMLPushFilterAdapter(impl);

        }

      if (XMLPushFilter.class.isAssignableFrom(transClass) ) {
        try {
          return (XMLPushFilter) transClass.newInstance();
        } catch (InstantiationException e) {
          throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be instantiated by setOutputFilters(Class[])" , e, transClass, index);
        } catch (IllegalAccessException e) {
          throw new FilterClassInstantiationException("The class: " + transClass.getName() + " cannot be accessed by setOutputFilters(Class[])", e, transClass, index);
        }
      } else {
          // The exception lists XMLFilter and XMLPushFilter as the accepted types.
          throw new FilterClassIncompatibilityException("The class: " + transClass.getName() + " is not a suitable argument for setOutputFilters(Class[])", transClass, new Class[] { XMLFilter.class, XMLPushFilter.class }, index);
        }
  }

    
       /**
       * Sets one or more output filters from a <code>List</code> of objects -- the objects must either be <code>Templates</code> (JAXP templates),
       * <code>File</code> (XSLT stylesheet), <code>URL</code> (an XSLT Stylesheet), <code>Class</code> (a SAX2 filter class)
       * or <code>ParameterizedFilter</code>.
       * @param outputfilters the list of output filters.
        * @see #setOutputFilters(Class[])
        * @see #setOutputFilters(Templates[])
        * @see #setOutputFilters(URL[])
        * @see #setOutputFilters(File[])
       */       
       public void setOutputFilters(List outputfilters) 
                 throws FilterClassIncompatibilityException, FilterClassInstantiationException,
                        UnsupportedFilterListMemberException, FilterConfigurationException,
                        IllegalArgumentException, FilterParameterizationException   {

         if (outputfilters == null) {
           throw new IllegalArgumentException("setOutputFilters(List) method parameter should not be null");
         }

        // Each member becomes a TransformerHandler or an XMLPushFilter, the two kinds compare
        // accepts when wiring the output chain.
        outputFilters = new Object[outputfilters.size()];

        for (int i=0; i < outputfilters.size(); i++) {
          Object possiblefilter = outputfilters.get(i);

          if (possiblefilter instanceof Templates) {
            outputFilters[i] = templateToHandler((Templates) possiblefilter, i);
          } else if (possiblefilter instanceof Class) {
            outputFilters[i] = classToPushFilter((Class) possiblefilter, i);
          } else if (possiblefilter instanceof File) {
            outputFilters[i] = fileToHandler((File) possiblefilter, i);
          } else if (possiblefilter instanceof URL) {
            outputFilters[i] = urlToHandler((URL) possiblefilter, i);
          } else if (possiblefilter instanceof ParameterizedFilter) {
            outputFilters[i] = pfToObject((ParameterizedFilter) possiblefilter, i);
          } else {
            throw new UnsupportedFilterListMemberException("Unrecognized filter with setOutputFilters(List[" + i + "])", possiblefilter.getClass(), i);
          }

       }

     }

      /**
       * Sets output filters based on supplied array of <code>URL</code>
       * objects.
       *
       * @param outputfilterfile an array of URL objects corresponding to the filters
       * to be applied to the output filter.
       * @see #setOutputFilters(Class[])
       * @see #setOutputFilters(Templates[])
       * @see #setOutputFilters(File[])
       * @see #setInputFilters(URL[])
      */
    public void setOutputFilters(URL[] outputfilterfile) throws FilterConfigurationException  {
      if (outputfilterfile == null) {
        throw new IllegalArgumentException("setOutputFilters(URL[]) method parameter should not be null");
      }

      outputFilters = new Object[outputfilterfile.length];

      for (int i=0; i < outputfilterfile.length; i++) {
        outputFilters[i] = urlToHandler(outputfilterfile[i], i);
      }
    }

      private Object pfToObject(ParameterizedFilter pf, int index)
          throws FilterConfigurationException, FilterClassIncompatibilityException,
                 FilterParameterizationException, FilterClassInstantiationException
      {
        Object filter;

        // An unknown type is treated as an internal Error, not a checked exception.
        if (pf.getType() == ParameterType.URL) {
          filter = urlToHandler(pf.getURL(), index);
        } else if (pf.getType() == ParameterType.FILE) {
          filter = fileToHandler(pf.getFile(), index);
        } else if (pf.getType() == ParameterType.CLASS) {
          filter = classToPushFilter(pf.getClassParam(), index);
        } else if (pf.getType() == ParameterType.TEMPLATES) {
          filter = templateToHandler(pf.getTemplate(), index);
        } else {
          throw new PipelinedComparatorError("Internal Error: unexpected ParameterizedFilter type");
        }

        Iterator it = pf.getStringParametersIterator();
        while (it.hasNext()) {
          Map.Entry me = (Map.Entry) it.next();
          String key = (String) me.getKey();
          String value = (String) me.getValue();

          if (pf.getType() == ParameterType.CLASS) {
            try {
              Method m = null;
              // A class filter that extends XMLFilterImpl is stored wrapped in an adapter, so its
              // setter is sought on the wrapped filter rather than on the adapter.
              if (filter instanceof XMLPushFilterAdapter) {
                XMLPushFilterAdapter adapter = (XMLPushFilterAdapter) filter;
                XMLFilterImpl undFilter = adapter.getUnderlyingFilter();
                Class undClass = undFilter.getClass();
                m = undClass.getDeclaredMethod("set" + key, String.class);

                m.invoke(undFilter, value);
             } else {

                Class nw = filter.getClass();
                m = nw.getDeclaredMethod("set"+key, String.class);
                m.invoke(filter, value);
              }
            } catch (NoSuchMethodException nsme) {
              throw new FilterParameterizationException("cannot find parameter setting method: set" + key, nsme, key);
            } catch (SecurityException se) {
              throw new FilterParameterizationException("Security issue with setting filter parameter", se, key);
            } catch (IllegalAccessException iae) {
              throw new FilterParameterizationException("Cannot invoke parameter setting method", iae, key);
            } catch (InvocationTargetException ite) {
              throw new FilterParameterizationException("Cannot invoke parameter setting method", ite, key);
            }
          } else {
            // Filters that are not class based are always TransformerHandlers here, so the
            // parameter goes straight to their Transformer.
            TransformerHandler nw = (TransformerHandler) filter;
            nw.getTransformer().setParameter(key, value);
          }
        }
        return filter;
      }


      private TransformerHandler urlToHandler(URL url, int index) throws FilterConfigurationException {
        Templates trans = null;

        try {
          // The URL's string form is the stylesheet's system id, so relative references inside the
          // stylesheet resolve against that URL.
          trans = stf.newTemplates(new StreamSource(url.toString()));
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem constructing output filter template from URL: " + url.toString(), tce, url.toString(), index);
        }

        try {
          TransformerHandler result = stf.newTransformerHandler(trans);
          result.getTransformer().setErrorListener(new RethrowingTransformerErrorHandler());
          return result;
         } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem converting input template (corresponding to: " + url.toString() + ") to a TransformerHandler", tce, url.toString(), index);
        }
     }


   /**
       * Sets one or more output filters from an array of <code>File</code> objects -- see
       * description of URL based filters above.
       *
       * @see #setOutputFilters(URL[])
       */
      public void setOutputFilters(File[] outputfilterfile) throws FilterConfigurationException, IllegalArgumentException {

        if (outputfilterfile == null) {
          throw new IllegalArgumentException("setOutputFilters(File[]) method parameter should not be null");
        }

        outputFilters = new Object[outputfilterfile.length];

        for (int i=0; i < outputfilterfile.length; i++) {
          outputFilters[i] = fileToHandler(outputfilterfile[i], i);
        }
    }

     private TransformerHandler fileToHandler(File file, int index) throws FilterConfigurationException {
       Templates trans = null;

        try {
          trans = stf.newTemplates(new StreamSource(file));
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem constructing output filter template from File: " + file.getAbsolutePath(), tce, file.getAbsolutePath(), index);
        }

        try {
          TransformerHandler result = stf.newTransformerHandler(trans);
          result.getTransformer().setErrorListener(new RethrowingTransformerErrorHandler());
          return result;
        } catch (TransformerConfigurationException tce) {
          throw new FilterConfigurationException("Problem converting output filter template (corresponding to File: " + file.getAbsolutePath() + ") into a TransformerHandler", tce, file.getAbsolutePath(), index);
        }
     }

    
    // -------- compare() methods using JAXP Sources/Results  -------- 

    /**
     *
     * Invokes the pipelined Comparator using JAXP Source and Result objects.
     *
     * @see #compare(URL, URL, URL)
     * @see #compare(File, File, File)
     * @throws PipelineProcessingException if a fatal error occurs in filters or embedded comparator.
     * @throws IdentityTransformerSetupException if identity transformers cannot be constructed.
     * @throws ComparatorInstantiationException if PipelineComparator's embedded comparator cannot be constructed.
     * @throws ParserInstantiationException if an underlying XML parser cannot be constructed.
     * @throws UnsupportedSourceException if a Source object is supplied but the comparator does not know how to parse the underlying object.
     */

    public void compare(Source first, Source second, Result result) 
      throws PipelineProcessingException,
      IdentityTransformerSetupException,
      ComparatorInstantiationException,
      ParserInstantiationException,
      UnsupportedSourceException {

      // A new comparator is created for each call; the only setting carried over from this object
      // is the full-delta feature.
      XMLComparator lorsatiaComparator = null;

      try {
        XMLComparatorFactory tf = XMLComparatorFactory.newInstance();
        lorsatiaComparator = tf.newXMLComparator();
        // The rethrowing error listener is installed only when the factory returns exactly this
        // implementation class.
        if (lorsatiaComparator.getClass().getName().equals("com.lorsatia.api.ComparatorImpl")) {
          lorsatiaComparator.setErrorListener(new RethrowingComparatorErrorHandler());
        }
        lorsatiaComparator.setFeature(COMPARATOR_FULL_FEATURE,
                                      isFullDeltaFeature);
      } catch (XMLComparatorFactoryConfigurationError xfce) {
        throw new ComparatorInstantiationException("Cannot instantiate LorsaTia Comparator", xfce);
      } catch (XMLComparatorConfigurationException xce) {
        throw new ComparatorInstantiationException("Cannot configure LorsaTia Comparator", xce);
      }

      XMLReader s1reader = getReaderFromSource(first);
      XMLReader s2reader = getReaderFromSource(second);

      XMLReader s1reader2;
      // Each filter's parent is the one before it, and the first reads from the parser. The last
      // filter becomes the reader the comparator pulls from, so for filters A, B events flow
      // parser → A → B → comparator. An empty array leaves the bare parser in place.
      if ( s1filters != null && s1filters.length > 0) {
        for (int i=0; i < s1filters.length; i++) {
          s1filters[i].setParent( (i == 0 ? s1reader : s1filters[i-1]));
        }
        s1reader2 = s1filters[s1filters.length-1];
      } else {
        s1reader2 = s1reader;
      }

      XMLReader s2reader2;
      // The second input is chained the same way from its own filter instances. Sharing an
      // instance with the first chain would overwrite that instance's parent.
      if ( s2filters != null && s2filters.length > 0 ) {
        for (int i=0; i < s2filters.length; i++) {
          s2filters[i].setParent( (i == 0 ? s2reader : s2filters[i-1]));
        }
        s2reader2 = s2filters[s2filters.length-1];
      } else {
        s2reader2 = s2reader;
      }

      Result lastFilterResult = null;

      // There should be at least one output filter (either user defined or an identity transformer
      // for the inner ContentHandler, note xslt transformerhandlers should be acceptable as content
      // handlers and filters should be, well, filters.

      // Add identity transformer if there are no filters or the last filter is a ContentHandlerFilter
      // add one to the end of the filters, but also where there are none!
      // It is added to a copy of the array, so each compare makes a new one from the current
      // output properties.
      Object[] outputFilters = this.outputFilters;
      if (outputFilters == null ||
          outputFilters.length == 0 ||
          (outputFilters != null && outputFilters.length > 0 && outputFilters[outputFilters.length-1] instanceof XMLFilterImpl) ) {
        // The appended identity handler applies the output properties and writes to the caller's
        // Result. It is added only when there are no output filters or the last one is an
        // XMLFilterImpl. When the last entry is a TransformerHandler or XMLPushFilter, that filter
        // writes to the Result itself and the output properties are not applied.
        Object[] tmp = outputFilters;
        outputFilters = new Object[tmp.length + 1];
        System.arraycopy(tmp, 0, outputFilters, 0, tmp.length);

        try {
          // newTransformerHandler() without Templates gives an identity transform that passes
          // events to its result unchanged.
          TransformerHandler inner = stf.newTransformerHandler();
          // apply the output properties to the identity transformer
          inner.getTransformer().setOutputProperty("indent", indent);

          if (doctypePublic != null) {
            inner.getTransformer().setOutputProperty("doctype-public", doctypePublic);
          }
          if (doctypeSystem != null) {
            inner.getTransformer().setOutputProperty("doctype-system", doctypeSystem);
          }
          if (encoding != null) {
            inner.getTransformer().setOutputProperty("encoding", encoding);
          }
          // indent, standalone and omit-xml-declaration always have a value ("no" by default) and
          // are always set. The doctype and encoding properties are set only when given.
          inner.getTransformer().setOutputProperty("standalone", standalone);
          inner.getTransformer().setOutputProperty("omit-xml-declaration", omitXmlDeclaration);

          inner.getTransformer().setErrorListener(new RethrowingTransformerErrorHandler());
          outputFilters[outputFilters.length-1] = inner;
        } catch (TransformerConfigurationException tce) {
          throw new IdentityTransformerSetupException("cannot create identity transformer", tce);
        }
      }

      // Now pipeline can be assumed to be in a valid state - ie if outputFilters initially
      // were of length zero then a transformer of length 1 would have been added.

      if (outputFilters == null || outputFilters.length <= 0) {
        lastFilterResult = result;
      } else {
        // Each stage's result is a SAXResult wrapping the next stage, and the last stage writes to
        // the caller's result. For [A, B, identity] the comparator feeds A, A feeds B, B feeds
        // identity, and identity writes to result. The cast needs every entry to be usable as a
        // ContentHandler.
        SAXResult[] output = new SAXResult[outputFilters.length];
        for (int i=0; i < outputFilters.length; i++) {
          output[i] = new SAXResult((ContentHandler) outputFilters[i]);
        }

        for (int i = 0; i < outputFilters.length; i++) {

          if (outputFilters[i] instanceof XMLPushFilter) {
            ((XMLPushFilter) outputFilters[i]).setResult( i == (outputFilters.length-1) ? result : output[i+1]);
          } else if (outputFilters[i] instanceof TransformerHandler) {
            ((TransformerHandler) outputFilters[i]).setResult(i == (outputFilters.length-1) ? result : output[i+1]);
          } else {
            throw new Error("Internal error - setOutputFilter postconditon violation");
          }
        }
        lastFilterResult = output[0];
      }

      // Only the InputSource of each Source is kept, so the last filter of each chain, not a
      // parser held in the Source, reads the document.
      InputSource s1source = SAXSource.sourceToInputSource(first);
      InputSource s2source = SAXSource.sourceToInputSource(second);

      // Parsing, input filtering, comparison and output filtering all run inside this one call.
      try {
        lorsatiaComparator.compare(new SAXSource(s1reader2, s1source),
                                   new SAXSource(s2reader2, s2source),
                                   lastFilterResult
                                   );
      } catch (LorsaTiaProcessingException dpe) {
        throw new PipelineProcessingException("Exception detected during pipeline processing", dpe);
      }
  }

    
      private XMLReader getReaderFromSource (Source src) throws ParserInstantiationException, UnsupportedSourceException {

        XMLReader reader = null;

        // We use JAXP to construct XMLReaders, but first check if
        // SAXSource with XMLReader, then just get reader and carry on
        SAXParserFactory saxPF = SAXParserFactory.newInstance();

        // Namespace aware is baked in via configuration (for now)
        saxPF.setNamespaceAware(true);

        try {
          // A caller-supplied reader in a SAXSource is used as it is, so external entity and DTD
          // loading are switched off only for readers created here. configureReader and the error
          // handler below still change the caller's reader.
          if (src instanceof SAXSource) {
            reader = ((SAXSource) src).getXMLReader();
            if (reader == null) {
              reader = saxPF.newSAXParser().getXMLReader();
              disableExternalResolution(reader);
            }
          } else if (src instanceof StreamSource) {
              reader = saxPF.newSAXParser().getXMLReader();
              disableExternalResolution(reader);
          } else {
            throw new UnsupportedSourceException("Input Sources of class: " + src.getClass().getName() + " are not supported", src.getClass());
          }
        } catch (ParserConfigurationException e) {
          throw new ParserInstantiationException("Cannot instantiate an XML parser", e);
        } catch (SAXException e) {
          throw new ParserInstantiationException("Unexpected exception when instantiating SAX Parser", e);
        }

        // Stored features and properties are applied to every reader after it is created, so each
        // compare gets the same parser configuration.
        configureReader(reader);
        reader.setErrorHandler(new RethrowingParserErrorHandler());

        return reader;
      }

      private void disableExternalResolution(XMLReader reader) {
        String[] features = {
          "http://xml.org/sax/features/external-general-entities",
          "http://xml.org/sax/features/external-parameter-entities",
          "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own, and an unknown or unsupported one is skipped. Parsers
        // lacking, for example, the load-external-dtd feature still work.
        for (int i = 0; i < features.length; i++) {
          try {
            reader.setFeature(features[i], false);
          } catch (SAXNotRecognizedException e) {
            // feature not available in this parser
          } catch (SAXNotSupportedException e) {
            // feature not available in this parser
          }
        }
      }


      /**
       * Configures an underlying XML parser with the feature corresponding to the
       * PipelinedComparator object's feature setting.
       *
       * @param reader XMLReader
       * @throws PipelinedComparatorError
       */
      private void configureReader(XMLReader reader) throws PipelinedComparatorError {
        // The namespace features are always forced to true and false. storedParserFeatures never
        // holds those two names because setParserFeature returns before storing them, so the loop
        // cannot override them. Every stored setting was first accepted by dummyXMLReader, so a
        // failure here means the reader made for compare differs from it; this is reported as an
        // Error, not a checked exception. HashMap iteration means settings are replayed in no
        // fixed order.
        try {
          // Namespace processing *must* be on throughout the pipeline
          reader.setFeature(SAX_NAMESPACES_FEATURE, namespacesFeature);
          reader.setFeature(SAX_NAMESPACE_PREFIXES_FEATURE, namespacePrefixesFeature);

          Iterator it = storedParserFeatures.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String key = (String) me.getKey();
            boolean value = ((Boolean) me.getValue()).booleanValue();
            reader.setFeature(key, value);
          }
        } catch (SAXNotRecognizedException e) {
          throw new PipelinedComparatorError("Change in parser feature support between PipelinedComparator construction and use of .compare() method");
        } catch (SAXNotSupportedException e) {
          throw new PipelinedComparatorError("Change in parser feature support between PipelinedComparator construction and use of .compare() method");
        }

        try {
          Iterator it = storedParserProperties.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String key = (String) me.getKey();
            Object value = me.getValue();
            reader.setProperty(key, value);
          }
        } catch (SAXNotRecognizedException e) {
          throw new PipelinedComparatorError("Change in parser property support between PipelinedComparator construction and use of .compare() method");
        } catch (SAXNotSupportedException e) {
          throw new PipelinedComparatorError("Change in parser property support between PipelinedComparator construction and use of .compare() method");
        }
      }     

      public void compare (File file1, File file2, File result) 
        throws PipelineProcessingException, IdentityTransformerSetupException,
               ComparatorInstantiationException, ParserInstantiationException
      {
        // StreamSource is always accepted by getReaderFromSource, so UnsupportedSourceException
        // cannot occur here and is turned into an Error.
        StreamSource src1 = new StreamSource(file1);
        StreamSource src2 = new StreamSource(file2);
        StreamResult res = new StreamResult(result);
        try {
          compare(src1, src2, res);
        } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
        }
      }
   
      public void compare (Reader reader1, Reader reader2, Writer writer) 
      throws PipelineProcessingException, IdentityTransformerSetupException, ComparatorInstantiationException, ParserInstantiationException {
          StreamSource src1 = new StreamSource(reader1);
        StreamSource src2 = new StreamSource(reader2);
        StreamResult res = new StreamResult(writer);
        
        try {
          compare(src1, src2, res);
        } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
        }
      }

      public void compare (InputStream stream1, InputStream stream2, OutputStream ostream) 
      throws PipelineProcessingException, IdentityTransformerSetupException, ComparatorInstantiationException, ParserInstantiationException {
        StreamSource src1 = new StreamSource(stream1);
        StreamSource src2 = new StreamSource(stream2);
        StreamResult res = new StreamResult(ostream);
        
        try {
          compare(src1, src2, res);
        } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
        }
      }
              
    public void compare (String content1, String content2, StringBuffer result) 
    throws PipelineProcessingException, IdentityTransformerSetupException, ComparatorInstantiationException, ParserInstantiationException {
      // Output is collected in a separate writer and appended to result only after a successful
      // comparison. Existing content of result is kept.
      StringWriter sw = new StringWriter();
      try {
            compare(new StreamSource(new StringReader(content1)), new StreamSource(new StringReader(content2)), new StreamResult(sw));
      } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
      }
      result.append(sw.toString());

    }
      

      public void compare (URL url1, URL url2, URL result) 
      throws PipelineProcessingException, IdentityTransformerSetupException, ComparatorInstantiationException, ParserInstantiationException {
        // The URLs are passed as system-id strings; the result URL is handed to the transformer as
        // the system id to write to.
        StreamSource src1 = new StreamSource(url1.toString());
        StreamSource src2 = new StreamSource(url2.toString());
        StreamResult res = new StreamResult(result.toString());
        
        try {
          compare(src1, src2, res);
        } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
        }
      
    }
              
      public void compare (URL url1, URL url2, File result) 
      throws PipelineProcessingException, IdentityTransformerSetupException, ComparatorInstantiationException, ParserInstantiationException {
      StreamSource src1 = new StreamSource(url1.toString());
      StreamSource src2 = new StreamSource(url2.toString());
      StreamResult res = new StreamResult(result);
        
      try {
          compare(src1, src2, res);
        } catch (UnsupportedSourceException e) {
          throw new PipelinedComparatorError("Internal Erorr - Source mapping", e);
        }
      
    }

}
