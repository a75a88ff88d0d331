package com.lorsatia.cores9api;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.core.DXPConfigurationError;
import com.lorsatia.core.FilterClassInstantiationException;
import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.FilterParameterizationException;
import com.lorsatia.core.NonUniqueParameterNameException;
import com.lorsatia.core.ParserInstantiationException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

final class DCPExtensionPoints {

  private static final String[] strings;

  // decodes the string table: the first encoded text with key 64, then the second with key 112
  static {
    String[] tempArray = new String[35];
    int arrayIndex = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '&';
    int value = -1;
    int xorKey = 64;
    boolean secondPart = false;
    while (true) {
      value++;
      String rawString = encoded.substring(value, value + chunkLength);
      String decodedString = decodeString(xorKey, charsOf(rawString));
      tempArray[arrayIndex++] = decodedString;
      if ((value += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(value);
        continue;
      }
      if (secondPart) {
        break;
      }
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0005';
      value = -1;
      xorKey = 112;
      secondPart = true;
    }
    strings = tempArray;
    selectAttributeNameA = new QName(strings[33]);
    qnameB = new QName(strings[10]);
    qnameC = new QName(strings[27]);
    qnameD = new QName(strings[11]);
    qnameE = new QName("", strings[21]);
    qnameF = new QName("", strings[9]);
    qnameG = new QName("", strings[31]);
    stepElementName = new QName("", strings[24]);
    valueAttributeName = new QName("", strings[18]);
    xpathAttributeName = new QName("", strings[28]);
    qnameK = new QName("", strings[14]);
    qnameL = new QName("", strings[16]);
    enabledAttributeName = new QName(strings[26]);
    nameAttributeName = new QName(strings[30]);
    extensionPointAttributeName = new QName("", strings[17]);
  }

protected static final QName selectAttributeNameA;
protected static final QName qnameB;
protected static final QName qnameC;

protected static final QName qnameD;

protected static final QName qnameE;

protected static final QName qnameF;

protected static final QName qnameG;

protected static final QName stepElementName;
protected static final QName valueAttributeName;
protected static final QName xpathAttributeName;
protected static final QName qnameK;
protected static final QName qnameL;
protected static final QName enabledAttributeName;
protected static final QName nameAttributeName;
protected static final QName extensionPointAttributeName;

void addExtensionSteps(DCPConfiguration dcpConfig, DocumentComparator comparator, XdmNode filterConfigFile,
    DCPConfiguration.ParameterSet commonParams, boolean addToFilterChain)
        throws FilterConfigurationException, FilterParameterizationException, NonUniqueParameterNameException {
  Iterator stepIter = DPFileLoader.selectIterator(filterConfigFile, strings[4]);
  Map booleanParameters = commonParams.getBooleanParameters();
  Map booleanOverrides = commonParams.getBooleanOverrides();
  Map stringParameters = commonParams.getStringParameters();
  Map stringOverrides = commonParams.getStringOverrides();

  FilterStepHelper stepHelper;
  try {
    stepHelper = comparator.getFilterStepHelper();
  } catch (ParserInstantiationException e) {
    throw new LorsaTiaError(strings[0] + e.getMessage());
  }
  
  while (stepIter.hasNext()) {
    XdmNode filterStepElem = (XdmNode) stepIter.next();
    Iterator params = DPFileLoader.selectIterator(filterStepElem, strings[22]);
    XdmNode extensionPointAttrElem = DPFileLoader.selectNode(filterStepElem, extensionPointAttributeName);
    String extensionPointString = extensionPointAttrElem.getStringValue();
    String[] extensionPoints = extensionPointString.split(" ");
    extensionPointString = extensionPointString.replace(' ', '.');
    int paramIndex = 0;
    FilterChain compCA = null;
    
    if (addToFilterChain) {
      compCA = stepHelper.newFilterChain();
    } else {
      compCA = comparator.getExtensionPointChain(DocumentComparator.ExtensionPoint.valueOf(extensionPoints[0]));
    }
    
    while (params.hasNext()) {
      XdmNode param = (XdmNode) params.next();
      // get information for exception messages
      String stepDetails = describeStep(extensionPointAttrElem, param);
      
      FilterStep step = null;
      if (addToFilterChain) {
        step = createStep(dcpConfig, stepHelper, extensionPointAttrElem, param, stepDetails, extensionPointString, null);
      } else {
        // reuse the existing step of the chain
        step = compCA.getStep(paramIndex);
      }
      
      boolean isXMLFilterStep = step instanceof XMLFilterImplStep;
      // separate maps for the parameters of each step
      HashMap localParameterValues = new HashMap();
      HashMap localParameterOverrides = new HashMap();
      AbstractDPConfigurationS9.copyParameters(booleanParameters, booleanOverrides,
             stringParameters, stringOverrides, localParameterValues, localParameterOverrides);
  
      try {
        applyParameters(param, step, isXMLFilterStep, localParameterValues, localParameterOverrides);
      } catch (FilterParameterizationException e) {
        // add information on the step
        throw new FilterParameterizationException(
            e.getMessage() + " " + stepDetails, e.getCause(), e.getParameterName());
      }
  
      step.setEnabled(isEnabled(param));
  
      if (addToFilterChain) {
        addStepToChain(extensionPointAttrElem, compCA, param, step);
      }
      paramIndex++;
    }
    
    if(addToFilterChain) {
      for(String extensionPoint : extensionPoints) {
        comparator.setExtensionPoint(DocumentComparator.ExtensionPoint.valueOf(extensionPoint), compCA);
      }
    }
  }
}

private static void applyParameters (XdmNode param, FilterStep step, boolean isFXUnstep,
    Map<String,Object> parameterValues, Map<String,Object> parameterOverrides) throws FilterParameterizationException {
  XdmSequenceIterator paramListIter = param.axisIterator(Axis.CHILD, stepElementName);
  
  while(paramListIter.hasNext()) {
    XdmNode config = (XdmNode)paramListIter.next();
    String paramName = config.getAttributeValue(nameAttributeName);
    Object value = getParameterValue(isFXUnstep, parameterValues, parameterOverrides, config, paramName);
    try {
      step.setParameterValue(paramName, value);
    } catch (FilterParameterizationException e) {
      // retry a boolean parameter with the string value parsed as a boolean
      Class<?> type = step.getParameterType(paramName);
      if(e.getCause() instanceof IllegalArgumentException) {
        if(type == Boolean.class) {
          step.setParameterValue(paramName, Boolean.parseBoolean((String)value));
        } else if (type == boolean.class){
          // case of primitive type
          step.setParameterValue(paramName, Boolean.parseBoolean((String)value));
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    }
  }
}


/**
 * @param filterStepElem the extension point node, used for error messages
 * @param chain the chain the step is added to
 * @param param the step node, used for error messages
 * @param step the step to be added
 * @throws FilterConfigurationException
 */
private static void addStepToChain(XdmNode filterStepElem, FilterChain chain, XdmNode param,
    FilterStep step) throws FilterConfigurationException {
  try {
    chain.addStep(step);
  } catch (DuplicateStepNameException e) {
    throwStepError(filterStepElem, param, e);
  } catch (IllegalArgumentException e) {
    throwDxpError(filterStepElem, param, e);
  } catch (IllegalStateException e) {
    throwDxpError(filterStepElem, param, e);
  }
}

private FilterStep createStep(DCPConfiguration dcpConfig, FilterStepHelper stepHelper,
    XdmNode extensionPointAttrElem, XdmNode param, String stepDetails, String extensionPointString, FilterStep step)
        throws FilterConfigurationException {
  try {
    step = dcpConfig.createFilterStep(param, DPFileLoader.getProcessor(extensionPointAttrElem),
        extensionPointString, stepHelper);
  } catch (FilterConfigurationException e) {
    rethrowConfigurationError(stepDetails, e);
  } catch (ParserInstantiationException e) {
    throwStepError(extensionPointAttrElem, param, e);
  } catch (FilterParameterizationException e) {
    throwStepError(extensionPointAttrElem, param, e);
  } catch (FilterClassInstantiationException e) {
    throwStepError(extensionPointAttrElem, param, e);
  } catch (ClassNotFoundException e) {
    throwStepError(extensionPointAttrElem, param, e);
  } catch (MalformedURLException e) {
    throwStepError(extensionPointAttrElem, param, e);
  }
  return step;

}

private static void rethrowConfigurationError(String msg, FilterConfigurationException e)
    throws FilterConfigurationException {
  // re-throw exception with more information on the filter step
  String currentMsg = e.getMessage();
  Throwable cause = e.getCause();
  if (cause != null) {
    StringBuilder sb = new StringBuilder();
    sb.append(strings[25]);
    if (cause instanceof TransformerException) {
      DPFileLoader.appendErrorDetails(sb, (TransformerException)cause, false);
      currentMsg = currentMsg + sb.toString();
    } 
  }
  throw new FilterConfigurationException(currentMsg + strings[5] + msg,
      cause, msg);
}

private static boolean isEnabled (XdmNode paramType) {
  boolean result = true;
  String enabledAttr = paramType.getAttributeValue(enabledAttributeName);
  if (enabledAttr != null) {
    if (strings[12].equals(enabledAttr)) {
      result = true;
    } else {
      result = false;
    }
  }
  return result;
}

private static void throwStepError(XdmNode filterStepElem, XdmNode param, Exception e)
    throws FilterConfigurationException {
  // obtain details for the error message
  String stepDetails = describeStep(filterStepElem, param);
  throw new FilterConfigurationException(e.getClass().getSimpleName() + " " + stepDetails, e,
      stepDetails);
}

private static void throwDxpError(XdmNode filterStepElem, XdmNode param, Exception e)
    throws FilterConfigurationException {
  String stepDetails = describeStep(filterStepElem, param);
  throw new DXPConfigurationError(e.getClass().getSimpleName() + " " + stepDetails);
}

/** obtain details for the exception or error messages */
private static String describeStep(XdmNode filterStepElem, XdmNode param) {
  String nameAttr = strings[34];
  String stepDetails = "";
  Iterator it = DPFileLoader.selectIterator(param, nameAttr);
  while (it.hasNext()) {
    XdmAtomicValue value = (XdmAtomicValue) it.next();
    StringBuilder sb = new StringBuilder();
    sb.append(strings[8]);
    sb.append(filterStepElem.getStringValue());
    sb.append(strings[29]);
    sb.append(value.getStringValue());
    stepDetails = sb.toString();
  }
  return stepDetails;
}



/**
 * Compiles the XPath expression with the parameter names declared as variables, binds the parameter values
 * and evaluates it.
 * */
private static XdmValue evaluateXPath(Processor proc, String name, String xpathStr, Map<String,?> parameterValues,
    Map<String,?> parameterOverrides){
  XPathCompiler compiler = proc.newXPathCompiler();

  Set<String> paramKeys = parameterValues.keySet();
  
  AbstractDPConfigurationS9.declareVariables(compiler, paramKeys);

  XPathExecutable exec = null;
  try {
    exec = compiler.compile(xpathStr);
  } catch (SaxonApiException e) {
    throw new DXPConfigurationError(strings[7] + e.getMessage());
  }

  XPathSelector sel = exec.load();
  
  AbstractDPConfigurationS9.setVariables(sel, parameterValues, parameterOverrides);

  XdmValue value = null;
  try {
    value = sel.evaluate();
  } catch (SaxonApiException e) {
    throw new DXPConfigurationError(strings[23] + e.getMessage());
  }
  return value;
}


private static XdmValue evaluateParameter (XdmNode config, Map<String, ?> parameterValues,
    Map<String,?> parameterOverrides){
  XdmValue value;
  
  if (parameterValues == null) {
    String message = strings[13];
    throw new DXPConfigurationError(message);
  }
  
  String paramName = config.getAttributeValue(nameAttributeName);
  String paramType = config.getNodeName().getLocalName();
  String setValueAttr = config.getAttributeValue(valueAttributeName);
  String selectXPathAttr = config.getAttributeValue(xpathAttributeName);

  if (selectXPathAttr != null) {
    value = evaluateXPath(DPFileLoader.getProcessor(config), paramName,
        selectXPathAttr, parameterValues, parameterOverrides);
  }else if((setValueAttr != null)) {
    try {
      value = new XdmAtomicValue(setValueAttr, ItemType.STRING);
    } catch (SaxonApiException e) {
      String message = strings[15] + e.getMessage();
      throw new DXPConfigurationError(message);
    }
  } else {
    String message = strings[20] + paramType + strings[19];
    throw new DXPConfigurationError(message);
  }
  
  return value;
}
private static Object getParameterValue(boolean isFXUnstep, Map<String, Object> parameterValues, Map<String, Object> parameterOverrides,
    XdmNode config, String paramName) throws FilterParameterizationException {
  Object value;
  XdmValue paramValue = evaluateParameter(config, parameterValues, parameterOverrides);
  value = paramValue;
  
  if (isFXUnstep) {
    // convert the XdmValue to a String value
    // if this is a single atomic value it can be converted to a string
    // i.e. more than one item results in an exception
    try {
      value = singleItemToString(paramValue);
    } catch (LorsaTiaProcessingException e) {
      throw new FilterParameterizationException(
          strings[3] + paramName + strings[1] + e.getMessage(), paramName);
    }
  }
  return value;
}

private static String singleItemToString(XdmValue value) throws LorsaTiaProcessingException {
  String result;
  if (value.size() == 0) {
    throw new LorsaTiaProcessingException(strings[2]);
  } else if (value.size() > 1) {
    throw new LorsaTiaProcessingException(strings[32]);
  } else {
    XdmItem item = value.itemAt(0);
    if (item.isAtomicValue()) {
      result = item.toString();
    } else {
      throw new LorsaTiaProcessingException(strings[6]);
    }
  }
  return result;
}


private static char[] charsOf(String text) {
  char[] result = text.toCharArray();
  if (result.length < 2) {
    result[0] ^= 0x84;
  }
  return result;
}
private static String decodeString(int key, char[] data) {
  String temp = null;
  for (int index=0; index < data.length; index++) {
    int magicHex = 0;
    switch (index%7) {
      case 0: { magicHex = 127; break; }
      case 1: { magicHex = 81; break; }
      case 2: { magicHex = 176; break; }
      case 3: { magicHex = 16; break; }
      case 4: { magicHex = 223; break; }
      case 5: { magicHex = 236; break; }
      default: { magicHex = 132; break; }
    }
    data[index] ^= (key ^ magicHex);
    
  }
  temp = new String(data);
  return temp.intern();
}

}
