/*
 * Exercises PipelinedComparator's configuration: construction under two XSLT factories, parser and
 * comparator features and properties, output properties, and the forms accepted for input and
 * output filter chains. Each test builds a fresh comparator, sets values and reads them back. It
 * then checks that unrecognised names, forbidden settings and bad filter members raise specific
 * exception types. One test sets the transformer factory system property, and it is cleared after
 * every test. Stylesheets are written to temporary files so the same identity transform can be
 * passed as a File, a URL or compiled Templates.
 */
package com.lorsatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorsatia.pipe.XMLPushFilter;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import org.junit.After;
import org.junit.Test;
import org.xml.sax.helpers.XMLFilterImpl;

public class PipelinedComparatorTest {

  /**
   * System property that JAXP's TransformerFactory.newInstance consults to choose an
   * implementation class.
   */
  private static final String TF = "javax.xml.transform.TransformerFactory";
  private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
  private static final String PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
  private static final String FULL_DELTA = "http://lorsatia.com/api/feature/isFullDelta";
  /**
   * Identity transform that copies every node and attribute; it declares a parameter p so the
   * ParameterizedFilter cases have a stylesheet parameter to set.
   */
  private static final String IDENTITY_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:param name='p'/><xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template></xsl:stylesheet>";

  /**
   * Filter with a public setMode(String); the tests expect a string parameter named Mode to reach
   * it, while a parameter with no matching setter fails.
   */
  public static class ModeFilter extends XMLFilterImpl {
    public void setMode(String mode) {
    }
  }

  /**
   * Abstract, so it cannot be instantiated; used to provoke FilterClassInstantiationException.
   */
  public abstract static class AbstractFilter extends XMLFilterImpl {
  }

  /**
   * Implements XMLPushFilter with a stub setResult; accepted as an output filter class.
   */
  public static class PushFilter extends XMLFilterImpl implements XMLPushFilter {
    public void setResult(Result result) {
    }
  }

  /**
   * Runs after each test so a factory class chosen by one test does not leak into the next;
   * afterwards the default factory lookup applies.
   */
  @After
  public void restoreFactory() {
    System.clearProperty(TF);
  }

  private static File stylesheet(String text) throws Exception {
    File f = File.createTempFile("filter", ".xsl");
    // Removed when the JVM exits, so repeated calls leave no files behind after the run.
    f.deleteOnExit();
    // Written as UTF-8, which an XML parser assumes when, as here, there is no XML declaration.
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void constructsWithTheJdkAndWithSaxon() throws Exception {
    // Each constructor call runs with a different factory class in the property; the test passes
    // only if neither call throws.
    System.setProperty(TF, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    new PipelinedComparator();
    System.setProperty(TF, "net.sf.saxon.TransformerFactoryImpl");
    new PipelinedComparator();
  }

  @Test
  public void parserFeaturesAndProperties() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    String validation = "http://xml.org/sax/features/validation";
    // The test expects validation to be off by default and settable.
    assertFalse(pc.getParserFeature(validation));
    pc.setParserFeature(validation, true);
    assertTrue(pc.getParserFeature(validation));

    pc.setParserFeature(NAMESPACES, true);
    pc.setParserFeature(PREFIXES, false);
    assertTrue(pc.getParserFeature(NAMESPACES));
    assertFalse(pc.getParserFeature(PREFIXES));
    // The comparator accepts only namespaces on and prefixes off; the opposite setting throws
    // instead of being ignored.
    assertThrows(FeatureSettingNotSupportedException.class, () -> pc.setParserFeature(NAMESPACES, false));
    assertThrows(FeatureSettingNotSupportedException.class, () -> pc.setParserFeature(PREFIXES, true));

    String lexical = "http://xml.org/sax/properties/lexical-handler";
    Object handler = new org.xml.sax.ext.DefaultHandler2();
    pc.setParserProperty(lexical, handler);
    assertEquals(handler, pc.getParserProperty(lexical));

    // The exception carries the unrecognised name; this is checked for both features and
    // properties.
    assertEquals("urn:none", assertThrows(FeatureNotRecognizedException.class,
        () -> pc.setParserFeature("urn:none", true)).getFeatureName());
    assertThrows(FeatureNotRecognizedException.class, () -> pc.getParserFeature("urn:none"));
    assertEquals("urn:none", assertThrows(PropertyNotRecognizedException.class,
        () -> pc.setParserProperty("urn:none", "x")).getPropertyName());
    assertThrows(PropertyNotRecognizedException.class, () -> pc.getParserProperty("urn:none"));
    // A null name is rejected with IllegalArgumentException, not with a not-recognised exception.
    assertThrows(IllegalArgumentException.class, () -> pc.setParserFeature(null, true));
    assertThrows(IllegalArgumentException.class, () -> pc.getParserProperty(null));
  }

  @Test
  public void comparatorFeaturesAndProperties() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    // The full-delta feature starts false; unknown comparator features and properties are rejected
    // as parser ones are.
    assertFalse(pc.getComparatorFeature(FULL_DELTA));
    pc.setComparatorFeature(FULL_DELTA, true);
    assertTrue(pc.getComparatorFeature(FULL_DELTA));
    assertThrows(FeatureNotRecognizedException.class, () -> pc.setComparatorFeature("urn:none", true));
    assertThrows(PropertyNotRecognizedException.class, () -> pc.setComparatorProperty("urn:none", "x"));
    assertThrows(PropertyNotRecognizedException.class, () -> pc.getComparatorProperty("urn:none"));
  }

  @Test
  public void outputProperties() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    // indent defaults to no and encoding to null; method is not a settable output property, so
    // both set and get throw.
    assertEquals("no", pc.getOutputProperty("indent"));
    assertEquals(null, pc.getOutputProperty("encoding"));
    pc.setOutputProperty("indent", "yes");
    pc.setOutputProperty("doctype-system", "a.dtd");
    assertEquals("yes", pc.getOutputProperty("indent"));
    assertEquals("a.dtd", pc.getOutputProperty("doctype-system"));
    assertThrows(PropertyNotRecognizedException.class, () -> pc.setOutputProperty("method", "html"));
    assertThrows(PropertyNotRecognizedException.class, () -> pc.getOutputProperty("method"));
  }

  @Test
  public void inputFilters() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    File xsl = stylesheet(IDENTITY_XSL);
    Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(xsl));
    // Each call replaces the filter list; arrays of Templates, filter classes, URLs and Files are
    // all accepted, as is a mixed List.
    pc.setInputFilters(new Templates[] {templates});
    pc.setInputFilters(new Class[] {ModeFilter.class});
    pc.setInputFilters(new URL[] {xsl.toURI().toURL()});
    pc.setInputFilters(new File[] {xsl});
    // Parameters bind by name: Mode goes to the class's setMode setter, and p goes to the
    // stylesheet parameter p.
    ParameterizedFilter byClass = new ParameterizedFilter(ModeFilter.class);
    byClass.setStringParameter("Mode", "words");
    ParameterizedFilter byFile = new ParameterizedFilter(xsl);
    byFile.setStringParameter("p", "v");
    pc.setInputFilters(Arrays.asList(templates, ModeFilter.class, byClass, byFile));

    FilterClassIncompatibilityException notAFilter = assertThrows(FilterClassIncompatibilityException.class,
        () -> pc.setInputFilters(new Class[] {ModeFilter.class, String.class}));
    // The position is zero-based: String.class sits at index 1, after ModeFilter.class.
    assertEquals(1, notAFilter.getAggregatePosition());
    assertThrows(FilterClassInstantiationException.class, () -> pc.setInputFilters(new Class[] {AbstractFilter.class}));
    UnsupportedFilterListMemberException member = assertThrows(UnsupportedFilterListMemberException.class,
        () -> pc.setInputFilters((List) Arrays.asList(ModeFilter.class, "text")));
    // A list entry of no supported kind reports its class, here String for the text entry.
    assertEquals(String.class, member.getMemberClass());
    ParameterizedFilter noSetter = new ParameterizedFilter(ModeFilter.class);
    noSetter.setStringParameter("Other", "x");
    assertThrows(FilterParameterizationException.class, () -> pc.setInputFilters(Arrays.asList(noSetter)));
    // A file that is well-formed XML but not a stylesheet fails with FilterConfigurationException.
    assertThrows(FilterConfigurationException.class, () -> pc.setInputFilters(new File[] {stylesheet("<not-xsl/>")}));
  }

  @Test
  public void outputFilters() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    File xsl = stylesheet(IDENTITY_XSL);
    // Compiled from the string rather than the file, so these Templates come from a source with no
    // system id.
    Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(IDENTITY_XSL)));
    pc.setOutputFilters(new Templates[] {templates});
    // Output filters take a plain XMLFilterImpl subclass and an XMLPushFilter implementation side
    // by side.
    pc.setOutputFilters(new Class[] {ModeFilter.class, PushFilter.class});
    pc.setOutputFilters(new URL[] {xsl.toURI().toURL()});
    pc.setOutputFilters(new File[] {xsl});
    ParameterizedFilter byClass = new ParameterizedFilter(ModeFilter.class);
    byClass.setStringParameter("Mode", "words");
    ParameterizedFilter byUrl = new ParameterizedFilter(xsl.toURI().toURL());
    byUrl.setStringParameter("p", "v");
    // A bare File is also a valid list member, not only one wrapped in a ParameterizedFilter.
    pc.setOutputFilters(Arrays.asList(templates, PushFilter.class, byClass, byUrl, xsl));

    assertThrows(FilterClassIncompatibilityException.class, () -> pc.setOutputFilters(new Class[] {String.class}));
    assertThrows(FilterClassInstantiationException.class, () -> pc.setOutputFilters(new Class[] {AbstractFilter.class}));
    // An Integer entry is rejected, so list members are checked by type.
    assertThrows(UnsupportedFilterListMemberException.class, () -> pc.setOutputFilters((List) Arrays.asList(1)));
  }
}
