package com.lorsatia.core;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Templates;

/**
 * A filter definition (an XSLT stylesheet's URL or File, a filter Class, or JAXP Templates) with
 * the string parameters that {@link PipelinedComparator} sets on each filter made from it: on an
 * XSLT filter's Transformer, or through a filter class's {@code set<Name>(String)} method.
 */
public class ParameterizedFilter {

  private final ParameterType type;
  private final Object filter;
  private final Map<String, String> stringParameters = new LinkedHashMap<String, String>();

  private ParameterizedFilter(ParameterType type, Object filter) {
    this.type = type;
    this.filter = filter;
  }

  public ParameterizedFilter(URL url) {
    this(ParameterType.URL, url);
  }

  public ParameterizedFilter(File file) {
    this(ParameterType.FILE, file);
  }

  public ParameterizedFilter(Class<?> filterClass) {
    this(ParameterType.CLASS, filterClass);
  }

  public ParameterizedFilter(Templates templates) {
    this(ParameterType.TEMPLATES, templates);
  }

  /**
   * Adds a string parameter that is set on the filter.
   *
   * @param name the parameter's name
   * @param value the parameter's value
   */
  public void setStringParameter(String name, String value) {
    stringParameters.put(name, value);
  }

  public ParameterType getType() {
    return type;
  }

  public URL getURL() {
    return (URL) filter;
  }

  public File getFile() {
    return (File) filter;
  }

  public Class<?> getClassParam() {
    return (Class<?>) filter;
  }

  public Templates getTemplate() {
    return (Templates) filter;
  }

  /**
   * @return an iterator over the string parameters, as {@code Map.Entry<String, String>}
   */
  public Iterator<Map.Entry<String, String>> getStringParametersIterator() {
    return stringParameters.entrySet().iterator();
  }
}
