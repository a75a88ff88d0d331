/*
 * Declares the Saxon operations whose calls differ between Saxon releases, so the rest of the
 * program works against one set of signatures and never touches release-specific classes directly.
 * MsvVersions picks an implementation by finding the registered version interval that contains the
 * running or requested version, then loads the class named for that interval through reflection
 * and casts it to this interface. An implementation therefore needs a no-argument constructor that
 * reflection can reach, or loading fails with a LorsaTiaError. Several methods take or return
 * Object so that release-specific types stay out of these signatures.
 */
package com.lorsatia.cores9api.saxons;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.ObjectValue;

/**
 * An implementation of this interface should exist for every supported
 * version of Saxon. It provides the version specific methods.
 */
public interface MultipleSaxonVersionAPI {

  /**
   * MsvVersions selects an implementation from its own interval table and does not call this
   * method, so the value returned here should match the interval the class is registered under.
   */
  MsvVersionInterval getSupportedVersionInterval();

  void declareXQueryVariables(StaticQueryContext sqc, Set<String> keySet) throws XPathException;

  void setXQueryVariables(DynamicQueryContext dqc, Map<String, ?> queryParams, Map<String, ?> objectParams);

  String getStylesheetName(XdmValue paramValue) throws XPathException;

  TinyBuilder getTinyTreeBuilder(PipelineConfiguration pipe);

  Object evaluateVariable(GlobalVariable var, XPathContext context) throws XPathException;

  AxisIterator getAxisIterator(NodeInfo nodeInfo);

  /**
   * The result is typed Object, so callers must cast it to the item type that the chosen
   * implementation returns.
   */
  Object getNextAxisIteratorItem(AxisIterator axisIterator);

  /**
   * Returns the value behind an XdmValue as an untyped Object; getStringValue accepts such an
   * Object.
   */
  Object getUnderlyingValue(XdmValue selectedItem);

  String getStringValue(Object sourceItem) throws XPathException;

  void setJavaObjectParamValue(XsltTransformer transformer, QName key, ObjectValue<?> objectValue) throws XPathException;

  void copyNode(NodeInfo actualNode, ContentHandlerProxy contentHandlerProxy) throws XPathException;

  boolean isFunctionAvailable(IntegratedFunctionLibrary ifLibrary,
      StructuredQName userFunctionName);

  /**
   * The second argument is untyped, so each implementation decides which concrete output-property
   * type it accepts.
   */
  List<Serializer.Property> copyOutputProperties(Destination chpd, Object initManipulatedOutputProperties);

  void updateFinalDestinationWithXmlOutputMethod(Destination finalDestination);

  void setReceiverOnContentHandler(ReceivingContentHandler rch, Destination finalDestination, Configuration configuration, XsltExecutable exec)
      throws SaxonApiException;

  Receiver getReceiverFromDestination(Destination finalDestination, Configuration configuration) throws SaxonApiException;

  Controller getControllerFromXsltTransform(XsltTransformer transform);

  Processor getProcessorFromConfiguration(Configuration configuration);

  Iterator<XdmItem> getIteratorFromXPathSelector(XPathSelector select) throws SaxonApiException;

  Controller getControllerFromXsltTransformer(XsltTransformer feedTransformer);

  Iterator<GlobalParam> getGlobalParamDefaultValues(Controller streamControler1);

}
