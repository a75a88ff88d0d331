package com.lorsatia.cores9api;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.core.FilterParameterizationException;
import com.lorsatia.cores9api.license.ErrorCollector;
import com.lorsatia.cores9api.license.DocumentNodes;
import com.lorsatia.cores9api.saxons.MsvVersions;
import com.lorsatia.cores9api.saxons.MultipleSaxonVersionAPI;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public abstract class XsltStep extends FilterStep {
  private static final String[] strings;
  protected XsltExecutable executable;
  protected XsltTransformer transformer;
  
  protected void registerGlobalParameters() {

    Map<net.sf.saxon.s9api.QName, XsltExecutable.ParameterDetails> params = null;
    try {
      params = executable.getGlobalParameters();
    } catch (NullPointerException npe) {
      // ignore - no parameters are registered
    }
    if (null != params) { 
      Set<QName> paramNames = params.keySet();
      for (Iterator<QName> it = paramNames.iterator();
           it.hasNext();) {
        final QName param = it.next();
        final XsltExecutable.ParameterDetails details = params.get(param);
        ItemType paramType = details.getDeclaredItemType();
        super.parameters.put(param.getClarkName(), new FilterStep.FilterParameter(paramType, details.getDeclaredCardinality()));
      }
    }
  }
  
  protected void applyDefaultParameters() {
    MultipleSaxonVersionAPI sa = MsvVersions.getSaxonVersion();
     // obtain the controller
    final Controller c =  sa.getControllerFromXsltTransform(transformer);
    // force initialization of default values for parameters
    try {
      c.initializeController(new GlobalParameterSet());
    } catch (XPathException e) {
      // ignore
    }
    Iterator<GlobalParam> dParams;
    try {
      c.preEvaluateGlobals(c.newXPathContext());
      dParams = sa.getGlobalParamDefaultValues(c);
    } catch (XPathException e1) {
      // ignore - cannot really recover
      return;
    }
    while (dParams.hasNext()) {
      final GlobalParam nxt = (GlobalParam)dParams.next();
      // map parameter name to parameter object
      QName name = nxt.getVariableQName();
      FilterStep.FilterParameter fp = super.parameters.get(name.getClarkName());
      try {
        if (null != fp) {
          fp.setDefaultValue(nxt.evaluateVariable(c.newXPathContext()));
        }
      } catch (XPathException e) {
        // ignore - possible unrecoverable default parameter
      }  
    }
  }
  
  @Override
  public void setParameterValue(String name, Object value) throws IllegalArgumentException, FilterParameterizationException {
    // special parameter that sets the version field directly
    if (strings[2].equals(name)) {
      super.version = value.toString();
      return;
    }
    super.checkParameter(name, false);
    try {
      QName clarkName = QName.fromClarkName(name);
      FilterStep.FilterParameter param = super.parameters.get(name);
      ItemType pType = param.getType();
      if (value instanceof ObjectValue) {
    	ObjectValue ov = (ObjectValue) value;
        MultipleSaxonVersionAPI sa = MsvVersions.getSaxonVersion();
        sa.setJavaObjectParamValue(transformer, clarkName, ov);
      } else {
        XdmValue v = toXdmValue(pType, value);
        transformer.setParameter(clarkName , v);
      }
      param.setValue(value);
    } catch (net.sf.saxon.s9api.SaxonApiException e) {
      throw new FilterParameterizationException(strings[7]+name+strings[3]+filterName+strings[0], e, name);
    } catch (XPathException e) {
      throw new FilterParameterizationException(strings[7]+name+strings[3]+filterName+strings[0], e, name);
    }
  }  
  
  @Override
  XdmNode runTransform(XdmNode node, PipelineLocationEntry pipelineEntry, Iterable<PipelineProgressListener> listeners) throws FilterProcessingSingleException {
    String sSource = strings[10]+pipelineEntry+strings[8]+version+strings[1];

    final XdmDestination xdmDest = new XdmDestination();
    transformer.setDestination(xdmDest);
    transformer.setInitialContextNode(node);
    XsltTransformer wt = transformer;
    // set the URI resolver on both the controller and its configuration
    MultipleSaxonVersionAPI sa = MsvVersions.getSaxonVersion();
    net.sf.saxon.Controller c = sa.getControllerFromXsltTransform(wt);
    c.setURIResolver(super.uriResolver);
    c.getConfiguration().setURIResolver(super.uriResolver);
    // add error listener to collect any error info
    ErrorCollector ecL = new ErrorCollector();
    c.setErrorListener(ecL);
    try {
      try {
        wt.transform(); 
      } catch (SaxonApiException e) {
        // prefer the error collected by the listener, if any
        Exception cause = e;
        if (ecL.getError() != null) {
          cause = ecL.getError();
        }
        throw new FilterProcessingSingleException(sSource, cause, null, -1, version);
      }
    } catch (Throwable e) {
      // load a new transformer and apply the parameters to it
      transformer = null; 
      transformer = executable.load();
      
      for (String p : parameters.keySet()) {
        try {
          FilterStep.FilterParameter param = parameters.get(p); 
          if (param.isSet()) {
            setParameterValue(p, param.getValue());
          }
        } catch (FilterParameterizationException e1) {
          throw new LorsaTiaError(strings[4], e1);
        } catch (IllegalArgumentException e2) {
          throw new LorsaTiaError(strings[9], e2);
        }
      }
      // now throw whichever exception was thrown in the original transformation
      throw e;
    } 
    // load a new transformer and apply the parameters to it
    transformer = null; 
    transformer = executable.load();
    
    for (String p : parameters.keySet()) {
      try {
        FilterStep.FilterParameter param = parameters.get(p); 
        if (param.isSet()) {
          setParameterValue(p, param.getValue());
        }
      } catch (FilterParameterizationException e1) {
        throw new LorsaTiaError(strings[4], e1);
      } catch (IllegalArgumentException e2) {
        throw new LorsaTiaError(strings[9], e2);
      }
    }
    return xdmDest.getXdmNode();
  }

  @Override
  public Object getUnderlyingFilter() {
    return executable;
  }

    
  private XdmValue toXdmValue(ItemType pType, Object v) throws SaxonApiException  {
      if (null == v) {
        return  XdmEmptySequence.getInstance(); 
      }
      if (v instanceof Collection<?>) {
        List<XdmItem> vl = new ArrayList<XdmItem>();
        for (Object cv : ((Collection<?>)v)) {
          if (cv instanceof XdmItem) {
            vl.add((XdmItem) cv);
          } else if (ItemType.ANY_ATOMIC_VALUE.subsumes(pType)) {
            vl.add(new XdmAtomicValue(cv.toString(),pType));
          } else {
            // takes string form - parses as XML
            vl.addAll(parseXmlItems(cv));
          }          
        }
        return new XdmValue(vl);
      }
      if (v instanceof XdmValue) {
        return (XdmValue) v; 
      }
      if (ItemType.ANY_ATOMIC_VALUE.subsumes(pType)) {
        return new XdmAtomicValue(v.toString(), pType);
      }
    // takes string form - parses as XML
    List<XdmItem> vl = parseXmlItems(v);
    return new XdmValue(vl);

  }
  
  private List<XdmItem> parseXmlItems(Object v) throws SaxonApiException {
    String xmlV = strings[6]+v.toString()+strings[5];
    XdmNode xml = processor.newDocumentBuilder().build(new StreamSource(new StringReader(xmlV)));
    xml = DocumentNodes.getDocumentElement(xml);
    XdmSequenceIterator it = xml.axisIterator(Axis.CHILD);
    List<XdmItem> vl = new ArrayList<XdmItem>();
    while (it.hasNext()) {
      vl.add(it.next());
    }
    return vl;
  }

  static {
    String[] values = new String[11];
    int count = 0;
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0006';
    int pos = -1;
    segments: while (true) {
      int key = 163;
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      int segment = -1;
      while (true) {
        String value = decode(key, toChars(chunk));
        switch (segment) {
          case 0:
            values[count++] = value;
            if ((pos += chunkLength) < dataLength) {
              chunkLength = data.charAt(pos);
              break;
            }
            strings = values;
            break segments;
          default:
            values[count++] = value;
            if ((pos += chunkLength) < dataLength) {
              chunkLength = data.charAt(pos);
              continue segments;
            }
            // switch to the second encoded segment
            data = "";
            dataLength = ""
                .length();
            chunkLength = ';';
            pos = -1;
            break;
        }
        key = 25;
        pos++;
        chunk = data.substring(pos, pos + chunkLength);
        segment = 0;
      }
    }
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // single characters carry an extra mask
    if (chars.length < 2) {
      chars[0] ^= 0xbb;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 47;
          break;
        case 1:
          mask = 4;
          break;
        case 2:
          mask = 22;
          break;
        case 3:
          mask = 35;
          break;
        case 4:
          mask = 28;
          break;
        case 5:
          mask = 198;
          break;
        default:
          mask = 187;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
  
}
