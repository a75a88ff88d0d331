package com.lorsatia.cores9api;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.factory.XmlFactoryLoader;
import com.lorsatia.clark.SaxonLicense;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.clark.TextUtils;
import com.lorsatia.core.ComparatorInstantiationException;
import com.lorsatia.core.FeatureNotRecognizedException;
import com.lorsatia.core.FeatureSettingNotSupportedException;
import com.lorsatia.core.FilterClassIncompatibilityException;
import com.lorsatia.core.FilterClassInstantiationException;
import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.FilterParameterizationException;
import com.lorsatia.core.InvalidPipelineException;
import com.lorsatia.core.NonUniqueParameterNameException;
import com.lorsatia.core.ParameterValueConflict;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.core.PipelineIOIdentifier;
import com.lorsatia.core.PropertyNotRecognizedException;
import com.lorsatia.core.UnknownParameterException;
import com.saxonica.config.ProfessionalConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads a pipeline configuration and builds a DXPConfigurationS9 object from it.
 * The configuration can then be used to generate a {@code PipelinedComparatorS9}.
 */
public class DXPConfigurationS9 extends AbstractDPConfigurationS9{

  private static final QName pipelineRootName;
  
  private PipelinedComparatorS9 comparator = null;
  private DPLexicalPreservation lexicalPreservation = null;
  private boolean buildPending = true;
  
  /**
   * Creates a DXPConfiguration object from a file. 
   * @param f - the file from which the configuration should be loaded.
   * @throws ParserInstantiationException 
   * @throws FileNotFoundException 
   * @throws SaxonApiException 
   * @throws InvalidPipelineException 
   */
  public DXPConfigurationS9 (File f) throws ParserInstantiationException, FileNotFoundException, SaxonApiException, InvalidPipelineException{
    loadFile(f);
  }
  
  /**
   * Creates a DXPConfiguration object from an InputSource, enabling the resolution of entities.
   * @param dxpSource - the source to load the pipeline configuration from
   * @param er - the entity resolver to use,
   * @param validate - should the pipeline file be validated?
   * @throws ParserInstantiationException 
   * @throws SaxonApiException 
   * @throws InvalidPipelineException 
   */
  public DXPConfigurationS9 (InputSource dxpSource, EntityResolver er, boolean validate) throws ParserInstantiationException, SaxonApiException, InvalidPipelineException{
    loadSource(dxpSource, er, validate);
  }

  /**
   * Creates a DXPConfiguration object from an InputSource. 
   * @param dxpSource - the pipeline source
   * @throws ParserInstantiationException 
   * @throws SaxonApiException 
   * @throws InvalidPipelineException 
   */
  public DXPConfigurationS9 (InputSource dxpSource) throws ParserInstantiationException, SaxonApiException, InvalidPipelineException {
    loadSource(dxpSource);
  }

  /**
   * Creates a DXPConfiguration object from an XdmNode. 
   * @param dxpSource - the root node of the pipeline definition
   * @throws InvalidPipelineException 
   * @throws IllegalArgumentException 
   */
  public DXPConfigurationS9 (XdmNode dxpSource) throws InvalidPipelineException, IllegalArgumentException {
    selectRootElement(dxpSource);
  }
    
  /**
   * Loads a DXP file, selecting the correct initial node within the file.
   * @param file the source of the configuration data
   * @throws ParserInstantiationException 
   * @throws FileNotFoundException 
   * @throws SaxonApiException 
   * @throws InvalidPipelineException 
   */
  @Override
  protected void loadFile(File file) throws ParserInstantiationException, FileNotFoundException, SaxonApiException, InvalidPipelineException {
    
    readFile(file);
    
    InputSource pipelineSrc = ResourceUtils.fileInputSource(file);    
    
    parseDocument(pipelineSrc, null, true);
  }
  
  @Override
  protected void loadSource(InputSource source, EntityResolver resolver, boolean validate) throws ParserInstantiationException, SaxonApiException, InvalidPipelineException {

    readSource(source);
    
    parseDocument(source, resolver, validate);
  }

  @Override
  protected void loadSource(InputSource source) throws ParserInstantiationException, SaxonApiException, InvalidPipelineException {
    
    readSource(source);
    
    parseDocument(source, null, true);
  }
  
  private void parseDocument(InputSource source, EntityResolver resolver, boolean validate) throws ParserInstantiationException, InvalidPipelineException, SaxonApiException {
    if (resolver == null) {
      resolver = createEntityResolver();
    }
    XMLReader parserUsedByBuilder = createReader(resolver, XmlFactoryLoader.loadFactory().getParserFactory());

    prepareProcessor();
    DocumentBuilder docBuilder = processor.newDocumentBuilder();

    docBuilder.setDTDValidation(validate);
    
    SAXSource infile = new SAXSource(parserUsedByBuilder, source);
    XdmNode docNode = docBuilder.build(infile);
    if (docNode.getNodeKind() == XdmNodeKind.DOCUMENT){
      selectRootElement(docNode);            
    } else {
      throw new Error(strings[27]);
    }
  }

  /**
   * prepares the stages of this pipeline for use, initialising each stage and providing handles for further config with parameters.
   * 
   * @param booleanOverrides - a Map<String, Boolean> of values that should be applied to the pipeline at runtime.
   * @param stringOverrides - a Map<String, String> of values that should be applied to the pipeline for non-boolean values. 
   * @return a non-shareable PipelinedComparatorS9 ready to use
   * @throws ClassNotFoundException 
   * @throws MalformedURLException 
   * @throws ParserInstantiationException 
   * @throws FilterClassInstantiationException 
   * @throws FilterClassIncompatibilityException 
   * @throws FilterConfigurationException 
   * @throws FilterParameterizationException 
   * @throws FeatureNotRecognizedException 
   * @throws FeatureSettingNotSupportedException 
   * @throws PropertyNotRecognizedException 
   * @throws ParameterValueConflict 
   * @throws NonUniqueParameterNameException 
   * @throws UnknownParameterException 
   * @throws ComparatorInstantiationException 
   * @throws XPathFilterParameterException 
   * @throws ConditionalFilterXPathException 
   */
  public final PipelinedComparatorS9 generate(Map<String, Boolean> booleanOverrides, Map<String, String> stringOverrides) 
throws ClassNotFoundException, MalformedURLException, ParserInstantiationException, FilterClassInstantiationException, FilterClassIncompatibilityException, 
       FilterConfigurationException, FilterParameterizationException, FeatureNotRecognizedException, FeatureSettingNotSupportedException, 
              PropertyNotRecognizedException, ParameterValueConflict, NonUniqueParameterNameException, UnknownParameterException, 
              ComparatorInstantiationException, ConditionalFilterXPathException, XPathFilterParameterException {
    try {
      XMLReader parserUsedForTransform = factoryConfig.createReader();
      processor = new Processor(new SAXSource(parserUsedForTransform, new InputSource(new StringReader(strings[22]))));
      processor.setConfigurationProperty(strings[4], true);
    } catch (SaxonApiException se) {
      throw new LorsaTiaError(strings[23], se);
    }

    if(processor.getUnderlyingConfiguration() instanceof ProfessionalConfiguration ){
      ProfessionalConfiguration pc = (ProfessionalConfiguration) processor.getUnderlyingConfiguration();
      SaxonLicense.applyLicense(pc);
    } else {
      throw new LorsaTiaError(strings[16]);
    }

    if (!factoryConfig.usesSaxonParser()){
      processor.getUnderlyingConfiguration().setStyleParserClass(strings[2]);
      processor.getUnderlyingConfiguration().setSourceParserClass(strings[2]);
      if (factoryConfig.needsClassLoader()) {
        processor.getUnderlyingConfiguration().getDynamicLoader().setClassLoader(this.getClass().getClassLoader());
      }
    }

    return generate(booleanOverrides, stringOverrides, processor);
  }

  /**
   * Provides a final PipelinedComparatorS9 for work. 
   * This method reads and configures the full pipeline
   * and results in the ready PipelinedComparatorS9.
   * 
   * @param booleanOverrides - a Map<String, Boolean> of values that should be applied to the pipeline at runtime.
   * @param stringOverrides - a Map<String, String> of values that should be applied to the pipeline for non-boolean values. 
   * @param proc - the Saxon s9api Processor to use to host this pipeline
   * @return a non-shareable PipelinedComparatorS9 ready to use
   * @throws ClassNotFoundException 
   * @throws MalformedURLException 
   * @throws ParserInstantiationException 
   * @throws FilterClassInstantiationException 
   * @throws FilterClassIncompatibilityException 
   * @throws FilterConfigurationException 
   * @throws FilterParameterizationException 
   * @throws FeatureNotRecognizedException 
   * @throws FeatureSettingNotSupportedException 
   * @throws PropertyNotRecognizedException 
   * @throws ParameterValueConflict 
   * @throws NonUniqueParameterNameException 
   * @throws UnknownParameterException 
   * @throws ComparatorInstantiationException 
   * @throws XPathFilterParameterException 
   * @throws ConditionalFilterXPathException 
   */
  public final PipelinedComparatorS9 generate(Map<String, Boolean> booleanOverrides, Map<String, String> stringOverrides, Processor proc) 
throws ClassNotFoundException, MalformedURLException, ParserInstantiationException, FilterClassInstantiationException, 
       FilterClassIncompatibilityException, FilterConfigurationException, FilterParameterizationException, 
       FeatureNotRecognizedException, FeatureSettingNotSupportedException, PropertyNotRecognizedException, 
       ParameterValueConflict, NonUniqueParameterNameException, UnknownParameterException, ComparatorInstantiationException, IllegalArgumentException, ConditionalFilterXPathException, XPathFilterParameterException {

    if (proc == null) {
      throw new IllegalArgumentException(strings[3]);
    }
            
    Map<String,Object> pipeBoolOverrides;
    Map<String,Object> pipeStringOverrides;

    Map<String,Boolean> boolParameters = getBooleanParameters();
    Map<String,String> stringParameters = getStringParameters();
    
    // all parameters of the pipeline, string and boolean
    pipeStringOverrides = new HashMap<String, Object>();
    if (stringParameters != null) pipeStringOverrides.putAll(stringParameters);
    if (boolParameters != null) pipeStringOverrides.putAll(boolParameters);
    
    // all overrides supplied by the caller, string and boolean
    pipeBoolOverrides = new HashMap<String, Object>();
    if (stringOverrides != null) pipeBoolOverrides.putAll(stringOverrides);
    if (booleanOverrides != null) pipeBoolOverrides.putAll(booleanOverrides);

    if (buildPending) {
      comparator = new PipelinedComparatorS9(proc);
    }

    comparator.setOptions(strings[14], pipeStringOverrides);
    lexicalPreservation = new DPLexicalPreservation(this,
                                    this.comparator, 
                                    boolParameters, 
                                    booleanOverrides, 
                                    stringParameters, 
                                    stringOverrides);
    

    if (resolverConfig.getUriResolver() != null) {      
      boolean enableUriResolver = resolverConfig.isResolverEnabled(2);
      comparator.setURIResolver(resolverConfig.getUriResolver(), enableUriResolver);
    }
            
    FilterStepHelper fsHelper = comparator.newFilterStepHelper();
    
    proc = comparator.getProcessor();
        
    processor = proc;
    processor.setConfigurationProperty(strings[4], true);
    
    FilterStep step;
    
    XdmNode element = DPFileLoader.loadNode(rootNode, strings[32]);
    if(element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD);
      while(iter.hasNext()){
        XdmNode node = (XdmNode) iter.next();
        if (node.getNodeKind() == XdmNodeKind.ELEMENT){          
          QName name = node.getNodeName();
          QName att = new QName(strings[30]);
          String templateParam = node.getAttributeValue(att); 
        
          if(strings[34].equalsIgnoreCase(name.getLocalName())){
            comparator.setTransformerConfigurationOption(templateParam, resolveValue(node, boolParameters, booleanOverrides));
          } else if(strings[8].equalsIgnoreCase(name.getLocalName())){
            comparator.setTransformerConfigurationOption(templateParam, resolveValue(node, stringParameters, stringOverrides));
          }
        }     
      }            
    }

    FilterChain filters;
    if (!buildPending) {
      if (comparator.getInputFilters() != null) filters = comparator.getInputFilters();
      else filters = fsHelper.newFilterChain();
    } else {
      filters = fsHelper.newFilterChain();
    }
    
    // Input A constructed here
    element = DPFileLoader.loadNode(rootNode, strings[0]);
    if(element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, context);
      int count = -1;
      while(iter.hasNext()){
        count++;
        XdmNode node = (XdmNode) iter.next();
        if (buildPending) {
          step = createStep(node, boolParameters, booleanOverrides, stringParameters, stringOverrides, proc, PipelineIOIdentifier.INPUT_A, count, fsHelper);  
        } else {
          step = filters.getStep(count);
          configureStep(step, node, boolParameters, booleanOverrides, stringParameters, stringOverrides, PipelineIOIdentifier.INPUT_A, count);
        }
        step.setEnabled(resolveEnabled(node, boolParameters, booleanOverrides, stringParameters, stringOverrides));
        if (buildPending) {
          try {
            filters.addStep(step);
          } catch (DuplicateStepNameException e) {
            throw new LorsaTiaError(strings[36], e);
          }
        }
      }
    } 
    
    FilterChain input1Filters;
    if (!buildPending && comparator.getInput1Filters() != null) input1Filters = comparator.getInput1Filters();
    else input1Filters = fsHelper.newFilterChain();
    
    element = DPFileLoader.loadNode(rootNode, strings[24]);
    if(element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, context);
      int count = -1;
      while(iter.hasNext()){
        count++;
        XdmNode node = (XdmNode) iter.next();
        if (buildPending) {
          step = createStep(node, boolParameters, booleanOverrides, stringParameters, stringOverrides, proc, PipelineIOIdentifier.INPUT_A, count, fsHelper);            
        } else {
          step = input1Filters.getStep(count);
          configureStep(step, node, boolParameters, booleanOverrides, stringParameters, stringOverrides, PipelineIOIdentifier.INPUT_A, count);
        }
        step.setEnabled(resolveEnabled(node, boolParameters, booleanOverrides, stringParameters, stringOverrides));
        if (buildPending) {
          try {
            input1Filters.addStep(step);
          } catch (DuplicateStepNameException e) {
            throw new LorsaTiaError(strings[33], e);
          }
        }
      }
    }
    
    FilterChain input2Filters;
    if (!buildPending && comparator.getInput2Filters() != null) input2Filters = comparator.getInput2Filters();
    else input2Filters = fsHelper.newFilterChain();
    
    element = DPFileLoader.loadNode(rootNode, strings[29]);
    if (element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, context);
      int count = -1;
      while(iter.hasNext()){
        count++;
        XdmNode node = (XdmNode) iter.next();
        if (buildPending) {
          step = createStep(node, boolParameters, booleanOverrides, stringParameters, stringOverrides, proc, PipelineIOIdentifier.INPUT_B, count, fsHelper);            
        } else {
          step = input2Filters.getStep(count);
          configureStep(step, node, boolParameters, booleanOverrides, stringParameters, stringOverrides, PipelineIOIdentifier.INPUT_B, count);
        }
        step.setEnabled(resolveEnabled(node, boolParameters, booleanOverrides, stringParameters, stringOverrides));
        if (buildPending) {
          try {
            input2Filters.addStep(step);
          } catch (DuplicateStepNameException e) {
            throw new LorsaTiaError(strings[20], e);
          }
        }
      }
    }

    // The lexical preservation stage, if it has been defined.
    element = DPFileLoader.loadNode(rootNode, strings[28]);
    lexicalPreservation.configure(element);
    FilterChain outputFilters;
    if (!buildPending && comparator.getOutputFilters() != null) {
      outputFilters = comparator.getOutputFilters();
    } else {
      outputFilters = fsHelper.newFilterChain();      
    }
    
    // find the output transforms   
    element = DPFileLoader.loadNode(rootNode, strings[15]);
    if(element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, context);
      int count = -1;
      while(iter.hasNext()){
        count++;
        XdmNode node = (XdmNode) iter.next();
        if (buildPending) {
          step = createStep(node, boolParameters, booleanOverrides, stringParameters, stringOverrides, proc, PipelineIOIdentifier.RESULT, count, fsHelper);            
        } else {
          step = outputFilters.getStep(count);
          configureStep(step, node, boolParameters, booleanOverrides, stringParameters, stringOverrides, PipelineIOIdentifier.RESULT, count);
        }
        step.setEnabled(resolveEnabled(node, boolParameters, booleanOverrides, stringParameters, stringOverrides));
        if (buildPending) {
          try {
            outputFilters.addStep(step);
          } catch (DuplicateStepNameException e) {
            throw new LorsaTiaError(strings[31], e);
          }
        }
      }
    }
    
    // Comparator features specified by the pipeline
    element = DPFileLoader.loadNode(rootNode, strings[1]);
    if (element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, featureElement);
      while(iter.hasNext()){
        XdmNode node = (XdmNode)iter.next();
        String name = node.getAttributeValue(nameAttribute);
        boolean trueFalse = (Boolean) resolveValue(node, pipeStringOverrides, pipeBoolOverrides);
        comparator.setComparatorFeature(name, trueFalse);
      }
    }
    
    // Comparator properties specified by the pipeline
    element = DPFileLoader.loadNode(rootNode, strings[9]);
    if (element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, propertyElement);
      while (iter.hasNext()){
        XdmNode node = (XdmNode)iter.next();
        
        String name = node.getAttributeValue(nameAttribute);
        Object value = resolveValue(node, pipeStringOverrides, pipeBoolOverrides);
        
        comparator.setComparatorProperty(name, value);          
      }
    }

    // Output property settings for the underlying Saxon Serializer
    element = DPFileLoader.loadNode(rootNode, strings[6]);
    if (element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, propertyElement);
      while (iter.hasNext()){
        XdmNode node = (XdmNode)iter.next();    

        String name = node.getAttributeValue(nameAttribute);

        Serializer.Property prop = null;
        try {
          prop = Serializer.Property.valueOf(name);
        } catch (IllegalArgumentException e1) {
          
          String enumName = name.toUpperCase().replace('-', '_' );
          try {
            prop = Serializer.Property.valueOf(enumName);
          } catch (IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[13]);
            sb.append(name);
            sb.append(strings[10]);
            throw new PropertyNotRecognizedException(sb.toString(), e, name);
          }              
        }
        Object value = resolveValue(node, pipeStringOverrides, pipeBoolOverrides);

        comparator.setOutputProperty(prop, (String)value);
      }
    }
    
    // Parser feature settings required by the pipeline
    element = DPFileLoader.loadNode(rootNode, strings[11]);
    if (element != null){
      XdmSequenceIterator iter = element.axisIterator(Axis.CHILD, featureElement);
      while(iter.hasNext()){
        XdmNode node = (XdmNode)iter.next();
        String name = node.getAttributeValue(nameAttribute);
        boolean value = (Boolean) resolveValue(node, pipeStringOverrides, pipeBoolOverrides);
        
        comparator.setParserFeature(name, value);
      }
    }
    
    if (filters.length() > 0) comparator.setInputFilters(filters);            
    
    if (input1Filters.length() > 0) comparator.setInput1Filters(input1Filters);            

    if (input2Filters.length() > 0) comparator.setInput2Filters(input2Filters);            

    comparator.setOutputFilters(outputFilters);    
    buildPending = false;
    return comparator;
  }

  
  /**
   * Is the current configuration configured as a Core pipeline? Or is it a pipeline which will allow
   * other comparator types to be set?
   * <p>
   * @return A boolean which is true if the configuration is for Core only.
   */
  @Override
  public boolean isCorePipeline(){    
    return rootNode.getNodeName().equals(pipelineRootName);
  }
  

  /**
   * Returns the file extension recorded by the pipeline configuration, or the
   * default extension when none is recorded.
   * <p>
   * @return the file extension listed by the pipeline configuration.
   */
  @Override
  public String getFileExtension(){
    String extension = strings[5];
    XdmNode element = DPFileLoader.loadNode(rootNode, strings[18]);
    if (element != null) {
      extension=element.getAttributeValue(extensionAttribute);
    }
    if (extension == null || "".equals(extension)) {
      extension = strings[5];
    } else if(!extension.startsWith("")){
      extension = "" + extension;
    }
    return extension;
  }
  
  /**
   * Returns a comparator (PipelinedComparatorS9) ready for use as specified by the pipeline configuration. The 
   * underlying comparator type will be an S9 version.
   * 
   * <p>
   * This is simpler than the call to generate(m, m) which allows for some minor
   * overwriting of the pipeline configuration on the fly.
   * </p>
   * 
   * @return a non-sharable configured comparator for reuse.
   * @throws ClassNotFoundException 
   * @throws MalformedURLException 
   * @throws ParserInstantiationException 
   * @throws FilterClassInstantiationException 
   * @throws FilterClassIncompatibilityException 
   * @throws FilterConfigurationException 
   * @throws FilterParameterizationException 
   * @throws FeatureNotRecognizedException 
   * @throws FeatureSettingNotSupportedException 
   * @throws PropertyNotRecognizedException 
   * @throws ParameterValueConflict 
   * @throws NonUniqueParameterNameException 
   * @throws UnknownParameterException 
   * @throws ComparatorInstantiationException 
   * @throws XPathFilterParameterException 
   * @throws ConditionalFilterXPathException 
   */  
  public final PipelinedComparatorS9 generate()throws ClassNotFoundException, MalformedURLException,
      ParserInstantiationException, FilterClassInstantiationException, FilterClassIncompatibilityException,
      FilterConfigurationException, FilterParameterizationException, FeatureNotRecognizedException, FeatureSettingNotSupportedException,
             PropertyNotRecognizedException, ParameterValueConflict, NonUniqueParameterNameException, UnknownParameterException, ComparatorInstantiationException, ConditionalFilterXPathException, XPathFilterParameterException {
    return generate(null, null);
  }

  
  
  /**
   * Provides a formatted table describing the pipeline configurations provided.
   * <p>
   * The ID of the pipeline and its description are taken from the configuration.
   * <p>
   * @param dxpConfigs - a collection of DXPConfigurationS9 pipelines.
   * @param width - the maximum length of each line, output will be formatted in accordance with this limit
   * @param indent - the number of characters to indent the whole table by, if just formatting for the console this can be zero.
   * @return a formatted table listing the pipelines in the provided collection.
   */
  public static String getFormattedPipelineSummaryTable (Collection<DXPConfigurationS9> dxpConfigs, int width, int indent) {
    String lineTitle = strings[7];
    String descString = strings[26];
    
    //ensure we have a minimum width
    if (width < 40) width = 40;
    
    if (indent < 0) indent = 0;
    
    // check length of stage names to see if we need more width on the left, or right
    // we will take this from the max len stage name and check len for max against 1/2
    // if max > 1/2 then just force 1/2.
    int idColumn, maxStageNameLen = lineTitle.length();
    Map<String, DXPConfigurationS9> mapOfNames = new TreeMap<String, DXPConfigurationS9>();
    for (DXPConfigurationS9 pipeline : dxpConfigs){
      String pipeName = pipeline.getId();
      int pipeNameLen = pipeName.length();
      if (pipeNameLen > maxStageNameLen) maxStageNameLen = pipeNameLen;
      mapOfNames.put(pipeName, pipeline);
    }
    
    // If the stage name column max is longer than or equal to half the line length
    // then just partition the columns even.
    if (maxStageNameLen >= width/2) idColumn = width / 2;
    else idColumn = maxStageNameLen;
    
    //remainder of line for description column
    int descColumn = width - idColumn - strings[21].length();
    
    StringBuilder table = new StringBuilder();
    Formatter f = new Formatter(table);
        
    String lineFormat = TextUtils.repeat(' ', indent) + strings[12]+idColumn+""+strings[21]+strings[39]+ descColumn + strings[37];
    f.format(lineFormat, lineTitle, descString);
    f.format(lineFormat, TextUtils.repeat('-', idColumn), TextUtils.repeat('-', descColumn));

    for (DXPConfigurationS9 pipe : mapOfNames.values()){
      Iterator<String> nameIt = TextUtils.wrap(pipe.getId(), idColumn, ' ').iterator();
      Iterator<String> descIt = TextUtils.wrap(pipe.getDescription(), descColumn, ' ').iterator();
      
      for (boolean more = (nameIt.hasNext() || descIt.hasNext()); more;) {
        String nextName = "", nextDesc = "";
        if(nameIt.hasNext()) nextName = nameIt.next();
        if(descIt.hasNext()) nextDesc = descIt.next();
        f.format(lineFormat, nextName, nextDesc);
        more = (nameIt.hasNext() || descIt.hasNext());
      }
    }
    
    f.close();
    
    return table.toString();
  }
  
  
  /**
   * Returns an entity resolver, or null when the required resource cannot be found.
   * @return
   */
  private EntityResolver createEntityResolver() {
    if(ResourceUtils.findResource(strings[38], this) == null){
      return null; 
    }
    return new DXPEntityResolver();
  }
  
  
  private void selectRootElement(XdmNode docNode) throws InvalidPipelineException, IllegalArgumentException{
    if (docNode.getNodeKind() == XdmNodeKind.DOCUMENT) {
      XdmSequenceIterator iterator = docNode.axisIterator(Axis.CHILD);
      while (iterator.hasNext()) {
        XdmNode curNode = (XdmNode)iterator.next();
        if (curNode.getNodeKind() == XdmNodeKind.ELEMENT) {
          this.rootNode = curNode;
          return;
        }
      }
      throw new InvalidPipelineException(strings[35]);
    } else if ((docNode.getNodeKind() == XdmNodeKind.ELEMENT)){
      if (docNode.getNodeName().equals(pipelineRootName)) {
        this.rootNode = docNode;
      } else {
        throw new InvalidPipelineException(strings[25]);
      }
    } else { throw new IllegalArgumentException(strings[19]);
    }   
  }
  
  //See static initializer to see the strings that have been split off into this array
  private final static String [] strings;
  static{
    // Decodes the packed string table: first chunk with key 172, second chunk with key 226
    String[] unpacked = new String[40];
    int index = 0;
    String packed = "";
    int len = packed.length();
    char number = '\f';
    int nextStart = -1;
    outer:
    while (true){
      int key = 172;
      nextStart++;
      String next = packed.substring(nextStart, nextStart+number);
      boolean secondChunk = false;
      while (true){
        unpacked[index++] = decodeString(key, toXorChars(next));
        nextStart += number;
        if (nextStart < len) {
          number = packed.charAt(nextStart);
          if (!secondChunk) {
            continue outer;
          }
        } else if (secondChunk) {
          break outer;
        } else {
          packed = "";
          len = packed.length();
          number = '\f';
          nextStart = -1;
        }
        key = 226;
        nextStart++;
        next = packed.substring(nextStart, nextStart+number);
        secondChunk = true;
      }
    }
    strings = unpacked;
    pipelineRootName = new QName(strings[17]);
  }
  private static char [] toXorChars(String s){
    char [] r = s.toCharArray();
    if (r.length < 2) {
      r[0] ^= 0xb5;
    }
    return r;
  }
  private static String decodeString(int key, char[] chars){
    for (int i=0; i < chars.length; i++){
      int xor1;
      switch(i%7){
        case 0: xor1 = 169; break;
        case 1: xor1 = + 20; break;
        case 2: xor1 = + 10; break;
        case 3: xor1 = + 188; break;
        case 4: xor1 = + 127; break;
        case 5: xor1 = + 206; break;
        default: xor1 = + 181; break;
      }
      chars[i] ^= (xor1 ^ key);
    }
    return new String(chars).intern();
  }
}
