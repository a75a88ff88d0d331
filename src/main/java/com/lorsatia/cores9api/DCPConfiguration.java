package com.lorsatia.cores9api;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.api.LorsaTiaException;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.clark.TextUtils;
import com.lorsatia.core.FeatureNotRecognizedException;
import com.lorsatia.core.FeatureSettingNotSupportedException;
import com.lorsatia.core.InvalidPipelineException;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.core.PropertyNotRecognizedException;
import com.lorsatia.core.PropertySettingNotSupportedException;
import com.lorsatia.cores9api.config.CalsTableConfiguration;
import com.lorsatia.cores9api.config.HtmlTableConfiguration;
import com.lorsatia.cores9api.config.InvalidCalsTableBehaviour;
import com.lorsatia.cores9api.config.InvalidTableBehaviour;
import com.lorsatia.cores9api.config.MathMLConfig;
import com.lorsatia.cores9api.config.MathMLGranularity;
import com.lorsatia.cores9api.config.MixedContentDetectionScope;
import com.lorsatia.cores9api.config.ModifiedAttributeMode;
import com.lorsatia.cores9api.config.ModifiedFormatOutput;
import com.lorsatia.cores9api.config.ModifiedWhitespaceBehaviour;
import com.lorsatia.cores9api.config.OrderlessPresentationMode;
import com.lorsatia.cores9api.config.OutputFormatConfiguration;
import com.lorsatia.cores9api.config.ResultFormat;
import com.lorsatia.cores9api.config.ResultReadabilityOptions;
import com.lorsatia.cores9api.config.TableConfiguration;
import com.lorsatia.cores9api.config.ValidationLevel;
import com.lorsatia.cores9api.config.WarningReportMode;
import com.lorsatia.cores9api.config.XmetalTrackChangesTableChangeMode;
import com.lorsatia.cores9api.saxons.MsvVersions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/** 
 * A representation of a Document Comparison Pipeline Configuration.
 * 
 * <p> Use {@link #getDocumentComparator} to fetch the comparator from this
 * configuration once it has been generated.</p>
 *
 */
public class DCPConfiguration extends AbstractDPConfigurationS9 {
    
    private XsltTransformer transformer;
    
    private DocumentComparator comparator = null;
    private boolean checkDCP = true;
    private XdmNode dcpNode = null;
    private XdmNode parameterNode = null;
    
    private DPLexicalPreservation lexicalPreservation = null;
    
    private final DCPExtensionPoints extensionPoints = new DCPExtensionPoints();
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * 
     * <p>Detailed validation of the configuration can be disabled by setting the checkDCP parameter.</p>
     * 
     * @param f A Document Comparison Pipeline input.
     * @param suppliedProcessor a Processor for building trees and compiling XSLT 
     * @param checkDCP validate the DCPConfiguration against the supported schemas.
     * @throws StaticPDFormatException when there is a static problem with the template.
     * @throws FileNotFoundException when supplied file does not exist or is not accessible.
     */
    public DCPConfiguration(File f, Processor suppliedProcessor, boolean checkDCP) throws StaticPDFormatException, FileNotFoundException {
        this.checkDCP = checkDCP;
        loadSource(ResourceUtils.fileInputSource(f), suppliedProcessor);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * <p>This provides access to lexical preservation
     * operations and extensions not available via {@link DocumentComparator}.</p>
     * <p>Detailed validation is performed on the contents of this instance.</br>
     * This introduces some overhead, which can be avoided by using {@link #DCPConfiguration(File, Processor, boolean)}.
     * </p>
     * 
     * @param f A Document Comparison Pipeline input.
     * @param suppliedProcessor a Processor for building trees and compiling XSLT 
     * @throws StaticPDFormatException when there is a static problem with the template.
     * @throws FileNotFoundException when supplied file does not exist or is not accessible.
     * 
     */
    public DCPConfiguration(File f, Processor suppliedProcessor) throws StaticPDFormatException, FileNotFoundException {
        loadSource(ResourceUtils.fileInputSource(f), suppliedProcessor);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * 
     * <p>Detailed validation of the configuration can be disabled by setting the checkDCP parameter.</p>
     * <p>Detailed validation introduces some overhead, the overhead can be avoided by setting the checkDCP flag<br/>
     * only disable this when you know the DCP file conforms to the required schema.
     * </p>
     * 
     * @param f A Document Comparison Pipeline input.
     * @param checkDCP validate the DCPConfiguration against the supported schemas.
     * @throws StaticPDFormatException when there is a static problem with the template.
     * @throws FileNotFoundException when supplied file does not exist or is not accessible.
     */
    public DCPConfiguration(File f, boolean checkDCP) throws StaticPDFormatException, FileNotFoundException {
        this.checkDCP = checkDCP;
        loadSource(ResourceUtils.fileInputSource(f), null);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * 
     * <p>Detailed validation of the configuration can be disabled by setting the checkDCP parameter.</p>
     * 
     * @param dcpSource A Document Comparison Pipeline SAX InputSource.
     * @param suppliedProcessor a Processor for building trees and compiling XSLT 
     * @param checkDCP validate the DCPConfiguration against the supported schemas.
     * @throws StaticPDFormatException when there is a static problem with the template.
     */
    public DCPConfiguration(InputSource dcpSource, Processor suppliedProcessor, boolean checkDCP) throws StaticPDFormatException {
        this.checkDCP = checkDCP;
        loadSource(dcpSource, suppliedProcessor);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * <p>This provides access to lexical preservation
     * operations and extensions not available via {@link DocumentComparator}.</p>
     * <p>Detailed validation is performed on the contents of this instance.</br>
     * This introduces some overhead, which can be avoided by using {@link #DCPConfiguration(InputSource, Processor, boolean)}.
     * </p>
     * 
     * @param dcpSource A Document Comparison Pipeline SAX InputSource.
     * @param suppliedProcessor a Processor for building trees and compiling XSLT 
     * @throws StaticPDFormatException when there is a static problem with the template.
     * 
     */    
    public DCPConfiguration(InputSource dcpSource, Processor suppliedProcessor) throws StaticPDFormatException {
        loadSource(dcpSource, suppliedProcessor);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * 
     * <p>Detailed validation of the configuration can be disabled by setting the checkDCP parameter.</p>
     * <p>Detailed validation introduces some overhead, the overhead can be avoided by setting the checkDCP flag<br/>
     * only disable this when you know the DCP file conforms to the required schema.
     * </p>
     * 
     * @param dcpSource A Document Comparison Pipeline SAX InputSource.
     * @param checkDCP validate the DCPConfiguration against the supported schemas.
     * @throws StaticPDFormatException when there is a static problem with the template.
     */
    public DCPConfiguration(InputSource dcpSource, boolean checkDCP) throws StaticPDFormatException {
        this.checkDCP = checkDCP;
        loadSource(dcpSource, null);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * 
     * <p>Detailed validation of the configuration can be disabled by setting the checkDCP parameter.</p>
     * 
     * @param dcpNode A Document Comparison Pipeline input.
     * @param checkDCP validate the DCPConfiguration against the supported schemas.
     * @throws StaticPDFormatException when there is a static problem with the template.
     */
    public DCPConfiguration(XdmNode dcpNode, boolean checkDCP) throws StaticPDFormatException {
        this.checkDCP = checkDCP;
        loadNode(dcpNode);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * <p>This provides access to lexical preservation
     * operations and extensions not available via {@link DocumentComparator}.</p>
     * <p>Detailed validation is performed on the contents of this instance.</br>
     * This introduces some overhead, which can be avoided by using {@link #DCPConfiguration(File, Processor, boolean)}.
     * </p>
     * 
     * @param f A Document Comparison Pipeline input.
     * @throws StaticPDFormatException when there is a static problem with the template.
     * @throws FileNotFoundException when supplied file does not exist or is not accessible.
     * 
     */
    public DCPConfiguration(File f) throws StaticPDFormatException, FileNotFoundException {
        loadSource(ResourceUtils.fileInputSource(f), null);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * <p>This provides access to lexical preservation
     * operations and extensions not available via {@link DocumentComparator}.</p>
     * <p>Detailed validation is performed on the contents of this instance.</br>
     * This introduces some overhead, which can be avoided by using {@link #DCPConfiguration(InputSource, Processor, boolean)}.
     * </p>
     * 
     * @param dcpSource A Document Comparison Pipeline SAX InputSource.
     * @throws StaticPDFormatException when there is a static problem with the template.
     * 
     */    
    public DCPConfiguration(InputSource dcpSource) throws StaticPDFormatException {
        loadSource(dcpSource, null);
    }
    
    /**
     * Create a DCPConfiguration using a Document Comparison Pipeline template.
     * <p>This provides access to lexical preservation
     * operations and extensions not available via {@link DocumentComparator}.</p>
     * <p>Detailed validation is performed on the contents of this instance.</br>
     * This introduces some overhead, which can be avoided by using {@link #DCPConfiguration(XdmNode, boolean)}.
     * </p>
     * 
     * @param dcpNode A Document Comparison Pipeline input.
     * @throws StaticPDFormatException when there is a static problem with the template.
     * 
     */    
    public DCPConfiguration(XdmNode dcpNode) throws StaticPDFormatException {
        loadNode(dcpNode);
    }
    
    private void loadSource(InputSource source, Processor suppliedProcessor) throws StaticPDFormatException {
        
        checkSource(source);

        XMLReader reader;
        try {
            reader = createReader(null, false);
        } catch (ParserInstantiationException e1) {
            throw new StaticPDFormatException(e1);
        }

        try {
            if (suppliedProcessor != null) {
                processor = suppliedProcessor;
            } else {
                // This processor is also used for building DocumentComparator instances.
                initProcessor();
            }
        } catch (SaxonApiException e2) {
            LorsaTiaError pipeError = new LorsaTiaError(e2.getMessage());
            pipeError.initCause(e2);
            throw pipeError;
        }

        XdmNode node;
        DocumentBuilder builder = processor.newDocumentBuilder();
        try {
            node = builder.build(new SAXSource(reader, source));
        } catch (SaxonApiException sae) {
            StringBuilder exceptionErrorMessage = new StringBuilder(sae.getMessage());
            appendErrorLocation(sae, exceptionErrorMessage);
            
            InvalidPipelineException invalidPipelineException = new InvalidPipelineException(exceptionErrorMessage.toString());
            invalidPipelineException.initCause(sae.getCause());
            throw new StaticPDFormatException(invalidPipelineException);
        }

        loadNode(node);
        
    }
    
    private void appendErrorLocation(SaxonApiException sae, StringBuilder exceptionErrorMessage) {
        // converting the SaxonApiException to a StaticPDFormatException -  append the line/col location of the error
        if ( sae.getCause() instanceof XPathException) {
            XPathException cause = (XPathException) sae.getCause();
            Throwable causeCause = cause.getCause();
            if ( causeCause instanceof SAXParseException) {
                SAXParseException parseException = (SAXParseException) causeCause;
                exceptionErrorMessage.append(new StringBuilder().append(strings[14]).append(parseException.getLineNumber()).append(strings[41]).append(parseException.getColumnNumber()).toString());
            }
        }
        
    }
    
    private void loadNode(XdmNode node) throws StaticPDFormatException {
        // Check we have a DCP node.
        validateNode(node);
        
        Configuration initialConfiguration = node.getUnderlyingNode().getConfiguration();
        processor = MsvVersions.getSaxonVersion().getProcessorFromConfiguration(initialConfiguration);
        
        Source source;

        try {
            source = DPFileLoader.toSource(processor, node);
        } catch (IOException e) {
            LorsaTiaError pe = new LorsaTiaError(strings[4]+e.getMessage());
            pe.initCause(e);
            throw pe;
        } catch (SaxonApiException e) {
            LorsaTiaError pe = new LorsaTiaError(strings[66]+e.getMessage());
            pe.initCause(e);
            throw pe;
        }
        
        if (checkDCP) {
            try {
                boolean includeMode = true;
                DPFileLoader.validate(DPFileLoader.parse(source, this), includeMode);
                DPFileLoader.prepare(node, this);
            } catch (PDConfigurationException e) {
                throw new StaticPDFormatException(e);
            }
        }
        
        dcpNode = node;
        findRootElement(node);
    }
    
    private void findRootElement (XdmNode node) throws StaticPDFormatException {

        XdmNode rootElement = null;
        if (node.getNodeKind() == XdmNodeKind.DOCUMENT) {
            
            XdmSequenceIterator childIter = node.axisIterator(Axis.CHILD);
            while (childIter.hasNext()) {
                XdmNode nextChild = (XdmNode) childIter.next();
                if (nextChild.getNodeKind() == XdmNodeKind.ELEMENT) {
                    rootElement = nextChild;
                    break;
                }
            }
            if ( rootElement == null) {
                throw new StaticPDFormatException (strings[74]);
            }
        } else if (node.getNodeKind() == XdmNodeKind.ELEMENT) {
            rootElement = node;
        } else {
            throw new LorsaTiaError (strings[40]);
        }
        
        String rootName = rootElement.getNodeName().getLocalName();
        if(strings[35].equals(rootName)) {
            pipelineNode = rootElement;
        } else {
            throw new StaticPDFormatException(strings[59]+rootName+"");
        }

    }
    
    /**
     * Generate a DocumentComparator using the settings supplied in this Configuration.
     * 
     * @throws StaticPDFormatException when there is a static problem with the template.
     * @throws PDFilterConfigurationException when there is a problem with the filter parameter.
     * @throws DynamicPDFormatException when there is a problem with the parameters or processing instructions.
     * @throws PDAdvancedConfigException when there is a problem with the advance parameters,
     *         e.g., the XML parser property or feature.
     * @throws IllegalStateException when the comparator has already been generated
    */
    public void generate() throws StaticPDFormatException, PDFilterConfigurationException, DynamicPDFormatException, PDAdvancedConfigException, IllegalStateException {
        generate(null, null);
    }
    
    /**
    * Generate a DocumentComparator using the settings supplied in this Configuration and those supplied in the override maps.
    *
    * @param booleanOverrides The string key maps to a boolean parameter value. (Optional, may be null)
    * @param stringOverrides The string key maps to a string parameter value. (Optional, may be null)
    * @throws StaticPDFormatException when there is a static problem with the template.
    * @throws PDFilterConfigurationException when there is a problem with the filter parameter.
    * @throws DynamicPDFormatException when there is a problem with the parameters or processing instructions.
    * @throws PDAdvancedConfigException when there is a problem with the advance parameters,
    *         e.g., the XML parser property or feature.
    * @throws IllegalStateException when the comparator has already been generated
    */
    public void generate(Map<String,Boolean> booleanOverrides, Map<String,String> stringOverrides)
        throws StaticPDFormatException,
               PDFilterConfigurationException,
               DynamicPDFormatException,
               PDAdvancedConfigException,
               IllegalStateException {
        
        if (comparator != null) {
            throw new IllegalStateException(strings[8]);
        }
        
        transformer = DPFileLoader.buildTransformer(dcpNode, this, resolverSettings);
        try {
            comparator = new DocumentComparator(processor);
            lexicalPreservation = new DPLexicalPreservation(comparator);
        } catch (LorsaTiaException e) {
            throw new StaticPDFormatException(e);
        }
        
        if ((resolverSettings.getUriResolver()) != null) {
            boolean delegateToResolvers = resolverSettings.getResolverFlag(2);
            comparator.setURIResolver(resolverSettings.getUriResolver(), delegateToResolvers);
        }
        
        boolean includeSystemOverrides = true;
        applyOverrides(booleanOverrides, stringOverrides, includeSystemOverrides, comparator);
        
   }
    
    /**
     * Apply the settings supplied in this Configuration and those supplied in the override maps
     * to the DocumentComparator that has already been generated.
     *
     * @param booleanOverrides The string key maps to a boolean parameter value. (Optional, may be null)
     * @param stringOverrides The string key maps to a string parameter value. (Optional, may be null)
     * @throws PDFilterConfigurationException when there is a problem with the filter parameter.
     * @throws DynamicPDFormatException when there is a problem with the parameters or processing instructions.
     * @throws PDAdvancedConfigException when there is a problem with the advance parameters,
     *         e.g., the XML parser property or feature.
     * @throws IllegalStateException when the comparator has not yet been generated
    */
    public final void setParams(Map<String, Boolean> booleanOverrides, Map<String, String> stringOverrides) throws PDFilterConfigurationException, DynamicPDFormatException, PDAdvancedConfigException, IllegalStateException {
        
        if (comparator == null) {
            throw new IllegalStateException(strings[33]);
        }
        
        boolean includeSystemOverrides = false;
        applyOverrides(booleanOverrides, stringOverrides, includeSystemOverrides, comparator);
        
    }
    
    /**
     * Return the comparator for this DCP configuration. 
     * 
     * @return a comparator set up for this configuration.
     * @throws IllegalStateException when the comparator has not yet been generated
     */
    public DocumentComparator getDocumentComparator () throws IllegalStateException {
        if (comparator == null) {
            throw new IllegalStateException(strings[79]);
        }
        return comparator;
    }
    
    /**
     * Returns the resolved value of the given parameter from the parameters of the last generated configuration.
     * 
     * @param parameterName the name of the parameter.
     * @return the resolved value, or null when the configuration has not been generated
     *         or the parameter is not found.
     */
    public String getResolvedParameterValue(String parameterName) {
        StringBuilder pathBuilder = new StringBuilder();
        String xpathStringTemplate = pathBuilder.append(strings[38]).append(parameterName).append(strings[29]).toString();
        String parameterValue = null;
        XdmNode parameter = null;

        if (parameterNode != null) {
            // find series of parameter nodes, then select the parameter.
            XdmNode parametersNode = DPFileLoader.childElement(parameterNode, strings[57]);
            try {
                parameter = (XdmNode) DPFileLoader.selectFirst(parametersNode, xpathStringTemplate);
            } catch (SaxonApiException e) {
                throw new LorsaTiaError(strings[22]+e.getMessage());
            }

            if (parameter != null) {
                parameterValue = parameter.getAttributeValue(new net.sf.saxon.s9api.QName(strings[24]));
            }
        }

        return parameterValue;
    }

    
    /**
     * Returns the processing-instruction value for a given processing-instruction name.
     *
     * @param instructionName processing-instruction name.
     * @return The processing-instruction value
     *         or {@code null} in no such PI is found.
     */
    public String getProcessingInstruction(String instructionName) {
        String instruction = null;
        XdmNode node = DPFileLoader.findInstruction(pipelineNode, new QName(instructionName));
        if (node != null) {
            instruction = node.getStringValue();
        }
          
        return instruction;
    }
    
    private void applyOverrides(Map<String, Boolean> booleanOverrides, Map<String, String> stringOverrides, boolean apply_system_params, DocumentComparator comparator) throws PDFilterConfigurationException, DynamicPDFormatException, PDAdvancedConfigException {
        
        XdmNode paramsNode = null;
        
        try {
            paramsNode = DPFileLoader.applyParameters(transformer, checkDCP, booleanOverrides, stringOverrides, this);
        } catch (PDConfigurationException e) {
            throw new DynamicPDFormatException(e);
        }
        
        
        // Find parameter-set.
        parameterNode = DPFileLoader.childElement(paramsNode, parameterSetName);
        if (parameterNode == null) {
            throw new DynamicPDFormatException(new StringBuilder().append(strings[65]).append(parameterSetName).append(strings[10]).toString());
        }
        
        try {
            applyParserSettings(comparator, DPFileLoader.childElement(parameterNode,strings[19]));
        } catch (LorsaTiaException e) {
            throw new PDAdvancedConfigException(e);
        }
        
        ParameterSet parameterSet = new ParameterSet(this, booleanOverrides, stringOverrides);
        try {
            extensionPoints.applyExtensions(this, comparator, parameterNode, parameterSet, apply_system_params);
        } catch (LorsaTiaException e) {
            throw new PDFilterConfigurationException(e);
        }
        
        try {
            applyConfigSections(comparator, DPFileLoader.childElement(parameterNode,strings[25]));
                
        } catch (IllegalArgumentException e) {
            String illegalArgumentBase = strings[18];
            throw new DynamicPDFormatException(illegalArgumentBase+e.getMessage());
        }
        comparator.setParameterSets(strings[68], parameterSet.getStringParameters(), parameterSet.getStringOverrides(), parameterSet.getBooleanParameters(), parameterSet.getBooleanOverrides());
    }
    
    private  void applyParserSettings (DocumentComparator comparator, XdmNode xdmNode) throws PropertyNotRecognizedException, FeatureSettingNotSupportedException, PropertySettingNotSupportedException, FeatureNotRecognizedException {
        if (xdmNode != null) {
            String xpathToParserOptionsNode = strings[81];
            XdmNode parserGroup = DPFileLoader.childElement(xdmNode, strings[55]);
        
            if (parserGroup != null) {
                String xpathIterate = xpathToParserOptionsNode + strings[28];
                XdmSequenceIterator parserGroupChildIter = parserGroup.axisIterator(Axis.CHILD);
                while (parserGroupChildIter.hasNext()) {
                    XdmNode parserGroupChild = (XdmNode) parserGroupChildIter.next();
                    if (parserGroupChild.getNodeKind() == XdmNodeKind.ELEMENT) {
                        String nodeName = parserGroupChild.getNodeName().getLocalName();
                        String nameAttVal = parserGroupChild.getAttributeValue(nameAttribute);
                        try {
                            if (strings[42].equals(nodeName)) {
                                comparator.setTransformerConfigurationOption(nameAttVal, parseBooleanAttribute(parserGroupChild));
                            } else if (strings[84].equals(nodeName)) {
                                comparator.setTransformerConfigurationOption(nameAttVal, getStringAttribute(parserGroupChild));
                            }
                        } catch (IllegalArgumentException e) {
                            String predicate = new StringBuilder().append(strings[5]).append(nameAttVal).append(strings[29]).toString();
                            StringBuilder ex = new StringBuilder();
                            ex.append(strings[15]);
                            ex.append(nameAttVal).append(" ");
                            ex.append(e.getMessage()).append(strings[67]);
                            ex.append(xpathIterate);
                            ex.append(nodeName).append(predicate);
                            throw new PropertySettingNotSupportedException(ex.toString(), nameAttVal, Processor.class);
                        }
                    }
                }
            }
            XdmNode serialisationGroup = DPFileLoader.childElement(xdmNode, strings[50]);
            if (serialisationGroup != null) {
                String xpathIterate = xpathToParserOptionsNode + strings[17];
                XdmSequenceIterator serialisationGroupChildIter = serialisationGroup.axisIterator(Axis.CHILD,outputTest);
                while (serialisationGroupChildIter.hasNext()) {
                    XdmNode serialisationGroupChild = (XdmNode) serialisationGroupChildIter.next();
                    String nameAttVal = serialisationGroupChild.getAttributeValue(nameAttribute);
                    xpathIterate = xpathIterate + strings[5] + nameAttVal + strings[29];
                    Serializer.Property prop = null;
                    try {
                        prop = Serializer.Property.valueOf(nameAttVal);
                    } catch (IllegalArgumentException e) {
                        String enumName = nameAttVal.toUpperCase().replace('-', '_');
                        try {
                            prop = Serializer.Property.valueOf(enumName);
                        } catch (IllegalArgumentException ex) {
                            StringBuilder errorMessageSb = new StringBuilder();
                            errorMessageSb.append(strings[80]).append(nameAttVal);
                            errorMessageSb.append(strings[53]);
                            errorMessageSb.append(xpathIterate);
                            throw new PropertyNotRecognizedException(errorMessageSb.toString(), ex, nameAttVal);
                        }
                    }
                    try {
                      comparator.setOutputProperty(prop, getStringAttribute(serialisationGroupChild));
                    } catch (IllegalArgumentException e) {
                        StringBuilder errorMessageSb = new StringBuilder();
                        errorMessageSb.append(strings[58]).append(xpathIterate);
                        errorMessageSb.append(" ").append(e.getMessage());
                        throw new PropertySettingNotSupportedException(errorMessageSb.toString(), nameAttVal, Serializer.class);
                    }
                }
            }
            String xpathToFeaturesNode = strings[21];
            XdmNode serialisationFeatures = DPFileLoader.childElement(xdmNode, xpathToFeaturesNode);
            String xpathIterate = xpathToParserOptionsNode + strings[23];
            if (serialisationFeatures != null) {
                XdmSequenceIterator serialisationFeaturesChildIter = serialisationFeatures.axisIterator(Axis.CHILD, featureTest);
                while (serialisationFeaturesChildIter.hasNext()) {
                    XdmNode serialisationFeaturesChild = (XdmNode) serialisationFeaturesChildIter.next();
                    String nameAttVal = serialisationFeaturesChild.getAttributeValue(nameAttribute);
                    xpathIterate = xpathIterate + strings[5] + nameAttVal + strings[29];
                    boolean value = parseBooleanAttribute(serialisationFeaturesChild);
                    try {
                       comparator.setParserFeature(nameAttVal, value);
                    } catch (FeatureNotRecognizedException e) {
                        throw new FeatureNotRecognizedException (e.getMessage()+strings[20]+xpathIterate, nameAttVal);
                    } catch (FeatureSettingNotSupportedException e) {
                        throw new FeatureSettingNotSupportedException (e.getMessage()+strings[20]+xpathIterate, nameAttVal, e.getProposedValue());
                    } catch (IllegalArgumentException e) {
                        throw new LorsaTiaError (e.getMessage()+strings[20]+xpathIterate);
                    }
                }
            }
            String xpathToPropertiesNode = strings[26];
            XdmNode parserProperties = DPFileLoader.childElement(xdmNode, xpathToPropertiesNode);
            xpathIterate = xpathToParserOptionsNode + strings[76];
            if (parserProperties != null) {
                XdmSequenceIterator parserPropertiesChildIter = parserProperties.axisIterator(Axis.CHILD,outputTest);
                while (parserPropertiesChildIter.hasNext()) {
                    XdmNode parserPropertiesChild = (XdmNode) parserPropertiesChildIter.next();
                    String nameAttVal = parserPropertiesChild.getAttributeValue(nameAttribute);
                    xpathIterate = xpathIterate + strings[5] + nameAttVal + strings[29];
                    String value = getStringAttribute(parserPropertiesChild);
                    
                    try {
                        comparator.setParserProperty(nameAttVal, value);
                    } catch (IllegalArgumentException e) {
                        throw new LorsaTiaError (e.getMessage()+strings[20]+xpathIterate);
                    }
                }
            }
        }
    }
    
    private void applyConfigSections(DocumentComparator comparator, XdmNode configNode) {
        if (configNode == null) {
          return;
        }
        String outputOptionStr = strings[72];
        String resultReadabilityStr = strings[49];
        String tableStr = strings[82];
        String htmlStr = strings[51];
        String calsStr = strings[86];
        String mathmlStr = strings[54];
        String lexicalStr = strings[6];

        applyOutputSettings(comparator,                   DPFileLoader.childElement(configNode, outputOptionStr));
        applyResultReadabilitySettings(comparator,        DPFileLoader.childElement(configNode, resultReadabilityStr));
        applyTableSettings(comparator,                    DPFileLoader.childElement(configNode, tableStr));
        applyHtmlSettings(comparator,                     DPFileLoader.childElement(configNode, htmlStr));
        applyCalsSettings(comparator,                     DPFileLoader.childElement(configNode, calsStr));
        applyMathMLSettings(comparator,                   DPFileLoader.childElement(configNode, mathmlStr));
        try {
            lexicalPreservation.configure(                DPFileLoader.childElement(configNode, lexicalStr));
        } catch (LorsaTiaException ex) {
            throw new LorsaTiaError(strings[11]+ex.getMessage());
        }
    }
    
    private void applyOutputSettings (DocumentComparator comparator, XdmNode outputGroupNode) {
      if (outputGroupNode != null) {
          XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
          while (outputGroupChildIter.hasNext()) {
              XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
              String nodeName = outputChild.getNodeName().getLocalName();
              String value = getValueAttribute(outputChild);
              applyOutputOption(comparator, nodeName, value);
          }
      }
    }

    private void applyOutputOption(DocumentComparator comparator, String nodeName, String value) {
        OutputFormatConfiguration outputFormatOptions = comparator.getOutputFormatConfiguration();
        String trackChangesAuthorString = strings[0];
        String trackChangesDateString = strings[3];
        String resultFormatString = strings[64];
        String modifiedFormatOutputString = strings[52];
        String modifiedAttributerModeString = strings[37];
        String xmetalTrackChangesTableChangeString = strings[48];
        String attributeChangeMarkedString = strings[7];
        String orderlessPresentationModeOptionString = strings[71];
        
        if ((attributeChangeMarkedString.equals(nodeName))) {
            outputFormatOptions.setAttributeChangeMarked(Boolean.valueOf(value));
        } else if ((trackChangesAuthorString.equals(nodeName))) {
            outputFormatOptions.setTrackChangesAuthor(value);
        } else if ((trackChangesDateString.equals(nodeName))) {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat(strings[85]);
            
            try {
              cal.setTime(dateFormat.parse(value));
            }
            catch(ParseException e) {
                LorsaTiaError pe = new LorsaTiaError(strings[1] + value +"", e);
                throw pe;
            }
            outputFormatOptions.setTrackChangesDate(cal);
        } else if ((xmetalTrackChangesTableChangeString.equals(nodeName))) {
            outputFormatOptions.setXmetalTcsTableChangeMode(XmetalTrackChangesTableChangeMode.getXmetalTrackChangesTableChangeMode(value));
        } else if ((resultFormatString.equals(nodeName))) {
            outputFormatOptions.setResultFormat(ResultFormat.getResultFormat(value));
        } else if ((modifiedFormatOutputString.equals(nodeName))) {
            outputFormatOptions.setModifiedFormatOutput(ModifiedFormatOutput.getModifiedFormatOutput(value));
        } else if ((modifiedAttributerModeString.equals(nodeName))) {
            outputFormatOptions.setModifiedAttributeMode(ModifiedAttributeMode.getModifiedAttributeMode(value));
        } else if ((orderlessPresentationModeOptionString.equals(nodeName))) {
              outputFormatOptions.setOrderlessPresentationMode(OrderlessPresentationMode.getOrderlessPresentationMode(value));
        } 
    }

    private void applyResultReadabilitySettings (DocumentComparator comparator, XdmNode outputGroupNode) {
        if (outputGroupNode != null) {
            XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
            while (outputGroupChildIter.hasNext()) {
                XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
                String nodeName = outputChild.getNodeName().getLocalName();
                String value = getValueAttribute(outputChild);
                applyResultReadabilityOption(comparator, nodeName, value);
            }
        }
    }

    private void applyResultReadabilityOption(DocumentComparator comparator, String nodeName, String value) {
        ResultReadabilityOptions resultReadabilityOptionsConfig = comparator.getResultReadabilityOptions();
        String detectMovesString = strings[46];
        String moveAttributeXpathString = strings[77];
        String elementSplittingString = strings[43];
        String orphanedWordDetectionString = strings[83];
        String orphanedWordMaxPercentageString = strings[44];
        String orphanedWordLengthLimitString = strings[63];
        String changeGatheringString = strings[62];
        String elementSplittingThresholdString = strings[78];
        String modifiedWhitespaceBehaviourString = strings[30];
        String mixedContentDetectionScopeString = strings[73];

        if(changeGatheringString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setChangeGatheringEnabled(Boolean.valueOf(value));
        } else if (elementSplittingString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setElementSplittingEnabled(Boolean.valueOf(value));
        } else if (orphanedWordDetectionString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setOrphanedWordDetectionEnabled(Boolean.valueOf(value));
        } else if(elementSplittingThresholdString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setElementSplittingThreshold(Integer.valueOf(value));
        } else if (modifiedWhitespaceBehaviourString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setModifiedWhitespaceBehaviour(ModifiedWhitespaceBehaviour.getModifedWhitespaceBehaviour(value));
        } else if (mixedContentDetectionScopeString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setMixedContentDetectionScope(MixedContentDetectionScope.getMixedContentDetectionScope(value));
        } else if(orphanedWordLengthLimitString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setOrphanedWordLengthLimit(Integer.valueOf(value));
        } else if(orphanedWordMaxPercentageString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setOrphanedWordMaxPercentage(Integer.valueOf(value));
        } else if (detectMovesString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setDetectMoves(Boolean.valueOf(value));
        } else if (moveAttributeXpathString.equals(nodeName)) {
            resultReadabilityOptionsConfig.setMoveAttributeXpath(value);
        } 
        
    }

    private void applyTableSettings (DocumentComparator comparator, XdmNode outputGroupNode) {
        if (outputGroupNode != null) {
            XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
            while (outputGroupChildIter.hasNext()) {
                XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
                String nodeName = outputChild.getNodeName().getLocalName();
                String value = getValueAttribute(outputChild);
                applyTableOption(comparator, nodeName, value);
            }
        }
    }

  private void applyTableOption(DocumentComparator comparator, String nodeName, String value) {
    TableConfiguration tableConfigurationOptions = comparator.getTableConfiguration();
    String processCalsTablesString = strings[60];
    String processHtmlTablesString = strings[32];
    String calsValidationLevelString = strings[36];
    String invalidCalsTableBehaviourString = strings[47];
    String warningReportModeString = strings[56];
    
    if(processCalsTablesString.equals(nodeName)) {
      tableConfigurationOptions.setProcessCalsTables(Boolean.valueOf(value));
    } else if (processHtmlTablesString.equals(nodeName)) {
        tableConfigurationOptions.setProcessHtmlTables(Boolean.valueOf((value)));
    } else if (calsValidationLevelString.equals(nodeName)) {
        tableConfigurationOptions.setCalsValidationLevel(ValidationLevel.getValidationLevel(value));
    } else if (invalidCalsTableBehaviourString.equals(nodeName)) {
        tableConfigurationOptions.setInvalidCalsTableBehaviour(InvalidCalsTableBehaviour.getInvalidCalsTableBehaviour(value));
    } else if (warningReportModeString.equals(nodeName)) {
        tableConfigurationOptions.setWarningReportMode(WarningReportMode.getWarningReportMode(value));
    }
  }
  
  private void applyCalsOption(DocumentComparator comparator, String nodeName, String value) {
    CalsTableConfiguration calsTableConfigurationOptions = comparator.getCalsTableConfiguration();
      String processTablesString = strings[60];
      String validationLevelString = strings[36];
      String invalidTablesBehaviourString = strings[47];
      String warningReportModeString = strings[56];
      
      if(processTablesString.equals(nodeName)) {
          calsTableConfigurationOptions.setProcessTables(Boolean.valueOf(value));
      } else if (validationLevelString.equals(nodeName)) {
          calsTableConfigurationOptions.setValidationLevel(ValidationLevel.getValidationLevel(value));
      } else if (invalidTablesBehaviourString.equals(nodeName)) {
          calsTableConfigurationOptions.setInvalidTableBehaviour(InvalidTableBehaviour.getInvalidTableBehaviour(value));
      } else if (warningReportModeString.equals(nodeName)) {
          calsTableConfigurationOptions.setWarningReportMode(WarningReportMode.getWarningReportMode(value));
      }
    
    
  }

    private void applyCalsSettings (DocumentComparator comparator, XdmNode outputGroupNode) {
        if (outputGroupNode != null) {
            XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
            while (outputGroupChildIter.hasNext()) {
                XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
                String nodeName = outputChild.getNodeName().getLocalName();
                String value = resolveValue(nodeName, getValueAttribute(outputChild));
                applyCalsOption(comparator, nodeName, value);
            }
        }
    }

    private void applyHtmlSettings (DocumentComparator comparator, XdmNode outputGroupNode) {
        if (outputGroupNode != null) {
            XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
            while (outputGroupChildIter.hasNext()) {
                XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
                String nodeName = outputChild.getNodeName().getLocalName();
                String value = resolveValue(nodeName, getValueAttribute(outputChild));
                applyHtmlOption(comparator, nodeName, value);
            }
        }
    }

  private void applyMathMLSettings (DocumentComparator comparator, XdmNode outputGroupNode) {
    if (outputGroupNode != null) {
      XdmSequenceIterator outputGroupChildIter = outputGroupNode.axisIterator(Axis.CHILD);
      while (outputGroupChildIter.hasNext()) {
        XdmNode outputChild = (XdmNode) outputGroupChildIter.next();
        String nodeName = outputChild.getNodeName().getLocalName();
        String value = resolveValue(nodeName, getValueAttribute(outputChild));
        applyMathMLOption(comparator, nodeName, value);
      }
    }
  }

  private void applyMathMLOption(DocumentComparator comparator, String nodeName, String value) {
      MathMLConfig mathMLConfigOptions = comparator.getMathMLConfig();
      String isMathMLEnabledString = strings[12];
      String mathMLGranularityString = strings[2];
      if (isMathMLEnabledString.equals(nodeName)) {
          mathMLConfigOptions.setEnabled(Boolean.valueOf(value));
      } else if (mathMLGranularityString.equals(nodeName)) {
          mathMLConfigOptions.setMathMLGranularity(MathMLGranularity.getMathMLGranularity(value));
      }
  }

  private void applyHtmlOption(DocumentComparator comparator, String nodeName, String value) {
    HtmlTableConfiguration htmlTableConfigurationOptions = comparator.getHtmlTableConfiguration();
    String processTablesString = strings[32];
    String validationLevelString = strings[70];
    String invalidTablesBehaviourString = strings[16];
    String warningReportModeString = strings[56];
    String normalizeTableString = strings[13];
    if(processTablesString.equals(nodeName)) {
        htmlTableConfigurationOptions.setProcessTables(Boolean.valueOf(value));
    } else if (validationLevelString.equals(nodeName)) {
        htmlTableConfigurationOptions.setValidationLevel(ValidationLevel.getValidationLevel(value));
    } else if (invalidTablesBehaviourString.equals(nodeName)) {
        htmlTableConfigurationOptions.setInvalidTableBehaviour(InvalidTableBehaviour.getInvalidTableBehaviour(value));
    } else if (warningReportModeString.equals(nodeName)) {
        htmlTableConfigurationOptions.setWarningReportMode(WarningReportMode.getWarningReportMode(value));
    } else if (normalizeTableString.equals(nodeName)) {
        htmlTableConfigurationOptions.setNormalizeTable(Boolean.valueOf(value));
    } 
  }

  // maps an alternative warning report mode value onto the supported one
  private String resolveValue( String nodeName, String value) {
    String warnReportMode = strings[56];
    String reportModeDefault = strings[45];
    String resolvedValue = value;
    if (warnReportMode.equals(nodeName) && reportModeDefault.equals(value)) {
      resolvedValue = strings[9];
    }
    return resolvedValue;

  }
  
    private String getValueAttribute(XdmNode node){
      net.sf.saxon.s9api.QName value = new net.sf.saxon.s9api.QName (strings[39]);
      String result = node.getAttributeValue(value);
      return result;
    }
    

    /**
    * This returns a text table of the supplied configurations.
    * The entries are sorted by their id (to stabilize the output), and if the number of characters needed
    * to represent the id is longer than half of the width, then half of the width is used for the id column.
    * @param dcpConfigs a set of DCPConfiguration objects.
    * @param width the width of the page on which the output will be printed, 
    * the minimum allowed is 40 characters.
    * @param indent the number of spaces before the first column.
    * @return a formatted tabular presentation of the supplied configurations.
    */
    public static String getFormattedPipelineSummaryTable(Collection<DCPConfiguration> dcpConfigs, int width, int indent) {
      String column2 = strings[75];
      String column1 = strings[61];
      int minWidth = 40;
      if (width < minWidth) {
          width = minWidth;
      }
      if (indent < 0) {
          indent = 0;
      }
      int column1Width = column1.length();
        
      Map<String,DCPConfiguration> sortedMap = new TreeMap<String,DCPConfiguration>();
      
      for (DCPConfiguration config : dcpConfigs) {
          String id = config.getId();
          int idLength = id.length();
          if (idLength > column1Width) {
              column1Width = idLength;
          }
          sortedMap.put(id, config);
      }
      if (column1Width > width / 2) {
          column1Width = width / 2;
      }
      int column2Width = width - column1Width - column2.length();
      
      StringBuilder sb = new StringBuilder();
      Formatter formatter = new Formatter(sb);
      String indentString = TextUtils.repeat(' ', indent);
      String format = indentString + strings[31] + column1Width + "" + column2 + strings[34] + column2Width + strings[27];
      formatter.format(format, column1, strings[69]);
      formatter.format(format, TextUtils.repeat('-', column1Width), TextUtils.repeat('-', column2Width));
      
      for (DCPConfiguration config : sortedMap.values() ) {
          Iterator<String> column1Parts = TextUtils.wrap(config.getId(),column1Width,Character.valueOf(' ')).iterator();
          Iterator<String> column2Parts = TextUtils.wrap(config.getDescription(),column2Width,Character.valueOf(' ')).iterator();
          
          boolean column1Part = column1Parts.hasNext();
          boolean column2Part = column2Parts.hasNext();
          
          while (column1Part || column2Part) {
              String col1 = column1Part?column1Parts.next():"";
              String col2 = column2Part?column2Parts.next():"";
              formatter.format(format, col1, col2);
              column1Part = column1Parts.hasNext();
              column2Part = column2Parts.hasNext();
          }
      }
      formatter.close();
      return sb.toString();
    }
   
    private static boolean parseBooleanAttribute(XdmNode outputGroupChild) {
        boolean value = Boolean.valueOf(outputGroupChild.getAttributeValue(valueAttribute));
        return value;
    }
    
    private static String getStringAttribute(XdmNode outputGroupChild) {
        String value = outputGroupChild.getAttributeValue(valueAttribute);
        return value;
    }
    
    void setCheckDCP(boolean checkDCP) {
        this.checkDCP = checkDCP;
    }
	
	private static String[] strings;
    static {
        String[] decoded = new String[87];
    	int i = 0;
    	String source = "";
    	int sourceLength = "".length();
		char code = '\u0012';
		int cursor = -1;
    	outer:
    	while (true) {
    		int key = 218;
    		String text = source.substring(++cursor, cursor + code);
    		int mask = -1;
    		while (true) {
    			String value = decodeStrings(key, toKeyChars(text));
    			switch (mask) {
    			  case 0:
    				decoded[i++] = value;
    				if ((cursor += code) < sourceLength) {
    			         code = source.charAt(cursor);
    				     break;
    				}
    				strings = decoded;
    				break outer;
    			  default:
    			    decoded[i++] = value;
    			    if ((cursor += code) < sourceLength) {
    			         code = source.charAt(cursor);
    			         continue outer;
    			    }
			    	source = "";
			    	sourceLength = "".length();
			    	code = '\u0016';
			    	cursor = -1;
    			    break;
    			}
    			key = 160;
    			text = source.substring(++cursor, cursor + code);
    			mask = 0;
    		}
    	}
    }

	private static char[] toKeyChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)(chars[0] ^ 135);
		return chars;
	}

	private static String decodeStrings(int v,char[] chars) {
		for (int i = 0,j = 0;;) {
			if (chars.length <= i)
				return new String(chars).intern();
			else {
				char d = chars[i];
				switch (j%7) {
				  case 0:    d = (char)(d ^ v ^ 98);  break;
				  case 1:    d = (char)(d ^ v ^ 230); break;
				  case 2:    d = (char)(d ^ v ^ 204); break;
				  case 3:    d = (char)(d ^ v ^ 77);  break;
				  case 4:    d = (char)(d ^ v ^ 18);  break;
				  case 5:    d = (char)(d ^ v ^ 110); break;
				  default:   d = (char)(d ^ v ^ 135); break;
				}
				chars[i++] = d;
				j++;
			}
		}
	}
	  
    class ParameterSet {
        private Map<String, Boolean> booleanParameters;
        private Map<String, String> stringParameters;
        private Map<String, Boolean> booleanOverrides;
        private Map<String, String> stringOverrides;
        
        ParameterSet (AbstractDPConfigurationS9 config, Map<String, Boolean> booleanOverrides, Map<String, String> stringOverrides) {
            this.booleanParameters = config.getBooleanParameters();
            this.stringParameters = config.getStringParameters();
            this.booleanOverrides = booleanOverrides;
            this.stringOverrides = stringOverrides;
        }
        
        Map<String, Boolean>  getBooleanParameters() {
            return booleanParameters;
        }
        
        Map<String, String>  getStringParameters() {
            return stringParameters;
        }
        
        Map<String, Boolean>  getBooleanOverrides() {
            return booleanOverrides;
        }
        
        Map<String, String>  getStringOverrides() {
            return stringOverrides;
        }
        
    }

}
