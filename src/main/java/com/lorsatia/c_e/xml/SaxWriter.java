/*
 * Streams a diff result held in a DefaultChangeListener to a SAX ContentHandler as one document.
 * write starts the document, declares prefix mappings built from the config's resolver, emits the
 * root element at index 0, and walks its children by index. Changed or moved children take their
 * content from one of two XmlDiffProcessor sides through a match index, and group nodes are
 * wrapped in two value elements. Names, types and URIs added to the markup come from a static
 * string table built once at class load. Several branches also read the static
 * StyleReference.singleMode flag on each call.
 */
package com.lorsatia.c_e.xml;

import com.lorsatia.attributes.Attribute;
import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.core.Element;
import com.lorsatia.attributes.StringConstants;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Helper class for writing the contents of a DefaultChangeListener to a SAX
 * ContentHandler.
 */
public class SaxWriter {

    /**
     * Receives every event; it stays null until setHandler is called, so write needs setHandler
     * first.
     */
    private ContentHandler handler;
    /**
     * Built once by buildPrefixMap; startPrefixMappings and endPrefixMappings read each key as a
     * prefix and each value as a URI.
     */
    private HashMap<String, String> prefixes;
    /**
     * Set on each write call so that the start and end of the extra prefix mapping stay paired.
     */
    private boolean includeNamespaces;
    
    
    /**
     * Returned by uriForPrefix for an empty prefix.
     */
    private String defaultNamespace = "";
    /**
     * Keys equal to this are skipped when mappings are ended, though not when they are started.
     */
    private String defaultPrefix;
    /**
     * Supplies the resolver, the matcher, and the node and attribute stores used to resolve names
     * to indices.
     */
    private DeltaConfig config;

    
 /**
  * Twenty strings filled once at class load; every use elsewhere picks an entry by a fixed index,
  * and the highest index read is 19.
  */
 static private final String [] constants;
 static
  {
  // Segments are read from a source string: the first has a fixed length, and each later one is
  // preceded by a char whose code gives its length.
  String constantsStr = "";
  // A twenty-first entry would throw ArrayIndexOutOfBoundsException.
  final String [] stringValues = new String[20];
  
  int numStrings=0;
  int length = constantsStr.length();
  int type = 5;
  int i=-1;
  
  outer:
  while (true)
    {
    int m = 185;
    i++;
    // Throws StringIndexOutOfBoundsException if a segment would run past the end of the source.
    String getStrType = constantsStr.substring(i, i+type);
    int c = -1;
    while (true)
      {
      String stringtype = SaxWriter.decodeString(m, toXorChars(getStrType));
      switch (c)
        {
        case 0:
          stringValues[numStrings++] = stringtype;
          i += type;
          if (i < length)
            {
            // The length char is widened to int, and i is left on it so the next i++ steps past it
            // to the segment's first char.
            type = constantsStr.charAt(i);
            break;
            }
          // Once the second source is used up, the table is complete.
          break outer;

        default:
          stringValues[numStrings++] = stringtype;
          i += type;
          if (i < length)
            {
            type = constantsStr.charAt(i);
            continue outer;
            }
          // With the first source used up, parsing restarts on a second source whose first segment
          // has length 3; i is reset to -1 so the i++ below lands on index 0.
          constantsStr = "";
          length = constantsStr.length();
          type = 3;
          i = -1;
          break;
        }
      m = 241;
      i++;
      getStrType = constantsStr.substring(i, i+type);
      c = 0;
      }
    }

  constants=stringValues;
  }
    /**
     * Blocks construction without a config, which buildPrefixMap and every write step dereference.
     */
    @SuppressWarnings("unused")
    private SaxWriter(){
        
    }
    
    
    
    /**
     * Creates a SaxWriter that can be used to write result documents using the
     * prefix-to-uri settings in the DeltaConfig.
     * 
     * @param config
     *             the delta config
     */
    public SaxWriter(DeltaConfig config) {
        // Must be assigned before buildPrefixMap, which reads config.resolver.
        this.config= config;
        defaultNamespace = "";
        prefixes = buildPrefixMap();
        defaultPrefix="";
    }

    /**
     * Generate a HashMap that enables us to lookup the preferred prefix for a 
     * given namespace name, as given by the config resolver.
     */
    private HashMap<String,String> buildPrefixMap(){
    	// With singleMode set, the loop returns on its first entry, so the map holds at most the
    	// default-namespace entry. Otherwise every resolver entry is inverted: a default of urn:a
    	// and an entry p to urn:b give a map of "" to urn:a and urn:b to p. Duplicate values keep
    	// whichever entry iterates last, and an empty value replaces the default entry.
    	boolean onlyOnce = StyleReference.singleMode;
    	HashMap<String, String> map = new HashMap<String, String>();
        String def = config.resolver.getDefaultNamespace();
        if (def != null) {
            map.put("", def);
        }
        Set<Entry<String,String>> resolverMap = config.resolver.entrySet();
        for (Entry<String, String> e : resolverMap) {
            String currentVal = e.getValue();
            String currentKey = e.getKey();
            if (onlyOnce) {
                return map;
            }
            map.put(currentVal, currentKey);
            if (onlyOnce) break;
        }
        return map;
    }

    /**
     * Returns the text before the first colon, so "a:b:c" gives "a"; without a colon it gives an
     * empty string.
     */
    private String prefixOf(String name) {
        int colIndex = name.indexOf(':');
        if (colIndex == -1) {
            return new String("");
        }
        return name.substring(0, colIndex);
    }

    /**
     * Returns the URI corresponding to the prefix, or the default namespace if
     * the prefix is empty.
     */
    private String uriForPrefix(String prefix) {
        String res;
        if (prefix.equals("")) {
            res = defaultNamespace; 
        } else {
            // Returns null when no key equals the prefix.
            res = prefixes.get(prefix);
        }
        return res;
    }

    /**
     * Splits at the first colon, so "a:b:c" gives "b:c".
     */
    private String localNameOf(String name) {
        int colIndex = name.indexOf(':');
        if (colIndex == -1)
            return name;
        else
            return name.substring(colIndex + 1);
    }
    
    /**
     * Sets the handler for output.
     */
    public void setHandler(ContentHandler handler) {
        this.handler = handler;
    }

    /**
     * Writes the contents of the DefaultChangeListener as XML SAX events.
     */
    public void write(DefaultChangeListener outputDocument, boolean namespaces) throws SAXException {
        // Calls must come in SAX order: prefix mappings open before the root starts and close
        // after the root ends, so they stay in scope for the whole tree.
        includeNamespaces = namespaces;
        handler.startDocument();
        startPrefixMappings();
        // The root is index 0; writeStart adds its extra namespace attributes only for that index.
        int root = 0;
        writeStart(root, outputDocument);
        writeChildren(root, outputDocument);
        writeEnd(root, outputDocument);
        endPrefixMappings();
        handler.endDocument();
    }

    private void writeStart(int index, DefaultChangeListener d) throws SAXException {
    	// For a namespace-aware matcher, the root gets two extra attributes of type constants[0]
    	// in namespace constants[8]. The second one's value is constants[17] when not strict and
    	// constants[3] when strict. In strict singleMode, a second copy with value constants[17]
    	// is also added, because AttributesImpl does not reject duplicate names.
    	boolean onlyOnce=StyleReference.singleMode;
        Element el = d.getElement(index);
        AttributesImpl attrs = collectAttributes(index, d);
        if (index == 0 && config.getMatcher().isNamespaceAware()) {
            attrs.addAttribute(constants[8], constants[7], constants[14], constants[0], constants[13]);
            if (!config.getMatcher().isStrict()) {
                attrs.addAttribute(constants[8], constants[6], constants[19], constants[0], constants[17]);
            } else {
                attrs.addAttribute(constants[8], constants[6], constants[19], constants[0], constants[3]);
                if (onlyOnce) {
                    attrs.addAttribute(constants[8], constants[6], constants[19], constants[0], constants[17]);
                }
            }
        }
        // Names come straight from the Element; prefixOf and localNameOf are not consulted.
        handler.startElement(el.getNamespaceUri(), el.getLocalName(), el.getQualifiedName(), attrs);
    }

    private void writeEnd(int index, DefaultChangeListener d) throws SAXException {
        Element el = d.getElement(index);
        handler.endElement(el.getNamespaceUri(), el.getLocalName(), el.getQualifiedName());
    }

    private void writeChildren(int index, DefaultChangeListener d) throws SAXException {
    	boolean onlyOnce=StyleReference.singleMode;
        if (d.isLeaf(index)) {  // no children
            return;
        }
        // Children start at index + 1, and nextIndex is applied before each use, so the first
        // child written is nextIndex(index + 1).
        int childIndex = index + 1;
        while (true) {
            childIndex = d.nextIndex(childIndex);
            // when false, only the last-sibling check is left for this child
            boolean writeNode = true;
            // A changed child takes its children from side 0, and a moved child from side 1, at
            // the matched index; only the matched node's children are emitted, not its own tags.
            // With singleMode off, writeNode becomes false and the listener's own copy is skipped.
            if (d.isChanged(childIndex) || d.isMoved(childIndex)) {
                int matchIndex = d.getMatchIndex(childIndex);
                XmlDiffProcessor xmlDiff;
                if (d.isChanged(childIndex)) {
                    xmlDiff = d.getSide(0);
                } else { // moved
                    xmlDiff = d.getSide(1);
                }
                writeChildrenOf(matchIndex, xmlDiff);
                writeNode = onlyOnce;
            }
            // When writeNode is true the child is written and writeNode is cleared. When it is
            // false, a child that is not the last sibling breaks out to advance, and the last
            // sibling returns when singleMode is off. That return is the only exit from the outer
            // loop.
            while (true) {
                if (!writeNode) {
                    if (!d.isLastSibling(childIndex)) {
                        break;
                    }
                    if (!onlyOnce) {
                        return;
                    }
                    writeNode = true;
                    continue;
                }
                if (d.isContainer(childIndex)) {
                    // A group is recognised by comparing the child's name with the node-store
                    // index looked up for constants[16]; its two values are written by writeGroup
                    // instead of by recursion.
                    boolean isGroup = d.isNamed(childIndex, config.nodeStore.lookup(constants[16]));
                    if (isGroup) {
                        writeStart(childIndex, d);
                        writeGroup(childIndex, d);
                        writeEnd(childIndex, d);
                    }
                    if (!isGroup || onlyOnce) {
                        // not a group: write the element and its children
                        writeStart(childIndex, d);
                        writeChildren(childIndex, d);
                        writeEnd(childIndex, d);
                    }
                    // With singleMode off, containers skip the text check below.
                    if (!onlyOnce) {
                        writeNode = false;
                        continue;
                    }
                }
                if (d.hasText(childIndex)) {
                    writeText(d.getText(childIndex));
                }
                writeNode = false;
            }
        }
    }
    
    /**
     * Recursively copies one side's subtree. Containers become start tag, children and end tag,
     * and other nodes contribute their text. The walk ends at the last sibling when singleMode is
     * off.
     */
    private void writeChildrenOf(int index, XmlDiffProcessor dp) throws SAXException {
    	boolean onlyOnce=StyleReference.singleMode;
        int childIndex = index;
        // true when there are no (more) children to write
        boolean finished = !dp.hasChildAt(index + 1); // no children
        if (!finished) {
            childIndex = index + 1;
        }
        
        while (true) {
            boolean checkText;
            if (finished) {
                if (!onlyOnce) {
                    return;
                }
                checkText = true;
            } else {
                childIndex = dp.nextIndex(childIndex);
                checkText = !dp.isContainer(childIndex);
                if (!checkText) {
                    writeElement(childIndex, dp);
                    writeChildrenOf(childIndex, dp);
                    writeElementEnd(childIndex, dp);
                    checkText = onlyOnce;
                }
            }
            // With no children and singleMode on, this checks the text of the parent node itself.
            if (checkText && dp.hasText(childIndex)) {
                writeText(dp.getText(childIndex));
            }
            finished = dp.isLastSibling(childIndex);
        }
    }
   
    private void writeElement(int index, XmlDiffProcessor dp) throws SAXException {
        Element element = dp.getElement(index);
        // Uses only the side's own attributes, so nodes copied from a side never receive the extra
        // root attributes.
        AttributesImpl attrs = collectAttributesOf(index, dp);
        handler.startElement(element.getNamespaceUri(), element.getLocalName(),
                element.getQualifiedName(), attrs);
       
    }
    
    private void writeElementEnd(int index, XmlDiffProcessor dp) throws SAXException {
    	  Element el = dp.getElement(index);
          handler.endElement(el.getNamespaceUri(), el.getLocalName(), el.getQualifiedName());
    
    }
    
    
    
    private void writeText(String text) throws SAXException {
        // Sends the whole string as a single characters event.
        handler.characters(text.toCharArray(), 0, text.length());
    }

    private void startPrefixMappings() throws SAXException {
    	boolean onlyonce = StyleReference.singleMode;
        if (includeNamespaces) {
            // Declared separately from the map, which is why the loop below skips the key
            // constants[2] and avoids a second mapping for it.
            handler.startPrefixMapping(constants[2], constants[8]);
        }
        Set<Entry<String,String>> prefEntrySet = prefixes.entrySet();
        for (Entry<String, String> e : prefEntrySet) {
            String prefix = e.getKey();
            String uri = e.getValue();
            if (!prefix.equals(constants[4]) && !prefix.equals(constants[2])) {
                handler.startPrefixMapping(prefix, uri);
            }
            // With singleMode set, only the first entry in HashMap iteration order is considered.
            if(onlyonce) break;
        }
    }

    private void endPrefixMappings() throws SAXException {
    	boolean onlyOnce=StyleReference.singleMode;
        if (includeNamespaces) {
            handler.endPrefixMapping(constants[2]);
        }
        Set<String> prefixEntryKey = prefixes.keySet();
        for (String prefix : prefixEntryKey) {
            // Uses the same exclusions as startPrefixMappings, plus null keys and defaultPrefix.
            if (prefix != null && !prefix.equals(defaultPrefix)
                    && !prefix.equals(constants[4]) && !prefix.equals(constants[2])) {
                handler.endPrefixMapping(prefix);
            }
		    if(onlyOnce) break;
        }
    }

    private void writeGroup(int index, DefaultChangeListener d) throws SAXException {
        // The first value node sits two slots after the group, and the second is reached with
        // d.next; a group at 10 reads 12 and then d.next(12). Each value gets its own wrapper
        // element, which stays empty when isEmptyValue is true. A value with text is written as
        // text, and only with singleMode set is its element subtree also written.
        index += 2;
        boolean onlyOnce=StyleReference.singleMode;
        handler.startElement(constants[8], constants[18], StringConstants.firstValueQName, new AttributesImpl());
        if (!d.isEmptyValue(index)) {
            boolean hasText = d.hasText(index);
            if (hasText) writeText(d.getText(index));
            if (!hasText || onlyOnce) {
                writeStart(index, d);
                writeChildren(index, d);
                writeEnd(index, d);
            }
        }
        handler.endElement(constants[8], constants[18], StringConstants.firstValueQName);
        index = d.next(index);
        handler.startElement(constants[8], constants[10], StringConstants.secondValueQName, new AttributesImpl());
	    if (!d.isEmptyValue(index)) {
            boolean hasText = d.hasText(index);
            if (hasText) writeText(d.getText(index));
            if (!hasText || onlyOnce) {
                writeStart(index, d);
                writeChildren(index, d);
                writeEnd(index, d);
            }
		}
		handler.endElement(constants[8], constants[10], StringConstants.secondValueQName);
    }

    private AttributesImpl collectAttributes(int index, DefaultChangeListener d) {
    	boolean onlyOnce=StyleReference.singleMode;
    	int changeMarkerName, firstTriggerName, secondTriggerName, strictTriggerName;
        // Each name is resolved to an attribute-store index. In singleMode, the namespace-aware
        // case uses the same names as the non-aware case.
        if (config.matcher.isNamespaceAware()) {
            changeMarkerName = config.attributeStore.indexOf(constants[5]);
            firstTriggerName = config.attributeStore.indexOf("");
            secondTriggerName = config.attributeStore.indexOf("");
            strictTriggerName = config.attributeStore.indexOf(constants[11]);
            if (onlyOnce) {
                changeMarkerName = config.attributeStore.indexOf(constants[9]);
                firstTriggerName = config.attributeStore.indexOf(constants[1]);
                secondTriggerName = config.attributeStore.indexOf(constants[15]);
                strictTriggerName = config.attributeStore.indexOf(constants[12]);
            }
        } else {
            changeMarkerName = config.attributeStore.indexOf(constants[9]);
            firstTriggerName = config.attributeStore.indexOf(constants[1]);
            secondTriggerName = config.attributeStore.indexOf(constants[15]);
            strictTriggerName = config.attributeStore.indexOf(constants[12]);
        }
        AttributesImpl attrs = new AttributesImpl();
        final int elementIndex = index;
        boolean needsChangeAttrs = false;
        // Attributes begin two slots after the element; the slot at index + 1 is tested first, and
        // a preserved element also counts as having attributes.
        boolean hasAttrs = d.hasAttributes(index + 1);
        if (!hasAttrs) {
            hasAttrs = d.isPreserved(index);
        }
        if (!hasAttrs) {
            return attrs;
        }
        if (hasAttrs) {
            index += 2;
            Attribute a;
            a = (Attribute) d.getAttribute(index);
            // The first attribute is added without a further check once hasAttrs holds.
            attrs.addAttribute(a.getNamespaceUri(), a.getLocalName(), a.getQualifiedName(), constants[0], a.getValue());
            // Extra attributes are needed only if the first attribute has the change-marker name
            // and the next slot has a trigger name; the strict trigger counts only for a strict
            // matcher.
            needsChangeAttrs = d.hasAttribute(index, changeMarkerName);
            needsChangeAttrs = (needsChangeAttrs && (d.hasAttributeNamed(index + 1, firstTriggerName)
                    || d.hasAttributeNamed(index + 1, secondTriggerName) || (config.matcher
                    .isStrict() && d.hasAttributeNamed(index + 1, strictTriggerName))));
        
            boolean atLastSibling = d.isLastSibling(index);
            if (!atLastSibling) {
                index = d.next(index);
            }     
            while (!atLastSibling) {
            	boolean readMore = d.hasMoreAttributes(index);
            	// With singleMode set, the loop reads no further attributes and needsChangeAttrs
            	// takes the result of hasMoreAttributes.
            	if(onlyOnce) {needsChangeAttrs=readMore;break;}
            	if(readMore) {
                a = (Attribute) d.getAttribute(index);
                attrs.addAttribute(a.getNamespaceUri(), a.getLocalName(), a.getQualifiedName(), constants[0], a.getValue());
                atLastSibling = d.isLastSibling(index);
                if (!atLastSibling) {
                    index = d.next(index);
                    if (onlyOnce) break;
                }
            	}
                else break;
              
            }
        }
        // Attributes of the matched node are appended after the element's own attributes, so the
        // same name can appear twice. In singleMode, a changed element also reads from side 1.
        if (needsChangeAttrs && (d.isChanged(elementIndex) || d.isMoved(elementIndex))) {
            XmlDiffProcessor dp;
            if (d.isChanged(elementIndex)) {
                dp = d.getSide(0);
                if (onlyOnce) { dp = d.getSide(1);}
            } else {
                dp = d.getSide(1);
            }
            int matchIndex = d.getMatchIndex(elementIndex);
            if (dp.hasAttributes(matchIndex + 1)) {
                Attribute a;
                // The matched node's attributes start two slots after the match index, the same
                // layout as in the listener.
                matchIndex += 2;
                boolean atLastSibling;
                do {
                    a = (Attribute) dp.getAttribute(matchIndex);
                    attrs.addAttribute(a.getNamespaceUri(), a.getLocalName(), a.getQualifiedName(), constants[0], a.getValue());
                    
                    atLastSibling = dp.isLastSibling(matchIndex);
                    if (!atLastSibling) {
                        matchIndex = dp.next(matchIndex);
                    }           
                } while (!atLastSibling && dp.hasMoreAttributes(matchIndex));
                return attrs;
            }
        }
        return attrs;
    }
    
    private AttributesImpl collectAttributesOf(int index, XmlDiffProcessor dp) {
        AttributesImpl attrs = new AttributesImpl();
        if (dp.hasAttributes(index + 1)) {
            Attribute a;
            index += 1;
            // index + 1 + 1 is index + 2, the same attribute offset used in collectAttributes.
            int attrIndex = index + 1;
            boolean atLastSibling;
            do {
            	a = (Attribute) dp.getAttribute(attrIndex);
                attrs.addAttribute(a.getNamespaceUri(), a.getLocalName(), a.getQualifiedName(), constants[0], a.getValue());
                atLastSibling = dp.isLastSibling(attrIndex);
                if (!atLastSibling) {
                    attrIndex = dp.next(attrIndex);
                }           
            } while (!atLastSibling && dp.hasMoreAttributes(attrIndex));
            return attrs;
        }
        return attrs;
    }
    
    
    
    //utility methods for the string table
    
    
    private static char[] toXorChars(String s) {
        // A segment of one char gets an extra XOR of 145 on that char before decodeString runs.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 145;
        }
        return chars;
        }
    
    private static String decodeString(int makerChar, char[] c) {
        // Each char is XORed with a base chosen by its position mod 7, combined with makerChar.
        // Position 8 uses the same base as position 1 because 8 % 7 = 1, and position 6 keeps the
        // default of 145.
        for (int i = 0, len = c.length; i < len; ++i) {
            int m = 145;
            switch (i % 7) {
                case 0: m = 184; break;
                case 1: m = 245; break;
                case 2: m = 55; break;
                case 3: m = 31; break;
                case 4: m = 163; break;
                case 5: m = 64; break;
                default: break;
                }
            c[i] ^= (char) (m ^ makerChar);
            }
            // intern returns the canonical instance of the decoded string.
            return new String(c).intern();
        }
        
}
