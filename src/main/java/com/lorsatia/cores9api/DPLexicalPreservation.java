/*
 * Turns a lexical-preservation configuration element, held as a Saxon XdmNode tree, into a
 * LexicalPreservationConfig and passes it to the comparator. configure is the entry point.
 * buildConfig picks a preset, a default output type and a default processing mode from the preset
 * child. applySettings then walks two child selections and sets per-construct flags, output types
 * and processing modes on the same config object. Every value goes through readValue, which reads
 * an attribute in plain mode or evaluates the node as a pipeline parameter when the pipelined
 * constructor was used.
 */
package com.lorsatia.cores9api;

import com.lorsatia.core.FilterConfigurationException;
import com.lorsatia.core.NonUniqueParameterNameException;
import com.lorsatia.core.ParameterValueConflict;
import com.lorsatia.core.PipelineIOIdentifier;
import com.lorsatia.core.UnknownParameterException;
import com.lorsatia.cores9api.config.AdvancedEntityRefUsage;
import com.lorsatia.cores9api.config.DefaultAttProcessingMode;
import com.lorsatia.cores9api.config.LexicalPreservationConfig;
import com.lorsatia.cores9api.config.PreservationOutputType;
import com.lorsatia.cores9api.config.PreservationProcessingMode;
import com.lorsatia.cores9api.config.PresetPreservationMode;
import com.lorsatia.cores9api.internals.CommonComparator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * Has two construction modes. Only the pipelined one sets dxpConfig and both parameter maps, so
 * everything that touches them must first check usesPipeline.
 */
class DPLexicalPreservation {
    
    /**
     * Receives the finished config. The constructors store either a DocumentComparator or a
     * PipelinedComparatorS9 here, so both must be assignable to CommonComparator.
     */
    private final CommonComparator comparator;
    /**
     * Chooses the branch in readValue. Only the pipelined constructor sets it to true.
     */
    private boolean usesPipeline = false;
    private DXPConfigurationS9 dxpConfig = null;
    /**
     * Holds the merged parameter values that mergeParams filled. It stays null in plain mode.
     */
    private Map<String, Object> paramValues = null;
    /**
     * Holds the merged overrides that are passed to evaluateParam alongside paramValues. It stays
     * null in plain mode.
     */
    private Map<String, Object> paramOverrides = null;

    /**
     * Is filled once by the static block below. Several named fields read the same slot, so those
     * names always compare equal to each other.
     */
    private static final  String[] constants;

    // Decodes the table of element names and message fragments.
    static {
        // Has 31 slots, matching the highest index, 30, that the fields below read.
        final String[] holdValues = new String[31];
        int arrayIndex = 0;
        String s = "";
        int sLength = ""
                .length();
        // Holds the length of the next segment to decode. After each segment, the character right
        // after it is read as the length of the following segment.
        char decodeLimit = '\b';
        int sIndex = -1;
        // Each pass of the outer loop decodes one segment of the first source string with key 26.
        // When that source runs out, control stays in the inner loop, which decodes the second
        // source with key 28.
        outer: while (true) {
            int key = 26;
            sIndex++;
            String subS = s.substring(sIndex, sIndex + decodeLimit);
            // A value of -1 marks a segment from the first source and 0 marks one from the second,
            // which selects the switch branch below.
            int pass = -1;
            while (true) {
                final String value = decodeString(key, toXorChars(subS));
                switch (pass) {
                    case 0:
                        holdValues[arrayIndex++] = value;
                        // Now points at the length character after the segment. Reaching the end
                        // means the second source is exhausted.
                        if ((sIndex += decodeLimit) < sLength) {
                            decodeLimit = s.charAt(sIndex);
                            break;
                        }
                        // This is the only assignment, made once after the last segment, as a
                        // static final field requires.
                        constants = holdValues;
                        break outer;
                    default:
                        holdValues[arrayIndex++] = value;
                        if ((sIndex += decodeLimit) < sLength) {
                            decodeLimit = s.charAt(sIndex);
                            continue outer;
                        }
                        // Switches to the second source with a first segment length of 21.
                        // Resetting to -1 makes the increment below land on index 0.
                        s = "";
                        sLength = ""
                                .length();
                        decodeLimit = '\u0015';
                        sIndex = -1;
                        break;
                }
                // Every later segment of the second source uses key 28 and loops here via pass 0
                // instead of returning to the outer loop.
                key = 28;
                sIndex++;
                subS = s.substring(sIndex, sIndex + decodeLimit);
                pass = 0;
            }
        }
    }

    /**
     * Each name is a fixed slot of constants. The same slots for output type and processing mode
     * serve both the preset defaults and the per-construct settings.
     */
    private static final  String DEFAULT_PROCESSING_MODE = constants[10];
	private static final  String DEFAULT_OUTPUT_TYPE = constants[1];
	private static final  String PRESET = constants[9];
	private static final  String VALUE_NODE_ATT_NAME = constants[7];
	private static final  String IS_SPECIFIED_NODE_NAME = constants[8];
	private static final  String ADVANCED_ENTITY_REFERENCE_USAGE = constants[17];
	private static final  String PI_AND_COMMENT_OUTPUT_TYPE = constants[15];
	private static final  String PRESERVE_COMMENTS = constants[0];
	private static final  String PRESERVE_DOCTYPE = constants[19];
	private static final  String PRESERVE_ENTITY_REFERENCE = constants[14];
	private static final  String PRESERVE_NESTED_ENTITY_REFERENCES = constants[4];
	private static final  String PRESERVE_CDATA_SECTION = constants[30];
	private static final  String PRESERVE_CONTENT_MODEL = constants[23];
	private static final  String PRESERVE_PROCESSING_INSTRUCTIONS = constants[12];
	private static final  String PRESERVE_IGNORABLE_WHITESPACE = constants[26];
	private static final  String PRESERVE_XML_DECL = constants[11];
	private static final  String PRESERVE_ENTITY_REPLACE_TEXT = constants[29];
	private static final  String PRESERVE_DEFAULT_ATTRIBUTE_INFO = constants[27];
	private static final  String PRESERVE_DOCUMENT_LOCATION = constants[20];
	/**
	 * Uses slot 3, unlike PRESERVE_NESTED_ENTITY_REFERENCES at slot 4. It is matched only as a
	 * parent name in applySettings.
	 */
	private static final  String NESTED_ENTITY_REFERENCES = constants[3];
	private static final  String CDATA = constants[30];
	private static final  String XML_DECLARATION = constants[11];
	private static final  String COMMENTS = constants[0];
	private static final  String ENTITY_REFERENCES = constants[14];
	private static final  String PROCESSING_INSTRUCTIONS = constants[12];
	private static final  String IGNORABLE_WHITESPACE = constants[26];
	private static final  String DOCTYPE = constants[19];
	private static final  String DEFAULT_ATTRIBUTE_INFO = constants[27];
	private static final  String ENTITY_REF_OUTPUT_TYPE = constants[1];
	private static final  String ENTITY_REF_PROCESSING_MODE = constants[10];
	private static final  String INFOSET_FIELDS = constants[18];
    private static final  String INFOSET = constants[28];
    
    /**
     * In plain mode readValue reads the value attribute directly, and dxpConfig and the maps stay
     * null.
     */
    protected DPLexicalPreservation(DocumentComparator comparator) {
        this.comparator = comparator;
        this.usesPipeline = false;
    }

    /**
     * mergeParams fills the two fresh maps from the boolean and string parameters and their
     * overrides. If it throws NonUniqueParameterNameException, dxpConfig and the maps are never
     * assigned.
     */
    protected DPLexicalPreservation(DXPConfigurationS9 dxpConfig,
            PipelinedComparatorS9 pc, 
            Map<String, Boolean> booleanParams,
            Map<String, Boolean> booleanOverrides,
            Map<String, String> stringParams,
            Map<String, String> stringOverrides) throws NonUniqueParameterNameException {
        this.comparator = pc;
        this.usesPipeline = true;
        final Map<String, Object> usedParams = new HashMap<>();
        final Map<String, Object> usedOverrides = new HashMap<>();
        AbstractDPConfigurationS9.mergeParams(booleanParams, booleanOverrides, stringParams, stringOverrides, usedParams, usedOverrides);
        this.dxpConfig = dxpConfig;
        this.paramValues = usedParams;
        this.paramOverrides = usedOverrides;
    }
    
    /**
     * A null node leaves the comparator untouched. buildConfig runs first, so the settings from
     * applySettings are written over the preset defaults before the config is handed on.
     */
    protected void configure(XdmNode lexicalPreservationNode) throws XPathFilterParameterException, ParameterValueConflict, UnknownParameterException, FilterConfigurationException {
        if (lexicalPreservationNode != null) {
            final LexicalPreservationConfig lpConfig = buildConfig(lexicalPreservationNode);
            applySettings(lpConfig, lexicalPreservationNode);
            this.comparator.setLexicalPreservationConfig(lpConfig);
        }
    }

    /**
     * The preset stays BASE unless the preset child has a nested-entity child that reads true. For
     * example, "true" gives NESTED_ENTITY_REF, while "yes" or a missing value gives BASE.
     */
    private LexicalPreservationConfig buildConfig(
            XdmNode lexicalPreservationNode) throws XPathFilterParameterException, ParameterValueConflict, UnknownParameterException {
        PresetPreservationMode preset = PresetPreservationMode.BASE;
        final XdmNode presetNode = DPFileLoader.selectChild(lexicalPreservationNode, PRESET); 
        if (presetNode != null) {
            final XdmNode preserveEntityRef = DPFileLoader.selectChild(presetNode, PRESERVE_NESTED_ENTITY_REFERENCES);
            // Boolean.valueOf is true only for the text "true", ignoring case. Null or any other
            // text yields false.
            if (preserveEntityRef != null && Boolean.valueOf(readValue(preserveEntityRef))) {
                preset = PresetPreservationMode.NESTED_ENTITY_REF;
            }
        }

        // The defaults below are set after construction, so they replace whatever the chosen
        // preset supplied.
        final LexicalPreservationConfig lpConfig = new LexicalPreservationConfig(preset);
        if (presetNode != null) {
            final XdmNode defOutputTypeNode = DPFileLoader.selectChild(presetNode, DEFAULT_OUTPUT_TYPE);
            if (defOutputTypeNode != null) {
                lpConfig.setDefaultOutputType(PreservationOutputType.getOutputType(readValue(defOutputTypeNode)));
            }
            final XdmNode defProcessingModeNode = DPFileLoader.selectChild(presetNode, DEFAULT_PROCESSING_MODE);
            if (defProcessingModeNode != null) {
                lpConfig.setDefaultProcessingMode(PreservationProcessingMode.getProcessingMode(readValue(defProcessingModeNode)));
            }
        }
        return lpConfig;
    }
    

    private void applySettings(LexicalPreservationConfig lpConfig, XdmNode lexicalPreservationNode) throws XPathFilterParameterException, ParameterValueConflict, UnknownParameterException, FilterConfigurationException {
        // The first pass handles only two top-level fields, advanced entity-reference usage and
        // the outer PI/comment output type. Any other name in this selection is passed over.
        final Iterator<XdmNode> infosetIterator = DPFileLoader.selectChildren(lexicalPreservationNode, INFOSET_FIELDS);
        while (infosetIterator.hasNext()) {
            final XdmNode infosetParameterNode = infosetIterator.next();

            String infosetField = infosetParameterNode.getNodeName().getLocalName();            
            String val = null;
            // The is-specified node is not read, so val stays null for it.
            if (!IS_SPECIFIED_NODE_NAME.equals(infosetField)) {
                val = (String)readValue(infosetParameterNode);
            }
            
            if (ADVANCED_ENTITY_REFERENCE_USAGE.equals(infosetField)) {
                // An unrecognised text yields null from the lookup and is rejected below, not
                // stored.
                final AdvancedEntityRefUsage ref = AdvancedEntityRefUsage.getAdvancedEntityRefUsage(val);
                if (ref != null) {
                    lpConfig.setAdvancedEntityReferenceUsage(ref);
                } else {
                    // The message joins constants[22], the rejected value and a suffix specific to
                    // this field.
                    throw new FilterConfigurationException(constants[22] + val + constants[6], null, "");
                }
            } else if (PI_AND_COMMENT_OUTPUT_TYPE.equals(infosetField)) {
                final PreservationOutputType outputType = PreservationOutputType.getOutputType(val);
                if (outputType != null) {
                    lpConfig.setOuterPiAndCommentOutputType(PreservationOutputType.getOutputType(val));
                } else {
                    throw new FilterConfigurationException(constants[22] + val + constants[24], null, "");
                } 
            } 
            
        }
        
        // In the second pass, each node is a leaf under a construct element. The leaf's local name
        // picks the kind of setting, and the parent's local name picks the construct. For example,
        // a nested-entity leaf reading "true" under the comments parent calls
        // setPreserveComments(true).
        final Iterator<XdmNode> i = DPFileLoader.selectChildren(lexicalPreservationNode, INFOSET);
        while (i.hasNext()) {
            final XdmNode infosetVal = i.next();
            String infosetValField = infosetVal.getNodeName().getLocalName();            
            // The parent's local name decides which setter runs in every branch below.
            String parentName = infosetVal.getParent().getNodeName().getLocalName();
            String val = (String)readValue(infosetVal);
            
            // A boolean flag leaf whose parent name matches none of these branches is ignored
            // without error.
            if (PRESERVE_NESTED_ENTITY_REFERENCES.equals(infosetValField)) {
                if (PRESERVE_CDATA_SECTION.equals(parentName)) {
                    lpConfig.setPreserveCDATA(Boolean.valueOf(val));
                } else if (PRESERVE_XML_DECL.equals(parentName)) {
                    lpConfig.setPreserveXMLDeclaration(Boolean.valueOf(val));
                } else if (PRESERVE_COMMENTS.equals(parentName)) {                           
                    lpConfig.setPreserveComments(Boolean.valueOf(val));
                } else if (PRESERVE_CONTENT_MODEL.equals(parentName)) {
                    lpConfig.setPreserveContentModel(Boolean.valueOf(val));
                } else if (PRESERVE_DEFAULT_ATTRIBUTE_INFO.equals(parentName)) {
                    lpConfig.setPreserveDefaultAttributeInfo(Boolean.valueOf(val));
                } else if (PRESERVE_DOCTYPE.equals(parentName)) {
                    lpConfig.setPreserveDoctype(Boolean.valueOf(val));
                } else if (PRESERVE_ENTITY_REFERENCE.equals(parentName)) {
                    lpConfig.setPreserveEntityReferences(Boolean.valueOf(val));
                } else if (PRESERVE_ENTITY_REPLACE_TEXT.equals(parentName)) {
                    lpConfig.setPreserveEntityReplacementText(Boolean.valueOf(val));
                } else if (PRESERVE_IGNORABLE_WHITESPACE.equals(parentName)) {
                    lpConfig.setPreserveIgnorableWhitespace(Boolean.valueOf(val));
                } else if (PRESERVE_DOCUMENT_LOCATION.equals(parentName)) {
                    lpConfig.setPreserveDocumentLocation(Boolean.valueOf(val));
                } else if (NESTED_ENTITY_REFERENCES.equals(parentName)) {
                    lpConfig.setPreserveNestedEntityReferences(Boolean.valueOf(val));
                } else if (PRESERVE_PROCESSING_INSTRUCTIONS.equals(parentName)) {                
                    lpConfig.setPreserveProcessingInstructions(Boolean.valueOf(val));
                }
            } else if (ENTITY_REF_OUTPUT_TYPE.equals(infosetValField)) {
                // The value is parsed before the parent is checked. An invalid value therefore
                // throws even when the parent name would have matched nothing.
                final PreservationOutputType outputType = PreservationOutputType.getOutputType(val);
                if (outputType != null) {
                    if (CDATA.equals(parentName)) {
                        lpConfig.setCDATAOutputType(outputType);
                    } else if (XML_DECLARATION.equals(parentName)) {
                        lpConfig.setXMLDeclarationOutputType(outputType);
                    } else if (COMMENTS.equals(parentName)) {
                        lpConfig.setCommentOutputType(outputType);
                    } else if (DEFAULT_ATTRIBUTE_INFO.equals(parentName)) {
                        lpConfig.setDefaultAttributeInfoOutputType(outputType);
                    } else if (DOCTYPE.equals(parentName)) {
                        lpConfig.setDoctypeOutputType(outputType);
                    } else if (ENTITY_REFERENCES.equals(parentName)) {
                        lpConfig.setEntityRefOutputType(outputType);
                    } else if (PROCESSING_INSTRUCTIONS.equals(parentName)) {
                        lpConfig.setProcessingInstructionOutputType(outputType);
                    } else if (IGNORABLE_WHITESPACE.equals(parentName)) {
                        lpConfig.setIgnorableWhitespaceOutputType(outputType);
                    }
                } else {                    
                    throw new FilterConfigurationException(constants[22] + val + constants[13] + parentName, null, "");
                }
            } else if (ENTITY_REF_PROCESSING_MODE.equals(infosetValField)) {
                // Reaching the construct branches requires val to parse as a
                // PreservationProcessingMode first, including for default attribute info.
                final PreservationProcessingMode processingMode = PreservationProcessingMode.getProcessingMode(val);
                if (processingMode != null) {
                    if (CDATA.equals(parentName)) {
                        lpConfig.setCDATAProcessingMode(processingMode);
                    } else if (XML_DECLARATION.equals(parentName)) {
                        lpConfig.setXMLDeclarationProcessingMode(processingMode);
                    } else if (COMMENTS.equals(parentName)) {
                        lpConfig.setCommentProcessingMode(processingMode);
                    } else if (DEFAULT_ATTRIBUTE_INFO.equals(parentName)) {
                        // Default attribute info parses the same text again with its own enum. A
                        // value valid for PreservationProcessingMode but not for
                        // DefaultAttProcessingMode throws here.
                        final DefaultAttProcessingMode attProcessingMode =  DefaultAttProcessingMode.getDefaultAttProcessingMode(val);
                        if (attProcessingMode != null) {
                            lpConfig.setDefaultAttributeInfoProcessingMode(attProcessingMode);
                        } else {
                            throw new FilterConfigurationException(constants[22] + val + constants[25] + parentName, null, "");
                        }
                    } else if (DOCTYPE.equals(parentName)) {
                        lpConfig.setDoctypeProcessingMode(PreservationProcessingMode.getProcessingMode(val));
                    } else if (ENTITY_REFERENCES.equals(parentName)) {
                        lpConfig.setEntityRefProcessingMode(PreservationProcessingMode.getProcessingMode(val));
                    } else if (PROCESSING_INSTRUCTIONS.equals(parentName)) {
                        lpConfig.setProcessingInstructionProcessingMode(PreservationProcessingMode.getProcessingMode(val));
                    } else if (IGNORABLE_WHITESPACE.equals(parentName)) {
                        lpConfig.setIgnorableWhitespaceProcessingMode(PreservationProcessingMode.getProcessingMode(val));
                    } 
                } else {
                    throw new FilterConfigurationException(constants[22] + val + constants[21] + parentName, null, "");
                }
            } else {
                // An unexpected leaf name throws an unchecked RuntimeException rather than
                // FilterConfigurationException, so it escapes callers that catch only the declared
                // exceptions.
                throw new RuntimeException(constants[5] + infosetValField + "");
            }
        }
    }
    
    
    /**
     * Returns the node's value as text from one of two sources, depending on usesPipeline.
     */
    private String readValue(XdmNode node) throws XPathFilterParameterException, ParameterValueConflict, UnknownParameterException  {
        if (usesPipeline) {
            // The evaluation uses the RESULT identifier with index 0. Booleans are mapped to the
            // two fixed strings in constants[16] and constants[2], strings pass through unchanged,
            // and anything else goes through toString.
            final Object o = dxpConfig.evaluateParam(node, paramValues, paramOverrides, PipelineIOIdentifier.RESULT, 0);
            if (o instanceof Boolean) {
                if ((Boolean)o) {
                    return constants[16];
                } else {
                    return constants[2];
                }
            } else if (o instanceof String) { 
                return (String)o;
            } else {
                return o.toString();
            }
        } else {
            // Reads the unqualified attribute named by VALUE_NODE_ATT_NAME. Saxon returns null
            // when it is absent, and that null then reads as false in Boolean.valueOf.
            return node.getAttributeValue(new QName(VALUE_NODE_ATT_NAME));
        }
    }

    /**
     * A one-character segment is XORed with 0x45 before decodeString. Longer segments pass through
     * unchanged.
     */
    private static char[] toXorChars(String subS) {
        final char[] chars = subS.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    /**
     * XORs each character with the key combined with one of seven values cycling on j%7. For
     * example, j=8 gives j%7=1, so with key 26 the mask is 26^199=221. intern lets equal results
     * share one instance.
     */
    private static String decodeString(int i, char[] cArray) {
        for (int j=0; cArray.length > j; j++) {
            cArray[j] = (char) ((cArray[j]) ^ (i^ (j%7 == 0 ? 82 : (j%7 == 1 ? 199 : (j%7 == 2 ? 228: (j%7 == 3 ? 28 : (j%7 == 4 ? 161 : (j%7 == 5 ? 86 : 69)))))) ));
        }
        return (new String(cArray)).intern();
    }

}
